// Stand-in for the host's resource list criteria (systems-management host resource model): a resource type and the filters a query applies.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class ResourceListCriteria {
	private String resourceType;
	private final List<ResourceFilter> filters = new ArrayList<ResourceFilter>();

	public ResourceListCriteria() {
	}

	public ResourceListCriteria(String resourceType) {
		this.resourceType = resourceType;
	}

	public ResourceListCriteria(String resourceType, String resourceId, String filterString) {
		this.resourceType = resourceType;
		if (resourceId != null || filterString != null)
			filters.add(new ResourceFilter(resourceType, resourceId, filterString));
	}

	public String getResourceType() {
		return resourceType;
	}

	public ResourceFilter[] getResourceFilters() {
		return filters.toArray(new ResourceFilter[0]);
	}

	public void addResourceFilter(ResourceFilter f) {
		filters.add(f);
	}

	public void setResourceFilters(ResourceFilter[] f) {
		filters.clear();
		filters.addAll(List.of(f));
	}

	@Override
	public String toString() {
		return "ResourceListCriteria " + resourceType + " " + filters;
	}
}
