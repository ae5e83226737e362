// Stand-in for the host's discovery status listener interface (host discovery service).
package com.ibm.usmi.services.discovery;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;

public interface IExtendedDiscoveryStatusListener {
	void discoveryProgressUpdate(String discoveryId, ResourceCollectionStatus status);

	void discoveryComplete(String discoveryId, ResourceCollectionStatus status);
}
