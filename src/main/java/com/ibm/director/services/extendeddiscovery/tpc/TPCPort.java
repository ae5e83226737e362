/*
 * Loads the attributes of every port of one storage subsystem from a disk manager proxy, once at
 * construction, and answers typed lookups on them afterwards. The constructor asks the proxy for
 * the subsystem's port IDs, then fetches a fixed list of attribute names for all of them in one
 * call and files each returned map under its port ID. Each getter takes a port ID, looks up that
 * port's map and casts the named attribute to the getter's return type. Remote errors from either
 * proxy call propagate out of the constructor, so no partly filled object is returned. Nothing is
 * refreshed after construction.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the TPC port attributes of a subsystem, keyed by port ID.
 */
@Copyright( "\n\nLicensed Materials - Property of Acme\n\n"
		+ "(C) Copyright Acme Inc. 2012"
		+ " All Rights Reserved."
		+ "\n\nUS Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with\n"
		+ "Acme Inc."
		+ "\n\n\n")
public class TPCPort {
	/**
	 * Maps each port ID to that port's attribute map, keyed by the attribute names requested in
	 * the constructor; it stays empty when the subsystem reports no ports.
	 */
	private HashMap<String,HashMap<String,Object>> tpcPortData = new HashMap<String,HashMap<String,Object>>();
	
	 // Used for standard trace
	private static final String CLASSNAME = TPCPort.class.getName();
	/**
	 * Same logger name as the rest of the package.
	 */
	private final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

	
	/**
     * Constructor
     * @param diskProxy
     * @param subsystem
     * @throws TPCRemoteException
     */
	public TPCPort(IDiskManagerService diskProxy, String subsystem) throws TPCRemoteException {
		final String methodName = "TPCPort";

		// Start code block for tracing. ............................................................
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, methodName, subsystem);
		// End code block for tracing................................................................
		
		String[] portIDs = null;

		// Get ports for subsystem..
		// Start code block for tracing. ................................................................
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASSNAME, methodName, "Calling TPC IDiskManagerService.getPortsForSubsystem(subsystem, null)");
		// End code block for tracing...................................................................
		portIDs = diskProxy.getPortsForSubsystem(subsystem, null);
		// Start code block for tracing.................................................................
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASSNAME, methodName, "Returned from TPC IDiskManagerService.getPortsForSubsystem(subsystem, null)");
		// End code block for tracing.....................................................................
		if (portIDs.length > 0) {
			
			// Get port attributes..
			// Start code block for tracing.................................................................
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, methodName, "Calling TPC  IDiskManagerService.getPortAttributes()");
			// End code block for tracing...................................................................
			HashMap<String, Object>[] 	hmattribs = diskProxy.getPortAttributes(portIDs,
			new String[] { "PORT_ID", "NAME", "PORT_NUMBER", "TYPE", "NODE_ID", "DISPLAY_NAME", 
							"RIO_LOOP_ID", "DETECTABLE", "OPERATIONAL_STATUS", "CONSOLIDATED_STATUS",
							"UPDATE_TIMESTAMP", "NETWORK_ADDRESSES", "PORT_SPEED", "FC_PORT_ID",
							"HOST_URL_BY_SUBSYSTEM", "SUBSYSTEM_ID", "HBA_ID", "INDEX" , "ENABLED_STATE"}
			);
			// Start code block for tracing.................................................................
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, methodName, "Returned from TPC  IDiskManagerService.getPortAttributes()");
			// End code block for tracing...................................................................
			for(int i=0;i<portIDs.length;i++){
				// Pairs IDs and maps by position, so the i-th returned map must belong to the i-th
				// requested ID, and the array must be at least as long as portIDs. A repeated port
				// ID keeps only its last map.
				tpcPortData.put(portIDs[i], hmattribs[i]);
			} 
		}

		//End of proxy population
		// ==============================

		// Start code block for tracing. ............................................................
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, methodName);
		// End code block for tracing................................................................
	}
	/**
	 * Returns a Set<String> object containing the port IDs 
	 * @return Set<String>
	 */
	public Set<String> getPortIds(){
		// A HashMap key set is a live view with no defined order; removing an ID from it also
		// removes that port's data.
		return tpcPortData.keySet();
	}
	/**
	 * Every getter looks up the port first. An ID the proxy did not return gives a null map and a
	 * NullPointerException, and a value whose type differs from the cast gives a
	 * ClassCastException. An attribute that is missing from a known port gives null.
	 */
	public String getDisplayName(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (String)hmattribs.get("DISPLAY_NAME");
		}
	
	public String getName(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (String)hmattribs.get("NAME");
	}
	
	public String getPortNumber(String port_id){
	HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
	return (String)hmattribs.get("PORT_NUMBER");
	}
	
	/**
	 * Reads the PORT_ID attribute as an Integer, which is separate from the String key used to
	 * look up the port.
	 */
	public Integer getPort_VIEW_ID(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Integer)hmattribs.get("PORT_ID");
	}
	
	
	public Integer getPortType(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Integer)hmattribs.get("TYPE");
	}
	
	public Integer getNodeId(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Integer)hmattribs.get("NODE_ID");
	}
	
	public Integer getOperationalStatus(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Integer)hmattribs.get("OPERATIONAL_STATUS");
	}
	
	/**
	 * Converts the stored Timestamp to a Date from its millisecond value and drops any
	 * sub-millisecond nanos: a Timestamp whose getTime() is 1500 gives Date(1500). Returns null
	 * when the attribute is absent.
	 */
	public java.util.Date getUpdateTimeStamp(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		java.sql.Timestamp timestamp= (java.sql.Timestamp)hmattribs.get("UPDATE_TIMESTAMP");
		if(timestamp != null){
		return new java.util.Date(timestamp.getTime());
		}
		return null;
	}
	
	public String getNetworkAddresses(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (String)hmattribs.get("NETWORK_ADDRESSES");
	}
	
	/**
	 * The value is cast to Long, so the proxy must supply this attribute as a Long; an Integer
	 * would fail the cast.
	 */
	public Long getPortSpeed(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Long)hmattribs.get("PORT_SPEED");
	}
	
	public String getHostURL(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (String)hmattribs.get("HOST_URL_BY_SUBSYSTEM");
	}
	
	/**
	 * The value is cast to Short in the same way, so it must be supplied as a Short.
	 */
	public Short getEnabledState(String port_id){
		HashMap <String, Object> hmattribs = tpcPortData.get(port_id);
		return (Short)hmattribs.get("ENABLED_STATE");
	}
}
