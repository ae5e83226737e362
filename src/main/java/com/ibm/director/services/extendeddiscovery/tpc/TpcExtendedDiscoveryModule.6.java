package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.mep.StorageManageableEndpoint;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.tpc.common.TpcInit;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.sysmgmt.utils.IpAddrUtil;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableelement.IManageableElementService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Example\n\n(C) Copyright Example Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {
	
	private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
	private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

	private String discoveryID;
	
    private Set<String> StorageInGroup = new HashSet<String>(); 
    /**
     * This set is replaced on every inventoryAllSubsystems run.
     */
    private Set<String> StoragePopulation = new HashSet<String>(); 
	
    private Connection connection = null;
    
	/**
	 * Probes one subsystem, inventories it, then reports status and refreshes the endpoint
	 * capacity. It returns early with no status update if no disk proxy is obtained.
	 */
	private void probeAndInventorySubsystem(ResourceInstance targetRI, ExtendedDiscoveryModuleAttributes attributes, String accessInfo, String username, String password) throws TPCRemoteException {
    	final String METHOD = "probeAndInventorySubsystem";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "probeAndInventorySubsystem");
    	}
    	
    	IManageableElementService imes = Activator.getDefault().getElementService();
    	
    	String subsystemID = "";
    	
    	String[] sourceTokens = (String[])targetRI.getProperty("SourceTokens").getValueObject();
    	String nameTemp = targetRI.getProperty("Name").getDisplayValue();
    	subsystemID = nameTemp;
    	// A "TPCID=<id>" source token overrides the resource name as the subsystem ID
    	for (int i = 0; i < sourceTokens.length; i++){
    		// When several tokens contain "TPCID", the last one with an '=' wins, and only the
    		// text after its first '=' is used. A token without '=' leaves the resource name in
    		// place.
    		if (sourceTokens[i].contains("TPCID")){
    			int position = sourceTokens[i].indexOf('=');
    			if (position != -1 ){
    				subsystemID = sourceTokens[i].substring((position + 1));
    			}
    		}
    	}
    	
    	IDiskManagerService diskProxy = TpcInit.getDiskProxy(username, password, accessInfo);
    	if (diskProxy == null) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Can't get TPC Proxy, return.");
    		if (logger.isLoggable(Level.FINER)) {
    			logger.exiting(CLASSNAME, METHOD);
    		}
			return;
		}

     if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "About to invoke Probe on Subsystem ID : " + subsystemID);
    	}
    	
     if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IDiskManagerService.probeStorageSubsystems");
		}
    	// The probe runs asynchronously. Inventory below is built only after waitForTPCTask
    	// returns for it.
    	TPCAsyncResult tpcResult = diskProxy.probeStorageSubsystems((new String[] { subsystemID }), 6);
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IDiskManagerService.probeStorageSubsystems");
    	}
    	
    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Waiting on Probe...");
    	}
    	waitForTPCTask(tpcResult, diskProxy);
    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Probe complete.");
    	}
    	
    	TpcSubsystem tpcSubsystem = new TpcSubsystem(diskProxy,(new String[] { subsystemID }));
    	
    	// A single subsystem is inventoried with no farm as its parent.
    	boolean isSuccess = inventorySubsystem(targetRI, tpcSubsystem, subsystemID,null, diskProxy, attributes);

    	if(isSuccess )
    	{
    		// This path reports 100 with code 5 on success and 6 on failure, the same codes used
    		// by inventoryAllSubsystems.
    		updateDiscoveryStatus(100, 5);
    	}else
    	{
    		updateDiscoveryStatus(100, 6);
    	}

      // Try to update the capacity values in the StorageManageableEndpoint
    	IManageableElement mep = null;
    	// Only the first element for the GUID is considered. Without one, or if it is not a
    	// StorageManageableEndpoint, capacity is not refreshed.
    	List<IManageableElement> meps = imes.getByGUID(targetRI.getResourceId());

    	if ((meps != null) && (meps.size() > 0)) {
    		mep = meps.get(0);
    		if (mep instanceof StorageManageableEndpoint) {
    			// A capacity refresh failure is logged and does not change the discovery status
    			// already reported.
    			try{
    				((StorageManageableEndpoint) mep).updateCapacityProperties();
    			}catch(ResourceCollectionException e){
    				logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
    				logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to refresh storage endpoint: " + targetRI.getResourceName());
    			}
    		}
    	}
    	
    	// An error while closing is logged and not rethrown.
    	try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Problem closing connection.");
		}

    	
    	if (logger.isLoggable(Level.INFO)) {
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");
    	}

    	
    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASSNAME, METHOD, discoveryID);
    	}
    }//probeAndInventorySubsystem
    
    private void IntegrateStorageData(ResourceCollection collection, ExtendedDiscoveryModuleAttributes attributes) throws DiscoveryIntegratorException{
    	IDiscoveryIntegratorService idis = Activator.getDefault().getDiscoveryIntegratorService();
    	
    	// A null collection is silently skipped.
    	if (collection != null){
    		idis.integrateData(attributes, collection);
    	}
    }

    /**
     * Inventories every subsystem in the farm or group. It first cleans up stale federated
     * storage, then matches or creates a resource for each subsystem.
     */
    private void inventoryAllSubsystems(ResourceInstance discoveredFarm, ExtendedDiscoveryModuleAttributes attributes, String accessInfo, String username, String password)  throws TPCRemoteException{
    	final String METHOD = "inventoryAllSubsystems";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "inventoryAllSubsystems");
    	}
    	ResourceCollection collection = new ResourceCollection();
    	ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
    	IManageableElementService imes = Activator.getDefault().getElementService();
    	
    	IDiskManagerService diskProxy = TpcInit.getDiskProxy(username, password, accessInfo);
    	if (diskProxy == null) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Can't get the TPC Proxy, return.");
    		if (logger.isLoggable(Level.FINER)) {
        		logger.exiting(CLASSNAME, METHOD);
        	}
			return;
		}
    	
    	TpcSubsystem subsystems = new TpcSubsystem(diskProxy, null);

    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of subsystems: " + subsystems.getSubsystemIds().size());
    	}
    	// With no group name, every subsystem ID from the server is inventoried. With a group but
    	// no storage defined in it, the population is empty: step 1 still runs against it, and the
    	// loop below does nothing.
    	if(getGroupName() == null || getGroupName().length() == 0)
    	{
        	// Farm
    		StoragePopulation = subsystems.getSubsystemIds();
        	if (logger.isLoggable(Level.FINE)) {
        		logger.logp(Level.FINE, CLASSNAME, METHOD, "Farm inventory, no SRG definition");
        	}
    	}else
    	{
    		// SRG
    		if(StorageInGroup != null && !StorageInGroup.isEmpty())
    		{
    			StoragePopulation = getSubsystemsInSRG();
	        	if (logger.isLoggable(Level.FINE)) {
	        		logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, and valid storage subsystems definition in SRG");
	        	}
    		}else
    		{
    			StoragePopulation = new HashSet<String>();
	        	if (logger.isLoggable(Level.FINE)) {
	        		logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, invalid storage subsystems or no storage subsystem definition in SRG");
	        	}
    		}
    	}

    	List<ResourceInstance> storsysList = ResourceDBUtils.getRelatedRIs(resourceCachingService, discoveredFarm, "federates", "StorageSubsystem");

    	//step1, clean invalid/excess storages		
    	cleanupResourcesRSAPAwareness(StoragePopulation,storsysList, "Name", new String[] {"hosts", "contains", "performs" }, collection, discoveredFarm);
    	try {
    		// The cleanup is written before step 2 so that the lookups below see it. A write
    		// failure is only logged, and inventory continues.
    		resourceCachingService.updateResourceCollection(collection);
    	} catch (ResourceCachingException e1) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Failed to update rsaps : " + collection, e1);
    	}
    	//step2, find each storage in tpc
    	storsysList = ResourceDBUtils.getAllResourcesOfType(resourceCachingService, "StorageSubsystem");
    	// Progress for the per-subsystem loop is capped at 50 and uses integer division. With 3
    	// subsystems each step adds 16, ending at 48. With more than 50 subsystems each step adds
    	// 0, so progress stays at 0. With an empty population the value 1 is never used because
    	// the loop does not run.
    	int percentIncrease = 1;

    	if (StoragePopulation.size() > 0) {
    		percentIncrease = 50 / StoragePopulation.size();
    	}

    	if(StoragePopulation.size() > 100){
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "there are too many subsystems[" + StoragePopulation.size() + "],"
    				+ "it maybe slow and timeout...");
    	}
    	boolean isAllSuccess = true;
    	int progressStorage = 0;
    	for(String subsystem : StoragePopulation) {
    		String resourceName = subsystem;

    		ResourceInstance cs = null;
    		if (logger.isLoggable(Level.FINE)) {
    			logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking for Director resource for " + resourceName);
    		}
    		// Lookup order is Name, then SystemId from the machine name, then each IP against
    		// PrimaryHostname. The first hit stops the search. IPs that IpAddrUtil cannot
    		// normalize are skipped.
    		cs = ResourceDBUtils.getResourceByProperty(resourceName, storsysList, "Name");
    		if (cs == null) {
    			String tpcName = subsystems.getMachineName(resourceName);
    			if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking for a System ID that matches: " + tpcName);
    			}
    			cs = ResourceDBUtils.getResourceByProperty(tpcName, storsysList, "SystemId");    				
    		}
    		if (cs == null){
    			String[] ips = subsystems.getIPAddresses(resourceName);
    			if ((ips != null) && (ips.length > 0)) {
    				for (String ssip : ips) {
    					String formattedSSIP = IpAddrUtil.getManageableIPAddress(ssip);
    					if (formattedSSIP != null) {
    						cs = ResourceDBUtils.getResourceByProperty(formattedSSIP, storsysList, "PrimaryHostname");
    						if (cs != null) {
    							if (logger.isLoggable(Level.FINEST)) {
    								logger.logp(Level.FINEST, CLASSNAME, METHOD, "Find the existed IP storage subsystem, so moving fwd.");
    							}
    							break;
    						}
    					}    					
    				}
    			}
    		}
    		if (cs == null){
    			if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD, "Creating new resource for " + resourceName);
    			}
    			// Only when every lookup fails is a new StorageSubsystem resource built, named by
    			// the subsystem ID.
    			cs = new ResourceInstance(resourceName, null, "StorageSubsystem");
    		}
    		boolean isSuccess = inventorySubsystem(cs, subsystems, subsystem, discoveredFarm, diskProxy, attributes);
    		// One failed subsystem marks the whole run as failed, but the remaining subsystems are
    		// still inventoried.
    		isAllSuccess = isAllSuccess && isSuccess;

    		progressStorage += percentIncrease;
    		updateDiscoveryStatus(progressStorage, 2);
    	}
    	
    	// The final status carries the accumulated progress, not 100 as in the single-subsystem
    	// path.
    	if(isAllSuccess )
    	{
    		updateDiscoveryStatus(progressStorage, 5);
    	}else
    	{
    		updateDiscoveryStatus(progressStorage, 6);
    	}
    	
    	// The federated list is re-read after inventory so that subsystems created in step 2 also
    	// get their capacity refreshed.
    	storsysList = ResourceDBUtils.getRelatedRIs(resourceCachingService, discoveredFarm, "federates", "StorageSubsystem");
    	
          if (storsysList != null && storsysList.size() > 0) {
             for (ResourceInstance storage : storsysList) {
                IManageableElement mep = null;
                List<IManageableElement> meps = imes.getByGUID(storage.getResourceId());
                if ((meps != null) && (meps.size() > 0)) {
                   mep = meps.get(0);
                   if (mep instanceof StorageManageableEndpoint) {
                      try{
                         ((StorageManageableEndpoint) mep).updateCapacityProperties();
                      }catch(ResourceCollectionException e){
                         logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
                         logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to refresh storage endpoint: " + storage.getResourceName());
                      }
                   }
                }
             }
          }

    	try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Problem closing connection.");
		}


    	if (logger.isLoggable(Level.INFO)) {
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");
    	}

    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASSNAME, METHOD);
    	}


    }//inventoryAllSubsystems
}
