/*
 * Loads every physical volume of one TPC storage subsystem into memory once, during construction,
 * and then answers attribute queries from that copy with no further remote calls. The constructor
 * makes two IDiskManagerService calls in order: it lists the volume IDs, then fetches one
 * attribute map per ID in a single batch. Each map is tagged with the subsystem ID and stored
 * under its volume ID. The getters look a volume up and cast one attribute to its expected type,
 * so an ID not in getVolumeIds() causes a NullPointerException and an attribute of another type
 * causes a ClassCastException.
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

@Copyright("\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n")

public class TpcPhysicalVolume 
{

    /**
     * Maps each volume ID to the attribute map TPC returned for it, plus the added
     * TPCSubsystemEntityID entry; filled only by the constructor.
     */
    private HashMap <String, HashMap<String, Object>> tpcVolumeData = new HashMap<String, HashMap<String, Object>>();
    
    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    private static String CLASSNAME = TpcPhysicalVolume.class.getName();
    /**
     * CAPACITY is counted in 512-byte sectors; getCapacityInBytes multiplies by this value.
     */
    private static final int CAPACITY_BYTES_IN_SECTOR = 512;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public TpcPhysicalVolume(IDiskManagerService diskProxy,
            		String storageSubsystemID) throws TPCRemoteException		
    {
    	
    	String methodName = "TpcPhysicalVolume";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, methodName, storageSubsystemID);
    	
    	//Filter for the TPC getPhysicalVolumesForSubsystem call
    	HashMap<String, Object> filter = new HashMap<String, Object>();
    	
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, methodName, "Calling TPC IDiskManagerService.getPhysicalVolumesForSubsystem(storageSubsystemID, filter)");
        
    	String[] volumeIDs = diskProxy.getPhysicalVolumesForSubsystem(storageSubsystemID, filter);
    	
		if (logger.isLoggable(Level.FINEST))
		    logger.logp(Level.FINEST, CLASSNAME, methodName, "Returned from TPC IDiskManagerService.getPhysicalVolumesForSubsystem(storageSubsystemID, filter)");

    	// With no volumes the batch attribute call is skipped and the cache stays empty.
    	if(volumeIDs.length > 0)
    	{
    		
    		if (logger.isLoggable(Level.FINEST))
    		    logger.logp(Level.FINEST, CLASSNAME, methodName, "Calling TPC IDiskManagerService.getPhysicalVolumeAttributes()");
    		// The returned array is read by position in the loop below, so its i-th map must
    		// describe volumeIDs[i] and the array must be at least as long as volumeIDs.
    		HashMap<String, Object>[] hmattribs = diskProxy.getPhysicalVolumeAttributes(volumeIDs, new String[]{
    			    "PHYSICAL_VOLUME_ID",
    			    "VENDOR_ID",
    			    "MODEL_ID",
    			    "SERIAL_NUMBER",
    			    "FIRMWARE_REV",
    			    "MANUFACTURE_DATE",
    			    "USE_COUNT",
    			    "DEVICE_TYPE",
    			    "UNSUPPORTED_MODEL",
    			    "FLAGS",
    			    "REMOVABLE_MEDIUM",
    			    "MULTI_PORT",
    			    "DISCOVERED_TIME",
    			    "STORAGE_SYSTEM_TYPE",
    			    "DISK_GROUP_ID",
    			    "UPDATE_TIMESTAMP",
    			    "SYSTEM_CREATION_CLASS_NAME_ID",
    			    "CREATION_CLASS_NAME_ID",
    			    "SYSTEM_NAMES_ID",
    			    "SUBSYSTEM_ID",
    			    "DEVICE_ID",
    			    "NAME",
    			    "TAG",
    			    "DISPLAY_NAME",
    			    "CAPACITY",
    			    "SUBSYSTEM_SERIAL_NUMBER",
    			    "DETECTABLE",
    			    "OPERATIONAL_STATUS",
    			    "CONSOLIDATED_STATUS",
    			    "LUNSSID",	   
    			    "HYPERVISOR_ID",
    			    "IS_ENCRYPTED",
    			    "IS_ENCRYPTABLE",
    			    "DISK_TYPE",
    			    "IS_SOLID_STATE",
    			    "SPEED"
					} );
    		if (logger.isLoggable(Level.FINEST))
    		    logger.logp(Level.FINEST, CLASSNAME, methodName, "Returned from TPC IDiskManagerService.getPhysicalVolumeAttributes()");
    	
	   		for(int i=0; i<volumeIDs.length; i++)
	    		{
	    			// The subsystem ID is written into TPC's own map so getAttribute(id,
	    			// "TPCSubsystemEntityID") can return it later.
	    			hmattribs[i].put("TPCSubsystemEntityID", storageSubsystemID);
	    			tpcVolumeData.put(volumeIDs[i], hmattribs[i]);
	    		}
    	}
        if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, methodName);
    }
    
    /**
     * The key set is a live view of the cache map, so removing from it also drops the cached
     * volume.
     */
    public Set<String> getVolumeIds()
    {
    	return tpcVolumeData.keySet();
    }
        
    @SuppressWarnings("unchecked")
	public String getDeviceID(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("DEVICE_ID");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getVendorID(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("VENDOR_ID");    			
    }
    
    @SuppressWarnings("unchecked")
	public Long getCapacity(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (Long)hmattribs.get("CAPACITY");    			
    }
    
    public Long getCapacityInBytes(String volume_id)
    {
        Long rawCapacity = getCapacity(volume_id);
        // A missing CAPACITY unboxes null and throws NullPointerException; otherwise the product
        // is a long, e.g. 2,000,000 sectors * 512 = 1,024,000,000 bytes.
        return rawCapacity * CAPACITY_BYTES_IN_SECTOR;
    }
    
    @SuppressWarnings("unchecked")
	public String getName(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("NAME");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getDisplayName(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("DISPLAY_NAME");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getMachineName(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	// Reads the same NAME attribute as getName.
	   	return (String)hmattribs.get("NAME");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getSerialNumber(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("SERIAL_NUMBER");    			
    }
    
    @SuppressWarnings("unchecked")
	public Short getDiskType(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (Short)hmattribs.get("DISK_TYPE");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getModel(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("MODEL_ID");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getVersion(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	return (String)hmattribs.get("FIRMWARE_REV");    			
    }
    
    @SuppressWarnings("unchecked")
	public Date getUpdateDate(String volume_id)
    {
    	HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
    	// Converts the SQL timestamp to a plain Date at millisecond precision; a missing or null
    	// UPDATE_TIMESTAMP yields null instead of an exception.
    	Timestamp ts = (Timestamp)hmattribs.get("UPDATE_TIMESTAMP");
    	if(ts != null) {
    		return new Date(ts.getTime());
    	}
    	return null;
    }

	@SuppressWarnings("unchecked")
	public Object getAttribute(String volume_id, String attributeName) {
		HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
	   	// Any name can be read here, including the added TPCSubsystemEntityID; a name not among
	   	// those requested returns null.
	   	return hmattribs.get(attributeName);    			
	}
	
	// Utility method to assist with debugging
	@SuppressWarnings("unchecked")
	public String toString(String volume_id) {
		// This is an overload taking a volume ID, not an override of Object.toString, and it
		// prints that volume's whole attribute map.
		HashMap<String, Object> hmattribs = tpcVolumeData.get(volume_id);
		return hmattribs.toString();
	}
}
