// Stand-in for the host's discovery integrator service interface (an OSGi service).
package com.ibm.usmi.services.discovery.integrator;

public interface IDiscoveryIntegratorService {
}
