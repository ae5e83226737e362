/*
 * Fetches storage subsystem attributes in the constructor through IDiskManagerService and keeps
 * them in memory, keyed by subsystem ID, so the getters read single attributes without further
 * remote calls. When no IDs are passed, the IDs come from getStorageSubsystems(null). Each getter
 * looks up one subsystem's attribute map and then casts or converts one entry. An ID that was not
 * loaded makes hmattribs.get(id) return null, so every getter that takes an ID throws
 * NullPointerException for it.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.InvalidParameterException;
import com.ibm.tpc.common.api.MissingParameterException;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.disk.api.IDiskManagerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class encapsulating a number of subsystem specific functions and properties.
 *
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n" +
"(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"IBM Corp.\n\n\n")
public class TpcSubsystem {
	/**
	 * Maps each subsystem ID to the attribute map returned for it. The constructor adds the extra
	 * key TPCEntityID to each map, holding the ID it is stored under.
	 */
	private HashMap<String, HashMap<String, Object>> hmattribs = null;
	private static String CLASSNAME = TpcSubsystem.class.getName();
	private final Logger LOGGER = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");


	public TpcSubsystem(IDiskManagerService diskProxy, String[] subsystemIDs) throws TPCServerException, InvalidParameterException, MissingParameterException, TPCRemoteException {
		final String METHODNAME = "TpcSubsystem";
		if ( LOGGER.isLoggable( Level.FINER )) {
			LOGGER.entering(CLASSNAME, METHODNAME, subsystemIDs );
		}

		hmattribs = new HashMap<String,HashMap<String,Object>>();

		// A null or empty ID array is replaced by the ID list that getStorageSubsystems(null)
		// returns.
		if (subsystemIDs == null || subsystemIDs.length == 0) {
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Calling TPC IDiskManagerService.getStorageSubsystems(null)");
			}
			subsystemIDs = diskProxy.getStorageSubsystems(null);
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Returned from TPC IDiskManagerService.getStorageSubsystems(null)");
			}
		}
		// When there are no IDs, the attribute request is skipped and hmattribs stays empty, so
		// getSubsystemIds returns an empty set.
		if (subsystemIDs.length > 0) {
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Calling TPC IDiskManagerService.getStorageSubsystemAttributes()");
			}
			HashMap<String, Object>[] allAttribs = diskProxy.getStorageSubsystemAttributes(subsystemIDs, new String[] {
					"SUBSYSTEM_ID", "ALLOCATED_CAPACITY", "AVAILABLE_CAPACITY", "BACKEND_STORAGE_CAPACITY",
					"VENDOR_ID", "MODEL_ID", "NAME", "NAME_FORMAT", "CACHE", "NVS", "DG_FREESPACE", "N_DISKS", "N_LUNS",
					"LAST_PROBE_TIME", "PROBE_STATUS", "GROUP_ID", "PROBING_HOST_ID", "VG_CAPACITY", "VG_FREESPACE", "OS_TYPE",
					"PRODUCT_STATES", "TYPE", "IP_ADDRESS", "CODE_LEVEL", "SERIAL_NUMBER", "PHYSICAL_PACKAGE_ID", "LGLDISK_ASSIGNED_CAPACITY",
					"LUN_CAPACITY_ZOS", "DISPLAY_NAME", "DETECTABLE", "OPERATIONAL_STATUS", "CONSOLIDATED_STATUS", "PROPAGATED_STATUS",
					"USER_ATTRIB1", "USER_ATTRIB2", "USER_ATTRIB3", "CHANGED_TIMESTAMP", "ACCESS_INFO", "USER_PROVIDED_NAME",
					"USER_PROVIDED_LOCATION", "COLLECTION_STATUS", "UPDATE_TIMESTAMP", "TIME_ZONE", "NAME_ALIAS" });
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Returned from TPC IDiskManagerService.getStorageSubsystemAttributes()");
			}
			// Results are paired with IDs by position, so allAttribs must hold one map per
			// requested ID in the same order. A shorter array throws
			// ArrayIndexOutOfBoundsException. If the same ID appears twice, only the last map is
			// kept.
			for (int i = 0; i < subsystemIDs.length; i++ ) {
				allAttribs[i].put("TPCEntityID", subsystemIDs[i]);
				hmattribs.put(subsystemIDs[i], allAttribs[i]);
			}
		}
		if ( LOGGER.isLoggable( Level.FINER )) {
			LOGGER.exiting(CLASSNAME, METHODNAME );
		}
	}

	/*
	 * return all subsystem IDs found
	 */
	public Set<String> getSubsystemIds(){
		// Returns the map's live key set, not a copy.
		return hmattribs.keySet();
	}

	//==============================================================================
	// getter

	/*
	 * return time value of "CHANGED_TIMESTAMP"
	 */
	public Date getChangedDate(String id) {
		// The cast yields null when CHANGED_TIMESTAMP is absent and throws ClassCastException if
		// the value is not a Date.
		return (Date)hmattribs.get(id).get("CHANGED_TIMESTAMP");
	}

	/*
	 * return string value of "USER_PROVIDED_NAME" or if not set "DISPLAY_NAME"
	 */
	public String getDisplayName(String id){
		String val = null;

		// A null USER_PROVIDED_NAME, whether missing or unset, falls back to DISPLAY_NAME, which
		// may itself be null.
		val = (String)hmattribs.get(id).get("USER_PROVIDED_NAME");
		if (val == null)
			val = (String)hmattribs.get(id).get("DISPLAY_NAME");

		return val;
	}

	/*
	 * return integer value of "SUBSYSTEM_ID"
	 */
	public Integer getStoragesubsystem_VIEW_ID(String id) {
		// Returns null when SUBSYSTEM_ID is absent. A value of another type throws
		// ClassCastException.
		return (Integer)hmattribs.get(id).get("SUBSYSTEM_ID");
	}

	/*
	 * return string value of "NAME"
	 */
	public String getMachineName(String id) {
		return (String)hmattribs.get(id).get("NAME");
	}

	/*
	 * return string value of "IP_ADDRESS"
	 */
	public String getIpAddress(String id) {
		return (String)hmattribs.get(id).get("IP_ADDRESS");
	}

	/*
	 * return string value of "VENDOR_ID"
	 */
	public String getManufacturer(String id) {
		return (String)hmattribs.get(id).get("VENDOR_ID");
	}

	/*
	 * return string value of "TYPE"
	 */
	public String getMachineType(String id) {
		return (String)hmattribs.get(id).get("TYPE");
	}

	/*
	 * return string value of "MODEL_ID"
	 */
	public String getModel(String id) {
		return (String)hmattribs.get(id).get("MODEL_ID");
	}

	/*
	 * return string value of "SERIAL_NUMBER"
	 */
	public String getSerialNumber(String id) {
		return (String)hmattribs.get(id).get("SERIAL_NUMBER");
	}

	public String[] getIPAddresses(String id) {
		ArrayList<String> aIP = new ArrayList<String>();
		// Splits the IP_ADDRESS value on commas, so "a,b" gives two entries and a null value gives
		// an empty array. StringTokenizer drops empty tokens, so "a,,b" also gives two entries,
		// and spaces around entries are kept.
		String addrs = (String)hmattribs.get(id).get("IP_ADDRESS");
		
		if (addrs != null) {
			StringTokenizer tokens = new StringTokenizer(addrs,",");
			while( tokens.hasMoreTokens() )
				aIP.add(tokens.nextToken());
		}
		
		return aIP.toArray(new String[0]);
	}	
	
	/*
	 * return string value of "SUBSYSTEM_ID"
	 */
	public String getSubsystemID(String id){
		// Unlike getStoragesubsystem_VIEW_ID, this calls toString, so an absent SUBSYSTEM_ID
		// throws NullPointerException instead of returning null.
		return hmattribs.get(id).get("SUBSYSTEM_ID").toString();
	}

	/*
	 * return string value of "CODE_LEVEL"
	 */
	public String getSoftwareVersion(String id){
		// Throws NullPointerException when CODE_LEVEL is absent; the value's toString gives the
		// result.
		return hmattribs.get(id).get("CODE_LEVEL").toString();
	}

	/*
	 * return string value of "TPCEntityID"
	 */
	public String getTPCEntityID(String id){
		// The value is the ID the constructor stored, so for a loaded subsystem it matches the id
		// argument.
		return hmattribs.get(id).get("TPCEntityID").toString();
	}
	
	/*
	 * return string value of "NAME_ALIAS"
	 */
	public String getNameAlias(String id) {
		Object nameAlias = hmattribs.get(id).get( "NAME_ALIAS" );
		// Unlike getSoftwareVersion, this checks for null, so a missing NAME_ALIAS returns null
		// instead of throwing.
		if (nameAlias != null) {
			return nameAlias.toString();
		} else {
			return null;
		}
	}
	
	/*
	 * get the String representation of the HashMap
	 */
	public String toString(String id){
		// This overloads Object.toString rather than overriding it, and prints the attribute map
		// of one subsystem.
		return hmattribs.get(id).toString();
	}
}
