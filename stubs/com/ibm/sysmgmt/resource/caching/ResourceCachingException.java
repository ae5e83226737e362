// Stand-in for the host's resource cache exception (systems-management host resource caching service).
package com.ibm.sysmgmt.resource.caching;

public class ResourceCachingException extends Exception {
	public ResourceCachingException(String message) {
		super(message);
	}
}
