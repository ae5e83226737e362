// Stand-in for the host's resource collection criteria (systems-management host resource model): what a discovery is asked to collect.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class ResourceCollectionCriteria {
	private final List<ResourceListCriteria> resourceListCriteria = new ArrayList<ResourceListCriteria>();

	public void addResourceListCriteria(ResourceListCriteria c) {
		resourceListCriteria.add(c);
	}

	public ResourceListCriteria[] getResourceListCriteria() {
		return resourceListCriteria.toArray(new ResourceListCriteria[0]);
	}

	public RelationshipListCriteria[] getRelationshipListCriteria() {
		return new RelationshipListCriteria[0];
	}
}
