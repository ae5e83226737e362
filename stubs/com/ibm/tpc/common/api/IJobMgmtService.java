// Stand-in for the storage server's job service, common to its disk and fabric services (storage server, com.ibm.tpc.common.api).
package com.ibm.tpc.common.api;

public interface IJobMgmtService {
	TPCAsyncResult getJobStatus(String jobId) throws TPCRemoteException;
}
