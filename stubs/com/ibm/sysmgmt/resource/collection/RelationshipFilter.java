// Stand-in for the host's relationship filter (systems-management host resource model): a relationship type with optional filters on its two ends.
package com.ibm.sysmgmt.resource.collection;

public class RelationshipFilter {
	private final String relationshipType;
	private ResourceFilter sourceFilter;
	private ResourceFilter targetFilter;

	public RelationshipFilter(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public ResourceFilter getSourceResourceFilter() {
		return sourceFilter;
	}

	public void setSourceResourceFilter(ResourceFilter f) {
		this.sourceFilter = f;
	}

	public ResourceFilter getTargetResourceFilter() {
		return targetFilter;
	}

	public void setTargetResourceFilter(ResourceFilter f) {
		this.targetFilter = f;
	}
}
