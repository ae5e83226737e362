// Stand-in for the result of a CIM object manager connection test (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public enum CIMOMConnectionStatus {
	SUCCESS, LOGIN_FAILED;

	public boolean isSuccess() {
		return this == SUCCESS;
	}
}
