// Stand-in for the version of the storage server's client API (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class APIVersion {
	private final String version;

	public APIVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
