/*
 * Loads the detectable storage volumes of one pool through IDiskManagerService during construction
 * and keeps each volume's attribute map in memory, keyed by volume ID. initVols first asks for
 * volume IDs filtered on DETECTABLE = "1", then fetches a fixed attribute list for all of them in
 * one call, pairing results with IDs by position. The getters then read single attributes, and a
 * volume ID that was not loaded makes them throw NullPointerException. getDeviceID is the one
 * getter with logic: the HDS flag decides which identifier it reads, and the LUN conversion flag
 * can rewrite a decimal number after the first slash into hex padded to four digits.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class encapsulating a number of volume specific functions and properties.
 *
 * 
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n" +
"(C) Copyright IBM Corp. 2014 All Rights Reserved.\n\n" +
"US Government Users Restricted Rights - Use, duplication or\n" +
"disclosure restricted by GSA ADP Schedule Contract with\n" +
"IBM Corp.\n\n\n")
public class TpcVolume {
	/**
	 * Filled only by initVols. It stays empty when the pool has no detectable volumes.
	 */
	private HashMap<String, HashMap<String, Object>> tpcVolumeData = new HashMap<String, HashMap<String, Object>>();
	private static final String CLASSNAME = TpcVolume.class.getName();
	private final Logger LOGGER = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

	/**
	 * When true, getDeviceID passes its result through lunConversion.
	 */
	private boolean needLunConversion = false;
	/**
	 * When true, getDeviceID ignores VPD_PAGE83_DATA and reads UNIQUE_ID.
	 */
	private boolean isHDS = false;
	
	public TpcVolume(IDiskManagerService diskProxy, String pool, boolean isNeedLunConversion,
			boolean isHDS) throws TPCRemoteException {
		// The flags must be set before initVols runs, although initVols itself does not read them.
		// The shorter constructors leave the unset flags false.
		this.needLunConversion = isNeedLunConversion;
		this.isHDS = isHDS;
		this.initVols(diskProxy, pool);
	}

	// alt constructor with special flag for need to perform conversion
	// of decimal xxx/lun to xxx/hexlun
	public TpcVolume(IDiskManagerService diskProxy, String pool, boolean isNeedLunConversion) throws TPCRemoteException {
		// isHDS stays false, so VPD_PAGE83_DATA is preferred whenever it is present.
		this.needLunConversion = isNeedLunConversion;
		this.initVols(diskProxy, pool);
	}

	/**
	 * Both flags stay false, so getDeviceID returns the stored identifier unchanged.
	 */
	public TpcVolume(IDiskManagerService diskProxy, String pool) throws TPCRemoteException {

		/*
		 * get all disk manager internal VolumeIDs for a pool which has
		 * the pool_id pool and properties: detectable
		 */
		this.initVols(diskProxy, pool);

	}
	
	private void initVols(IDiskManagerService diskProxy, String pool) throws TPCRemoteException
	{
		final String METHODNAME = "initVols";
		if ( LOGGER.isLoggable( Level.FINER )) {
			LOGGER.entering(CLASSNAME, METHODNAME, pool );
		}
		// The filter limits getStorageVolumesForPool to volumes whose DETECTABLE attribute is the
		// string "1".
		HashMap<String, Object> filter = new HashMap<String, Object>();
		filter.put("DETECTABLE", "1");
		if ( LOGGER.isLoggable( Level.FINEST )) {
			LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Calling TPC IDiskManagerService.getStorageVolumesForPool(pool,filter)");
		}
		String[] volumeIDs = diskProxy.getStorageVolumesForPool(pool, filter);
		if ( LOGGER.isLoggable( Level.FINEST )) {
			LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Returned from TPC IDiskManagerService.getStorageVolumesForPool(pool,filter)");
		}
		// An empty pool skips the attribute request, so getVolumeIds returns an empty set.
		if ( volumeIDs.length > 0 ) {
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Calling TPC IDiskManagerService.getStorageVolumeAttributes()");
			}
			HashMap<String, Object>[] hmattribs = diskProxy.getStorageVolumeAttributes(volumeIDs, new String[] {
				"SVID", "CAPACITY", "PACKAGE_REDUNDANCY", "DATA_REDUNDANCY", "SIZE_ALLOCATED",
    			"BLOCK_SIZE", "CONSUMABLE_BLOCKS", "NATIVE_STATUS", "NUMBER_OF_BLOCKS", "THROTTLE",
    			"VDISK_TYPE", "NAME", "NAME_FORMAT", "SUBSYSTEM_ID", "POOL_ID", "LOGICAL_DISK_TYPE", 
    			"MIRROR_COUNT", "IS_SWAP", "USE_COUNT", "SNAP_SOURCE_ID", "IS_VCMDB", "REPLICATION_MODE",
    			"NOT_EXPOSED", "OVERHEAD", "LUN_IDENTITY", "LSS", "SERIAL_NUMBER", "DISPLAY_NAME",
    			"VCID", "DETECTABLE", "OPERATIONAL_STATUS", "CONSOLIDATED_STATUS", "USER_ATTRIB1", 
    			"USER_ATTRIB2", "USER_ATTRIB3", "UPDATE_TIMESTAMP", "UNDERLYING_REDUNDANCY", 
    			"DELTA_RESERVATION", "IO_GROUP_ID", "REDUNDANCY", "LOGICAL_CAPACITY", "LOGICAL_FREE", 
    			"FORMAT", "IS_ASSIGNED", "FLASH_COPY_ID", "FLASH_COPY_NAME", "METRO_MIRROR_ID", "METRO_MIRROR_NAME",
    			"FAST_WRITE_STATE", "PREFERRED_NODE", "UNIQUE_ID", "MDISK_ID", "IS_FORMATTED", "ELEMENT_NAME",
    			"NO_SINGLE_PT_FAILURE", "VOLUME_NUMBER", "COPY_RELATIONSHIP", "VPD_PAGE83_DATA" , "VOLUME_ID",
    			"IS_SE_VOLUME", "USED_SPACE" });
			if ( LOGGER.isLoggable( Level.FINEST )) {
				LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "Returned from TPC IDiskManagerService.getStorageVolumeAttributes()");
			}
			// This relies on hmattribs holding one map per requested ID, in the same order as
			// volumeIDs. A shorter array throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < volumeIDs.length; i++ ) {
				this.tpcVolumeData.put(volumeIDs[i], hmattribs[i] );
			}
		}
		if ( LOGGER.isLoggable( Level.FINER )) {
			LOGGER.exiting(CLASSNAME, METHODNAME );
		}
	}
	
	/*
	 * return all Volume IDs found
	 */
	public Set<String> getVolumeIds(){
		// Returns the live key set of tpcVolumeData, not a copy.
		return this.tpcVolumeData.keySet();
	}

	//==============================================================================
	// getter

	/*
	 * returns integer "SVID"
	 */
	public Integer getVolume_VIEW_ID(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Integer)hmattribs.get("SVID");
	}

	/*
	 * returns short "PACKAGE_REDUNDANCY"
	 */
	public Short getPackageRedundancy(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Short)hmattribs.get("PACKAGE_REDUNDANCY");
	}

	/*
	 * returns long "CONSUMABLE_BLOCKS"
	 */
	public Long getConsumableBlocks(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Long)hmattribs.get("CONSUMABLE_BLOCKS");
	}

	/*
	 * returns long "NUMBER_OF_BLOCKS"
	 */
	public Long getNumberOfBlocks(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Long)hmattribs.get("NUMBER_OF_BLOCKS");
	}

	/*
	 * returns integer "DELTA_RESERVATION"
	 */
	public Integer getDeltaReservation(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Integer)hmattribs.get("DELTA_RESERVATION");
	}

	/*
	 * returns short "DATA_REDUNDANCY"
	 */
	public Short getDataRedundancy(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Short)hmattribs.get("DATA_REDUNDANCY");
	}

	/*
	 * returns long "BLOCK_SIZE"
	 */
	public Long getBlockSize(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Long)hmattribs.get("BLOCK_SIZE");
	}

	/*
	 * returns string "VPD_PAGE83_DATA" or "UNIQUE_ID"
	 */
	public String getDeviceID(String volume_id){
		String deviceID = null;
		String tmpdeviceID = null;
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);

		// VPD_PAGE83_DATA is used only when it is present and the volume is not flagged as HDS.
		// Otherwise UNIQUE_ID is used, and it may be null.
		if(hmattribs.get("VPD_PAGE83_DATA") != null && !isHDS)
			deviceID = (String)hmattribs.get("VPD_PAGE83_DATA");
		else
			deviceID = (String)hmattribs.get("UNIQUE_ID");

		//Convert the decimal DeviceID to hexdecimal DeviceID, in case it is necessary
		if (this.needLunConversion) {
			// A null from lunConversion means the ID did not split into a prefix and a decimal
			// number, so the unconverted ID is returned instead.
			tmpdeviceID = this.lunConversion(deviceID);
			deviceID = (tmpdeviceID == null) ? deviceID : tmpdeviceID;
		}

		return deviceID;
	}

	/*
	 * returns long "CAPACITY"
	 */
	public Long getCapacity(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (Long)hmattribs.get("CAPACITY");
	}

	/*
	 * returns string "DISPLAY_NAME"
	 */
	public String getDisplayName(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (String)hmattribs.get("DISPLAY_NAME");
	}

	/*
	 * returns string "ELEMENT_NAME"
	 */
	public String getElementName(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (String)hmattribs.get("ELEMENT_NAME");
	}

	/*
	 * returns string "NAME"
	 */
	public String getMachineName(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (String)hmattribs.get("NAME");
	}

	/*
	 * returns string "SERIAL_NUMBER"
	 */
	public String getSerialNumber(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		return (String)hmattribs.get("SERIAL_NUMBER");
	}

	/*
	 * returns string "VOLUME_NUMBER"
	 */
	public String getVolumeNumber(String volume_id){
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		// Unlike the cast-based getters, toString throws NullPointerException when VOLUME_NUMBER
		// is absent, and any value type is accepted.
		return hmattribs.get("VOLUME_NUMBER").toString();
	}

	public Long getUsedSpace(String volume_id) {
		HashMap<String, Object> hmattribs = this.tpcVolumeData.get(volume_id);
		// Returns null when USED_SPACE is absent. A value that is not a Long throws
		// ClassCastException.
		return (Long)hmattribs.get("USED_SPACE");
	}

	public boolean isNeedLunConversion() {
		return this.needLunConversion;
	}
	/*
	 * Convert the decimal DeviceID to hexdecimal DeviceID
	 */
	private String lunConversion(String deviceID) { 
		final String METHODNAME = "lunConversion";
		int decLunID;
		// With a limit of 2, the split happens at the first slash only. For "A/B/12" the parts are
		// "A" and "B/12", so parseInt fails and null is returned.
		String[] splitIDs = deviceID.split( "\\/", 2 );
		String returnID, hexLunID;

		// Fewer than two parts means the ID has no slash. Returning null makes getDeviceID keep
		// the original ID.
		if (splitIDs.length != 2) { 
			if ( LOGGER.isLoggable( Level.WARNING )) {
				LOGGER.logp(Level.WARNING,CLASSNAME, METHODNAME, "Fail to convert, splitIDs token length bigger than 2 " + deviceID);
			}

			return null;
		}

		try {
			// For "ABC/20", 20 becomes hex "14" and is padded to "0014", giving "ABC/0014". Larger
			// numbers are not cut, so 70000 gives "11170". A negative number gives eight
			// two's-complement hex digits, so -1 gives "ffffffff".
			decLunID = Integer.parseInt(splitIDs[1]);
			hexLunID = Integer.toHexString(decLunID);
			// %4s right-aligns the hex string in four characters using spaces, and replace turns
			// those spaces into leading zeros.
			hexLunID = String.format( "%4s", hexLunID ).replace( ' ', '0' );
		} catch (NumberFormatException e) {
			if ( LOGGER.isLoggable( Level.WARNING )) {
				LOGGER.logp(Level.WARNING,CLASSNAME, METHODNAME, "Fail to convert decLunID to hexLunID " + deviceID);
			}
			return null;
		}

		// Only the first slash and the converted number are rebuilt; the prefix is kept exactly as
		// it was.
		returnID = splitIDs[0] + "/" + hexLunID;
		if ( LOGGER.isLoggable( Level.FINEST )) {
			LOGGER.logp(Level.FINEST,CLASSNAME, METHODNAME, "decimal device ID : " + deviceID + " is converted to" + " hex deviceID: " + returnID);
		}
		return returnID;

	}
}
