// Stand-in for the host's per-type discovery status (systems-management host resource model).
package com.ibm.sysmgmt.resource.collection;

public class ResourceListStatus {
	private final String resourceType;
	private int percentComplete;
	private int status;

	public ResourceListStatus(String resourceType) {
		this.resourceType = resourceType;
	}

	public void setPercentComplete(int pct) {
		percentComplete = pct;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
