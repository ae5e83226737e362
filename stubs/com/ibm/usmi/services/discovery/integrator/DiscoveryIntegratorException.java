// Stand-in for the host's discovery integrator exception (host discovery service).
package com.ibm.usmi.services.discovery.integrator;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;

public class DiscoveryIntegratorException extends ResourceCachingException {
	public DiscoveryIntegratorException(String message) {
		super(message);
	}
}
