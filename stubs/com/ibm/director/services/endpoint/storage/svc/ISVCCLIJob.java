// Stand-in for the host's SVC command-line job interface (storage endpoint services): the result of commands run over SSH.
package com.ibm.director.services.endpoint.storage.svc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public interface ISVCCLIJob {
	/** 1 when the SSH connection was made. */
	int getSSHConnCode() throws InterruptedException, ExecutionException;

	/** 0 when the commands succeeded. */
	int getCLIReturnCode() throws InterruptedException, ExecutionException;

	List<Map<String, String>> getResultAsMap() throws InterruptedException, ExecutionException;

	List<Map<String, String>> getResultAsMap(int index) throws InterruptedException, ExecutionException;

	int getResultsLength() throws InterruptedException, ExecutionException;
}
