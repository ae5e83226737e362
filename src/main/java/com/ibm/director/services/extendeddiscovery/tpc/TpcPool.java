/*
 * Loads the detectable storage pools of one TPC subsystem into memory at construction and serves
 * their attributes from that copy. The constructor lists pool IDs and picks the attribute names to
 * request by checking the TPC API version, adding IS_SE_POOL from 5.2.1 on. It then fetches all
 * attribute maps in one batch and makes one extra remote call per pool to store its largest
 * supported volume size under LARGEST_SLICE. The getters read and cast single attributes from the
 * cached maps, so an unknown pool ID leads to a NullPointerException, while getLargestSliceTPC
 * turns every failure into a logged 0.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.InvalidParameterException;
import com.ibm.tpc.common.api.MissingParameterException;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.disk.api.IDiskManagerService;

import java.lang.module.ModuleDescriptor.Version;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2013 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n")

public class TpcPool 
{
	
    /**
     * Maps each pool ID to its attribute map; getTpcPoolData hands out this map itself, so changes
     * made by callers show up in every getter.
     */
    private HashMap <String, HashMap<String, Object>> tpcPoolData = new HashMap<String, HashMap<String, Object>>();
    private static String CLASSNAME = TpcPool.class.getName();
    /**
     * Same logger name as the other TPC classes in this package, held per instance here.
     */
    private final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

	//Pool attributes requested from IDiskManagerService
	private static final String[] POOL_PROPS = {"POOL_ID",
		"TOTAL_MANAGED_SPACE",
		"REMAINING_MANAGED_SPACE",
		"PRIMORDIAL",
		"CAPACITY",
		"EXTENT_SIZE",
		"NATIVE_STATUS",
		"NUMBER_OF_BACKEND_VOLUMES",
		"NUMBER_OF_STORAGE_VOLUMES",
		"TOTAL_AVAILABLE_SPACE",
		"ELEMENT_TYPE",
		"RAID_LEVEL",
		"INSTANCE_ID",
		"SUBSYSTEM_ID",
		"VOL_GROUP_TYPE",
		"LSS",
		"CONFIG",
		"DISK_GROUP_ID",
		"FORMAT",
		"SURFACED_LUN_CAP",
		"UNSURFACED_LUN_CAP",
		"DISCOVERED_TIME",
		"LAST_PROBE_TIME",
		"DETECTABLE",
		"OPERATIONAL_STATUS",
		"CONSOLIDATED_STATUS",
		"PROPAGATED_STATUS",
		"USER_ATTRIB1",
		"USER_ATTRIB2",
		"USER_ATTRIB3",
		"UPDATE_TIMESTAMP",
		"NAME",
		"DATA_REDUNDANCY_MIN",
		"DATA_REDUNDANCY_MAX",
		"DATA_REDUNDANCY_DEF",
		"PCK_REDUNDANCY_MIN",
		"PCK_REDUNDANCY_MAX",
		"PCK_REDUNDANCY_DEF",
		"DELTA_RES_MIN",
		"DELTA_RES_MAX",
		"DELTA_RES_DEF",
		"DISPLAY_NAME",
		"RANK_GROUP",
		"CLASS_NAME_ID"	};
	
	/**
	 * Thin-provisioning flag, requested only when the API version allows it; isThinProvision
	 * checks for its presence.
	 */
	private static final String SE_PROP = "IS_SE_POOL";
	
	@SuppressWarnings("unchecked")
	public TpcPool(IDiskManagerService diskProxy, String subsystem) throws TPCRemoteException		
    {
		
		String methodName = "TpcTool";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, methodName, subsystem);
    	
		//Filter for the TPC getStoragePoolsForSubsystem call
		HashMap<String, Object> filter = new HashMap<String, Object>();
		// Limits the listing to pools whose DETECTABLE value is 1.
		filter.put ("DETECTABLE", "1" );
		                   	
		if (logger.isLoggable(Level.FINEST))
		    logger.logp(Level.FINEST, CLASSNAME, methodName, 
		    		"Calling TPC IDiskManagerService.getStoragePoolsForSubsystem(subsystem,filter)");
		String[] poolIDs = diskProxy.getStoragePoolsForSubsystem(subsystem, filter);
		
		if (logger.isLoggable(Level.FINEST))
		    logger.logp(Level.FINEST, CLASSNAME, methodName,
		    		"Returned from TPC IDiskManagerService.getStoragePoolsForSubsystem(subsystem,filter)");
		
		// With no pools, neither the version check nor any attribute or slice call is made and the
		// cache stays empty.
		if(poolIDs.length > 0)
		{
			if (logger.isLoggable(Level.FINEST))
			    logger.logp(Level.FINEST, CLASSNAME, methodName,
			    		"Calling TPC IDiskManagerService.getStoragePoolAttributes()");
			
			//Determine which attributes are supported by the TPC API
			String[] poolProps = POOL_PROPS;
			//Check for thin provisioning support, if found, add IS_SE_POOL
			// Compared part by part as numbers, so "5.10.0" is newer than "5.2.1".
			if(Version.parse(diskProxy.getAPIVersion().getVersion()).compareTo(Version.parse("5.2.1")) >= 0){
				// POOL_PROPS holds 44 names, so the copy has 45 with IS_SE_POOL at index 44, and
				// copying keeps the shared static array untouched. A version string that
				// Version.parse rejects throws IllegalArgumentException out of the constructor.
				poolProps=Arrays.copyOf(POOL_PROPS, POOL_PROPS.length+1);
				poolProps[POOL_PROPS.length]=SE_PROP;
			}
	
			
	        // Results are read by position below, so the i-th map must belong to poolIDs[i].
	        HashMap<String, Object>[] hmattribs = diskProxy.getStoragePoolAttributes(poolIDs, poolProps);
	        
	        if (logger.isLoggable(Level.FINEST))
		        logger.logp(Level.FINEST, CLASSNAME, methodName,
		        		"Returned from TPC IDiksManagerService.getStoragePoolAttributes()");
	       
	        for(int i = 0; i < poolIDs.length; i++)
			{
	        	// One remote call per pool, made one after another; a failed call yields 0, which
	        	// is stored like a real value, and autoboxing makes it a Long so getLargestSlice
	        	// can cast it back.
	        	long largestSlice = getLargestSliceTPC(diskProxy, poolIDs[i]);	        		
	        	hmattribs[i].put("LARGEST_SLICE", largestSlice);
	        	tpcPoolData.put(poolIDs[i], hmattribs[i]);
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, methodName);
    }
    
    /**
     * Live key view: removing an ID here also removes its cached attributes.
     */
    public Set<String> getPoolIds()
    {
    	return tpcPoolData.keySet();
    }
    
    /**
     * getPool_VIEW_ID and getPoolID read the same POOL_ID attribute.
     */
    @SuppressWarnings("unchecked")
	public Integer getPool_VIEW_ID(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Integer)hmattribs.get("POOL_ID");    			
    }
    
    @SuppressWarnings("unchecked")
	public Integer getPoolID(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Integer)hmattribs.get("POOL_ID");    			
    }

    @SuppressWarnings("unchecked")
	public String getDisplayName(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (String)hmattribs.get("DISPLAY_NAME");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getMachineName(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (String)hmattribs.get("NAME");    			
    }

    @SuppressWarnings("unchecked")
	public Short getElementType(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Short)hmattribs.get("ELEMENT_TYPE");    			
    }
    
    public HashMap<String, HashMap<String, Object>> getTpcPoolData()
    {
    	return tpcPoolData;
    }
    
    @SuppressWarnings("unchecked")
	public Double getCapacity(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	// CAPACITY is read as a Double here, whereas TpcPhysicalVolume reads its CAPACITY as a
	   	// Long.
	   	return (Double)hmattribs.get("CAPACITY");    			
    }
    
    @SuppressWarnings("unchecked")
	public Long getAvailableCapacity(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Long)hmattribs.get("TOTAL_AVAILABLE_SPACE");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getRaidLevel(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (String)hmattribs.get("RAID_LEVEL");    			
    }
    
    @SuppressWarnings("unchecked")
	public Integer getOperationalState(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Integer)hmattribs.get("OPERATIONAL_STATUS");    			
    }
    
    @SuppressWarnings("unchecked")
	public String getInstanceID(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (String)hmattribs.get("INSTANCE_ID");    			
    }

    @SuppressWarnings("unchecked")
	public boolean getPrimordial(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
    	
    	Short val = (Short)hmattribs.get("PRIMORDIAL");	
    	// Any nonzero PRIMORDIAL counts as true, e.g. 2 gives true; a missing value makes
    	// shortValue() throw NullPointerException.
    	if(val.shortValue() == 0)
    		return false;
    	else
    		return true;
    }
    
    @SuppressWarnings("unchecked")
	public Long getLargestSlice(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	return (Long)hmattribs.get("LARGEST_SLICE");    			
    }
    
    @SuppressWarnings("unchecked")
	public boolean isThinProvision(String pool_id)
    {
    	HashMap<String, Object> hmattribs = tpcPoolData.get(pool_id);
	   	// The key exists only when IS_SE_POOL was requested, so maps fetched from an older API
	   	// report false; only the value 1 counts as thin.
	   	if(hmattribs.containsKey(SE_PROP)){
	   		return ((Short)hmattribs.get(SE_PROP)).shortValue() == 1;
	   	}else{
	   		return false;
	   	}
    }
  
    /**
     * Asks TPC for the supported volume size range of one pool and returns its second element as
     * the largest size. Every exception, including one from an array shorter than two elements, is
     * caught below, logged as SEVERE and turned into 0, so callers cannot tell a failure from a
     * real zero.
     */
    public long getLargestSliceTPC (IDiskManagerService diskProxy, String poolID){
    	
    	String methodName = "getLargestSliceTPC";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, methodName);
    	
		// A null pool ID is only logged; the remote call is still made and any failure it causes
		// ends in the 0 fallback.
		if( poolID==null){
		   	logger.logp(Level.FINEST, CLASSNAME, methodName,
					"getLargestSliceTPC - Subsystem or Storage Pool passed in is null.  " +
					"Exiting Function");
		}
        // Logged at INFO on every call, with no level check.
        logger.info ("getLargestSliceTPC - Calling TPC.getDefaultSupportedVolumeSizeRange with parameter:/n " +
							"poolID =" + poolID + "/n");
       	try {
			long[] returnsizes =diskProxy.getDefaultSupportedVolumeSizeRange(poolID);
			if (logger.isLoggable(Level.FINEST))
		    	logger.info("getLargestSliceTPC - The largest chunk returned for DS4K TPC managed subsystem is: " 
		    						+ returnsizes[1] );
			if (logger.isLoggable(Level.FINER))
		    	logger.exiting(CLASSNAME, methodName, returnsizes[1]);
			
			return returnsizes[1];
       	}	catch (TPCServerException e) {
			logger.logp(Level.SEVERE, CLASSNAME, methodName, "TPCServer Exception", e);
		} catch (InvalidParameterException e) {
			logger.logp(Level.SEVERE, CLASSNAME, methodName, "InvalidParameter Exception", e);
		} catch (MissingParameterException e) {
			logger.logp(Level.SEVERE, CLASSNAME, methodName, "MissingParameter Exception", e);
		} catch (TPCRemoteException e) {
			logger.logp(Level.SEVERE, CLASSNAME, methodName, "TPCRemote Exception", e);
		}catch (Exception e) {
			logger.logp(Level.SEVERE, CLASSNAME, methodName, "This is a work around to catch " +
					"all possible unexpected exception not catched by TPC",e);
		}
		if (logger.isLoggable(Level.FINER))
	    	logger.exiting(CLASSNAME, methodName, 0 );
		return 0;
    }

}
