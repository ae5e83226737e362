// Stand-in for the host's storage endpoint interface (storage endpoint services).
package com.ibm.director.services.endpoint.storage.mep;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;

public interface StorageManageableEndpoint extends IManageableEndpoint {
	void updateCapacityProperties() throws ResourceCollectionException;
}
