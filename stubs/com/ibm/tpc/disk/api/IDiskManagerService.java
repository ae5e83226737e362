// Stand-in for the storage server's disk service: subsystems, pools, volumes, disks and ports (storage server, com.ibm.tpc.disk.api).
package com.ibm.tpc.disk.api;

import com.ibm.tpc.common.api.APIVersion;
import com.ibm.tpc.common.api.IJobMgmtService;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCException;
import com.ibm.tpc.common.api.TPCRemoteException;

import java.util.HashMap;

public interface IDiskManagerService extends IJobMgmtService {
	APIVersion getAPIVersion() throws TPCRemoteException;

	TPCAsyncResult probeStorageSubsystems(String[] subsystemIds, int type) throws TPCRemoteException;

	String[] getStorageSubsystems(HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getStorageSubsystemAttributes(String[] subsystemIds, String[] attrNames) throws TPCRemoteException;

	String[] getStoragePoolsForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getStoragePoolAttributes(String[] poolIds, String[] attrNames) throws TPCRemoteException;

	long[] getDefaultSupportedVolumeSizeRange(String poolId) throws TPCRemoteException;

	String[] getStorageVolumesForPool(String poolId, HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getStorageVolumeAttributes(String[] volumeIds, String[] attrNames) throws TPCRemoteException;

	String[] getPhysicalVolumesForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getPhysicalVolumeAttributes(String[] physicalVolumeIds, String[] attrNames) throws TPCRemoteException;

	String[] getPortsForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getPortAttributes(String[] portIds, String[] attrNames) throws TPCRemoteException;

	/** One map per volume, keyed by the WWPNs the volume is assigned to. */
	@SuppressWarnings("rawtypes")
	HashMap[] getStorageVolumeAssignments(String[] volumeIds, HashMap filters) throws TPCException;
}
