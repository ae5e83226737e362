// Stand-in for the handle of an asynchronous storage server job (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public class TPCAsyncResult {
	private final String jobId;
	private final int status;

	/** status: 1 success, 2 running. */
	public TPCAsyncResult(String jobId, int status) {
		this.jobId = jobId;
		this.status = status;
	}

	public String getJobId() {
		return jobId;
	}

	public int getStatus() {
		return status;
	}
}
