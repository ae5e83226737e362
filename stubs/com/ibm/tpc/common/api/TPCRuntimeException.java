// Stand-in for the storage server client API's unchecked error (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class TPCRuntimeException extends RuntimeException {
}
