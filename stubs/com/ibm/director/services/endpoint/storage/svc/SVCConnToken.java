// Stand-in for the host's SVC command-line connection kinds (storage endpoint services).
package com.ibm.director.services.endpoint.storage.svc;

public enum SVCConnToken {
	NORMAL
}
