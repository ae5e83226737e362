// Stand-in for the host's storage subsystem endpoint: a cached StorageSubsystem whose capacity the host sums from its pools.
package com.ibm.director.services.endpoint.storage.mep;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

public class StorageEndpoint extends ManageableEndpoint implements StorageManageableEndpoint {
	public StorageEndpoint(ResourceCachingService cache, ResourceReference ref) {
		super(cache, ref);
	}

	/** Sets the subsystem's Capacity to the sum of the Capacity of the pools it hosts. */
	public void updateCapacityProperties() throws ResourceCollectionException {
		try {
			long capacity = 0;
			for (ResourceInstance pool : cache.getRelatedResources(ref, "hosts", "StoragePool"))
				if (pool.getProperty("Capacity") != null)
					capacity += Long.parseLong(pool.getProperty("Capacity").getValue());
			ResourceInstance subsystem = cache.getResource(ref);
			subsystem.setProperty(new Property("Capacity", Long.valueOf(capacity), 8));
			cache.changeResource(subsystem);
		} catch (ResourceCachingException e) {
			throw new ResourceCollectionException(e.getMessage());
		}
	}
}
