// Stand-in for a CIM object manager (device agent) registered on the storage server (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class CIMOM {
	private final String serviceUrl;

	public CIMOM(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public String toString() {
		return serviceUrl;
	}
}
