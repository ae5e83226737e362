// Stand-in for the host's resource-model exception (systems-management host resource model).
package com.ibm.sysmgmt.resource.collection;

public class ResourceCollectionException extends Exception {
	public ResourceCollectionException(String message) {
		super(message);
	}
}
