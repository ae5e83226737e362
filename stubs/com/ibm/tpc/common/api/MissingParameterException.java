// Stand-in for the storage server client API's error for a missing argument (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class MissingParameterException extends RuntimeException {
}
