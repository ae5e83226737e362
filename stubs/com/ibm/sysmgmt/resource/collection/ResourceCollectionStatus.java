// Stand-in for the host's discovery status (systems-management host resource model): progress, outcome and messages of a collection.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceCollectionStatus {
	private final List<String> surfacedMessages = new ArrayList<String>();
	private ResourceListStatus[] resourceListStatuses;
	private RelationshipListStatus[] relationshipListStatuses;
	private int overallPercentComplete;
	private int overallStatus;
	private Date lastCollectedDate;

	public void addSurfacedMessage(String msg) {
		surfacedMessages.add(msg);
	}

	public List<String> getSurfacedMessages() {
		return surfacedMessages;
	}

	public void setResourceListStatuses(ResourceListStatus[] s) {
		resourceListStatuses = s;
	}

	public void setRelationshipListStatuses(RelationshipListStatus[] s) {
		relationshipListStatuses = s;
	}

	public int getOverallPercentComplete() {
		return overallPercentComplete;
	}

	public void setOverallPercentComplete(int pct) {
		overallPercentComplete = pct;
	}

	public int getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(int code) {
		overallStatus = code;
	}

	public void setLastCollectedDate(Date d) {
		lastCollectedDate = d;
	}

	@Override
	public String toString() {
		return overallPercentComplete + "% status " + overallStatus + (surfacedMessages.isEmpty() ? "" : " " + surfacedMessages);
	}
}
