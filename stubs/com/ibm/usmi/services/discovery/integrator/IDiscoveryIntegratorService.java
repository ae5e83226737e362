// Stand-in for the host's discovery integrator service interface (an OSGi service).
package com.ibm.usmi.services.discovery.integrator;

import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;

public interface IDiscoveryIntegratorService {
	void integrateData(ExtendedDiscoveryModuleAttributes attributes, ResourceCollection collection) throws DiscoveryIntegratorException;
}
