// Stand-in for the host's relationship filter clause (systems-management host resource model): relationship filters joined by an operator.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class RelationshipFilterClause {
	/** The clause holds when any of its relationship filters holds. */
	public static final int UNION = 1;

	private final List<RelationshipFilter> filters = new ArrayList<RelationshipFilter>();

	public RelationshipFilterClause(int operator) {
	}

	public RelationshipFilter[] getRelationshipFilters() {
		return filters.toArray(new RelationshipFilter[0]);
	}

	public void addRelationshipFilter(RelationshipFilter f) {
		filters.add(f);
	}

	public void setRelationshipFilters(RelationshipFilter[] f) {
		filters.clear();
		filters.addAll(List.of(f));
	}
}
