// Stand-in for the host's relationship list criteria (systems-management host resource model): the relationship filters a query applies.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class RelationshipListCriteria {
	private final List<RelationshipFilter> filters = new ArrayList<RelationshipFilter>();

	public RelationshipFilter[] getRelationshipFilters() {
		return filters.toArray(new RelationshipFilter[0]);
	}

	public void addRelationshipFilter(RelationshipFilter f) {
		filters.add(f);
	}

	/** The type and end types of the first filter, or null. */
	public String getRelationshipType() {
		return filters.isEmpty() ? null : filters.get(0).getRelationshipType();
	}

	public String getSourceType() {
		return filters.isEmpty() || filters.get(0).getSourceResourceFilter() == null ? null
				: filters.get(0).getSourceResourceFilter().getResourceType();
	}

	public String getTargetType() {
		return filters.isEmpty() || filters.get(0).getTargetResourceFilter() == null ? null
				: filters.get(0).getTargetResourceFilter().getResourceType();
	}
}
