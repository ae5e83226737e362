// Stand-in for the host's discovery integrator: merges a discovered collection into the resource cache.
package com.ibm.usmi.services.discovery.integrator;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;

public class DiscoveryIntegrator implements IDiscoveryIntegratorService {
	private final ResourceCachingService cache;

	public DiscoveryIntegrator(ResourceCachingService cache) {
		this.cache = cache;
	}

	public void integrateData(ExtendedDiscoveryModuleAttributes attributes, ResourceCollection collection) throws DiscoveryIntegratorException {
		try {
			cache.updateResourceCollection(collection);
		} catch (ResourceCachingException e) {
			throw new DiscoveryIntegratorException(e.getMessage());
		}
	}
}
