// Stand-in for the host's per-relationship-type discovery status (systems-management host resource model).
package com.ibm.sysmgmt.resource.collection;

public class RelationshipListStatus {
	private final String relationshipType;
	private final String sourceType;
	private final String targetType;
	private int percentComplete;
	private int status;

	public RelationshipListStatus(String relationshipType, String sourceType, String targetType) {
		this.relationshipType = relationshipType;
		this.sourceType = sourceType;
		this.targetType = targetType;
	}

	public void setPercentComplete(int pct) {
		percentComplete = pct;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
