// Stand-in for the storage server client API's error for an unknown or wrong argument (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class InvalidParameterException extends RuntimeException {
	public InvalidParameterException(String message) {
		super(message);
	}
}
