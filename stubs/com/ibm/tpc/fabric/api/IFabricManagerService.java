// Stand-in for the storage server's fabric service: fabrics, switches, ports, zones, computers and CIM agents (storage server, com.ibm.tpc.fabric.api).
package com.ibm.tpc.fabric.api;

import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.CIMOMConnectionStatus;
import com.ibm.tpc.common.api.IJobMgmtService;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface IFabricManagerService extends IJobMgmtService {
	TPCAsyncResult probeFabrics(String[] fabricIds) throws TPCRemoteException;

	CIMOM[] getCIMOMs() throws TPCRemoteException;

	/** Elements are String[] {deviceType, deviceId}. */
	List getCIMOMtoDevices(String serviceUrl) throws TPCRemoteException;

	CIMOMConnectionStatus[] testCIMOMConnection(CIMOM[] cimoms) throws TPCRemoteException;

	TPCAsyncResult discoverDevicesFromCIMOM(String[] serviceUrls) throws TPCRemoteException;

	TPCAsyncResult waitForJobToComplete(String jobId) throws TPCRemoteException;

	String[] getFabrics(HashMap<String, Object> filter) throws TPCRemoteException;

	HashMap<String, Object>[] getFabricAttributes(String[] fabricIds, String[] attrNames) throws TPCRemoteException;

	String[] getSwitches(String fabricId, HashMap filter) throws TPCRemoteException;

	HashMap<String, Object>[] getSwitchAttributes(String[] switchIds, String[] attrNames) throws TPCRemoteException;

	String[] getPortsForSwitch(String switchId, HashMap filter) throws TPCRemoteException;

	String[] getPortsConnectedTo(String portWwn) throws TPCRemoteException;

	HashMap<String, Object>[] getPortAttributes(String[] portIds, String[] attrNames) throws TPCRemoteException;

	String[] getZoneSets(String fabricId, boolean active) throws TPCRemoteException;

	HashMap<String, Object>[] getZoneSetAttributes(String fabricId, String[] zoneSetNames, boolean active, String[] attrNames) throws TPCRemoteException;

	String[] getZones(String fabricId, String zoneSetName, boolean active) throws TPCRemoteException;

	HashMap<String, Object>[] getZoneAttributes(String fabricId, String[] zoneNames, boolean active, String[] attrNames) throws TPCRemoteException;

	boolean verifyZone(String fabricId, String zoneName) throws TPCRemoteException;

	String[] getPortsInZone(String fabricId, String zoneName, boolean active) throws TPCRemoteException;

	HashMap[] getZoneMembers(String fabricId, String zoneName, boolean active) throws TPCRemoteException;

	String[] getComputerInFabric(String fabricId) throws TPCRemoteException;

	String[] getComputers(HashMap filter) throws TPCRemoteException;

	HashMap<String, Object>[] getComputerAttributes(String[] computerIds, String[] attrNames) throws TPCRemoteException;
}
