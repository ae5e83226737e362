// Stand-in for the storage server client API's error for a failed remote call (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class TPCRemoteException extends TPCException {
	public TPCRemoteException(String message) {
		super(message);
	}
}
