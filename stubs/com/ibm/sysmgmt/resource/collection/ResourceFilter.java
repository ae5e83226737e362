// Stand-in for the host's resource filter (systems-management host resource model): selects resources by type, id, filter expression and relationship clauses.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class ResourceFilter {
	private String resourceId;
	/** Set when the filter names a resource id, so that an id of null matches no cached resource. */
	private boolean byId;
	private final String resourceType;
	private String filterString;
	private final List<RelationshipFilterClause> clauses = new ArrayList<RelationshipFilterClause>();

	public ResourceFilter(String resourceType) {
		this.resourceType = resourceType;
	}

	/** Note the order: the resource id first, then its type. */
	public ResourceFilter(String resourceId, String resourceType) {
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.byId = true;
	}

	public ResourceFilter(String resourceType, String resourceId, String filterString) {
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.filterString = filterString;
		this.byId = resourceId != null;
	}

	public String getResourceId() {
		return resourceId;
	}

	public boolean isById() {
		return byId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	public RelationshipFilterClause[] getRelationshipFilterClauses() {
		return clauses.toArray(new RelationshipFilterClause[0]);
	}

	public void addRelationshipFilterClause(RelationshipFilterClause clause) {
		clauses.add(clause);
	}

	public void setRelationshipFilterClauses(RelationshipFilterClause[] c) {
		clauses.clear();
		clauses.addAll(List.of(c));
	}

	@Override
	public String toString() {
		return resourceType + (resourceId != null ? "[" + resourceId + "]" : "") + (filterString != null ? " where " + filterString : "");
	}
}
