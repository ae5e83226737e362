// Stand-in for the storage server client API's error raised by the server itself (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class TPCServerException extends RuntimeException {
}
