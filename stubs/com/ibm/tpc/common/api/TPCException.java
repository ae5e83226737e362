// Stand-in for the storage server client API's checked error (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class TPCException extends Exception {
	public TPCException(String message) {
		super(message);
	}
}
