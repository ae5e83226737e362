package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.tpc.service.SCDeviceGroup;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.sysmgmt.utils.IpAddrUtil;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {
    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();
    /**
     * When this stays null, switches get no accessedVia relationship and a warning is logged for
     * each switch instead.
     */
    private ResourceInstance tpcrsap = null;
    private ResourceCollectionCriteria criteria;
    
    /**
     * Returns the first cached StorageVolume whose DeviceID matches, or null. On a miss it
     * registers a StorageVolumeListener for the same criteria, so diskDrive can be handled once
     * the volume appears.
     */
    private ResourceInstance findBackendVolumeInstance(String deviceID, ResourceInstance diskDrive) {
    	final String METHOD = "findBackendVolumeInstance(String deviceID, ResourceInstance diskDrive)";
    	if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, METHOD);
    	ResourceCachingService cachingService = Activator.getDefault().getResourceCachingService();
        ResourceListCriteria idCriteria = new ResourceListCriteria("StorageVolume");
        // The device ID goes into the filter between single quotes, so this is an exact match on
        // the whole value.
        idCriteria.addResourceFilter(new ResourceFilter("StorageVolume", null, "DeviceID=" + "'" + deviceID + "'"));
        if(logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASSNAME, METHOD, "findBackendVolumeInstance: ");
            logger.logp(Level.FINE, CLASSNAME, METHOD, "DeviceID=" + "'" + deviceID + "'");
        }
        ResourceInstance[] resources = null;
        
        try {
			resources = cachingService.getResources(idCriteria);
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"Fail to get intance via criteria : " + idCriteria);
		}
        if (resources != null && resources.length > 0) {
	    	if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, METHOD, resources[0]);
            // If several volumes share the DeviceID, only the first is used.
            return resources[0];
        }
        else {
        	StorageVolumeListener myListener = new StorageVolumeListener(cachingService, diskDrive);
        	try {
        		cachingService.registerListener(myListener, idCriteria, 1);
        	}catch (ResourceCachingException e) {
    			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
    					"RCS Exception: " + e.getLocalizedMessage());
    			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
    					"Resource Caching Service Error : Fail to register listener for criteria : " + criteria);
    		}
        }
        if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, null);
        return null;
    }
    
    /**
     * Makes subsystemRI a memberOf every cached Group whose GroupID equals deviceGroup.toString().
     * If there is none, it first adds a new Storage group to the collection under that name.
     * Errors are logged and not rethrown, so relationships added before the failure stay in the
     * collection.
     */
    private void AddStorageToGroup(SCDeviceGroup deviceGroup, ResourceInstance subsystemRI, ResourceCollection collection){
    	final String METHOD = "addObjectsToGroup";
    	if (logger.isLoggable(Level.FINER))
    		logger.entering(CLASSNAME, METHOD, deviceGroup);
    	
    	String literalName = deviceGroup.toString();
    	
    	try{
    		if (logger.isLoggable(Level.FINEST))
    			logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Checking for group with name:" + literalName);
    		
			ResourceCachingService cachingService = Activator.getDefault().getResourceCachingService();
			ResourceListCriteria rlc = new ResourceListCriteria();
			ResourceFilter filter = new ResourceFilter("Group");
			filter.setFilterString("GroupID='" + literalName + "'");
			rlc.addResourceFilter(filter);
			ResourceInstance[] instances = cachingService.getResources(rlc);
			
			//if group with the same name is not found, create a new one in cache.
			if(instances == null || instances.length <= 0){
				if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD,"[TPC Inventory] No group found with name: " + literalName + ", creating new group");
    			}
				// Name, DisplayName and GroupID all take the same literal, so the GroupID lookup
				// above finds this group on a later run once it is cached.
				ResourceInstance group = new ResourceInstance("", null, "Group");
				group.setProperty(new Property("Name", literalName));
				group.setProperty(new Property("DisplayName", literalName));
				group.setProperty(new Property("GroupType", "Storage"));
				group.setProperty(new Property("GroupID", literalName));
				group.setExistence(true);
				collection.addResourceInstance("Group", group);
				
				instances = new ResourceInstance[1];
				instances[0] = group;
			}
			
			// Duplicate groups with one GroupID each get their own memberOf relationship.
			for(ResourceInstance instance : instances){
				if (logger.isLoggable(Level.FINEST)) {
    				logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Creating relationships");
    			}	
				RelationshipInstance ri = new RelationshipInstance(null, "memberOf");
				ri.setSourceReference(subsystemRI);
		        ri.setTargetReference(instance);
		        collection.addRelationshipInstance("memberOf", ri);
   			}
			
		} catch (ResourceCachingException e) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Rcs exception found", e);
    	} catch (ResourceCollectionException e) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Resource collection exception found", e);
        }
    	
    	 if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
    }

	private ResourceInstance findSwitchInstance(String ipAddressString) {
		final String METHOD = "findSwitchInstance(String ipAddressString)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);
		
		// Matches the address against either the IPv4Address or the IPv6Address array, so the
		// caller need not know the address family.
		String filter = "IPv4Address array-contains '" + ipAddressString + "' or IPv6Address array-contains '"
				+ ipAddressString + "'";

		// We are looking for existing Switch instances
		ResourceCachingService cachingService = Activator.getDefault()
				.getResourceCachingService();
		ResourceListCriteria ipCriteria = new ResourceListCriteria("Switch");
		ipCriteria.addResourceFilter(new ResourceFilter("Switch", null, filter));
		ResourceInstance resources[] = null;
		try {
			resources = cachingService.getResources(ipCriteria);
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"Fail to get intance via criteria : " + ipCriteria);
		}

		if (resources != null && resources.length > 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME, METHOD, resources[0]);
			}
			return resources[0];
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, METHOD, null);
		}
		return null;
	}
	
	/**
	 * Builds or updates one Switch and its relationships in brokenSwitchesResourceCollections,
	 * then inventories it. Progress is reported even when adding properties fails.
	 */
	private void createSwitch(TpcFabric info, String switchID,
			ResourceInstance cs, ResourceInstance discoveredFarm,
			int progressDelta, ExtendedDiscoveryModuleAttributes attributes,
			ResourceCollection brokenSwitchesResourceCollections) {
		final String METHOD = "createSwitch";
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);
	
		// switchID must not be null; copying it throws otherwise.
		String tmpSwitchID = new String(switchID);
		
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverComplete return ID:" + tmpSwitchID);
		
		String tmpSwitchManufacturer = info.getSwitchManufacturer(switchID);
		String tmpSwitchModel = info.getSwitchModel(switchID);
		String tmpSwitchIPAdd = info.getSwitchIPAd(switchID);
		// This may return null; the switch is still created, just without IP properties or an IP
		// endpoint.
		tmpSwitchIPAdd = IpAddrUtil.getManageableIPAddress(tmpSwitchIPAdd);
		
		if (tmpSwitchIPAdd == null)
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "The switch IP is null.");
		String tmpSwitchSN = info.getSwitchSN(switchID);

		String tmpSwitchNickName = info.getSwitchNickName(switchID);
		Integer tmpSwitchVIEWID = info.getSwitch_VIEW_ID(switchID);
			
		ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
		
		// See if we need to use an existing Switch instance, or create a new one...
		ResourceInstance sw_cs = null;
		String resourceName = tmpSwitchID;

		// Reuse a Switch already in the cache with the same IP address.
		sw_cs = findSwitchInstance(tmpSwitchIPAdd);

		if (sw_cs == null) {
			sw_cs = new ResourceInstance(resourceName, null, "Switch");
		}

		try {
			sw_cs.setExistence(true);

		    if (tmpSwitchNickName != null && (sw_cs.getProperty("Name") == null || sw_cs.getProperty("Name").getValue() == null))
		    	sw_cs.setProperty(new Property("Name", new String(tmpSwitchNickName), 1));

		    if (tmpSwitchID != null && (sw_cs.getProperty("SystemId") == null || sw_cs.getProperty("SystemId").getValue() == null))
		    	sw_cs.setProperty(new Property("SystemId", new String(tmpSwitchID), 1));

		    if (tmpSwitchNickName != null && (sw_cs.getProperty("DisplayName") == null || sw_cs.getProperty("DisplayName").getValue() == null))
		    	sw_cs.setProperty(new Property("DisplayName", new String(tmpSwitchNickName), 1));
		    
		    if (tmpSwitchManufacturer != null && (sw_cs.getProperty("Manufacturer") == null || sw_cs.getProperty("Manufacturer").getValue() == null)){
		    	sw_cs.setProperty(new Property("Manufacturer", new String(tmpSwitchManufacturer), 1));
		    }
		    
		    if(tmpSwitchModel != null && (sw_cs.getProperty("Model") == null || sw_cs.getProperty("Model").getValue() == null)){
		    	//Model is cut to at most 63 characters
				if(tmpSwitchModel.length() < 63){
					sw_cs.setProperty(new Property("Model",  new String(tmpSwitchModel), 1));    	
				} else {
					tmpSwitchModel = tmpSwitchModel.substring(0, 63);
					sw_cs.setProperty(new Property("Model",  new String(tmpSwitchModel), 1));    	
				}
		    }
		    
		    // Unlike the other properties, CommunicationState is always overwritten, even on a
		    // reused switch.
		    sw_cs.setProperty(new Property("CommunicationState",  Integer.valueOf(2), 10));
		    
		    if (tmpSwitchSN != null && (sw_cs.getProperty("SerialNumber") == null || sw_cs.getProperty("SerialNumber").getValue() == null)){
		    	sw_cs.setProperty(new Property("SerialNumber",  new String(tmpSwitchSN), 1));
		    }
		    
		    // This uses tmpSwitchModel, which was truncated above only if Model was unset. When
		    // Model was already set, MachineType gets the full untruncated model.
		    if (tmpSwitchModel != null && (sw_cs.getProperty("MachineType") == null || sw_cs.getProperty("MachineType").getValue() == null)){
		    	sw_cs.setProperty(new Property("MachineType",  new String(tmpSwitchModel), 1));
		    }    
		    
		    // IPAddress, ManagedIPAddress and the address array are set only together, when
		    // IPAddress is unset.
		    if (tmpSwitchIPAdd != null && (sw_cs.getProperty("IPAddress") == null || sw_cs.getProperty("IPAddress").getValue() == null)) {
		    	sw_cs.setProperty(new Property("IPAddress",  new String(tmpSwitchIPAdd), 1));
		    	//Adding ManagedIPAddress attribute
		    	sw_cs.setProperty(new Property("ManagedIPAddress", tmpSwitchIPAdd, 1));
		    	String ipaddress[] = new String[1];
		    	ipaddress[0] = new String(tmpSwitchIPAdd);
		    	if (tmpSwitchIPAdd.contains(":")) {
		    		sw_cs.setProperty(new Property("IPv6Address", ipaddress, 20));
		    	} else {
		    		sw_cs.setProperty(new Property("IPv4Address", ipaddress, 20));
		    	}
		    }
		    // WWN is the switch ID
		    if (tmpSwitchID != null && (sw_cs.getProperty("WWN") == null || sw_cs.getProperty("WWN").getValue() == null)){
		    	sw_cs.setProperty(new Property("WWN", new String(tmpSwitchID), 1));
		    }

			// Set the source token of the switch
			setSourceTokenProperty(tmpSwitchVIEWID, sw_cs);			
			
			brokenSwitchesResourceCollections.addResourceInstance("Switch", sw_cs);
			
			// Switch is related to its fabric
			addRelationship(brokenSwitchesResourceCollections, cs, "contains", sw_cs);
			// Put the Switch in the Discovered Farm
			RelationshipInstance rel1 = new RelationshipInstance(null, "federates");
			rel1.setExistence(true);
			rel1.setSourceReference(discoveredFarm);
			rel1.setTargetReference(sw_cs);
			brokenSwitchesResourceCollections.addRelationshipInstance(rel1.getRelationshipType(), rel1);
		    
			if (tpcrsap != null) {
				RelationshipInstance RSAPrel = new RelationshipInstance(null, "accessedVia");
				RSAPrel.setExistence(true); 
				RSAPrel.setSourceReference(sw_cs);
				RSAPrel.setTargetReference(tpcrsap);
				RSAPrel.setProperty(new Property("Primary", Boolean.valueOf(true)) );
				brokenSwitchesResourceCollections.addRelationshipInstance(RSAPrel.getRelationshipType(), RSAPrel);
			} else {
				if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, METHOD, "No tpc rsap");
			}
			
			// create an IPProtocolEndpoint if the switch hosts none yet
			List<ResourceInstance> IPProtocolEndpointList =ResourceDBUtils.getRelatedRIs(resourceCachingService,sw_cs, "hosts", "IPProtocolEndpoint");
			ResourceInstance inst= null;
			if(IPProtocolEndpointList == null || IPProtocolEndpointList.isEmpty()){
				if(tmpSwitchIPAdd != null){
					inst =new ResourceInstance("", null, "IPProtocolEndpoint");
					inst.setProperty(new Property("Name", tmpSwitchIPAdd.trim(), 1));
					if(tmpSwitchIPAdd.contains(":")) {
						inst.setProperty(new Property("IPv6Address", tmpSwitchIPAdd.trim(), 1));
					} else {
						inst.setProperty(new Property("IPv4Address", tmpSwitchIPAdd.trim(), 1));	
					}
					brokenSwitchesResourceCollections.addResourceInstance("IPProtocolEndpoint", inst);	
				}
			}
			
			// The hosts relationship is added only for an endpoint created here, never for one
			// that already existed.
			if (inst != null){	
				RelationshipInstance SwitchIpRel = new RelationshipInstance(null,"hosts");
				SwitchIpRel.setExistence(true);
				SwitchIpRel.setSourceReference(sw_cs);
				SwitchIpRel.setTargetReference(inst);
				brokenSwitchesResourceCollections.addRelationshipInstance(SwitchIpRel.getRelationshipType(), SwitchIpRel);	
			}
			
			inventorySwitch(sw_cs, tmpSwitchID, cs, info, attributes, brokenSwitchesResourceCollections);
			
		} catch (ResourceCollectionException e) {
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception adding property attributes to "+resourceName);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.logp(Level.FINE, CLASSNAME, METHOD, "inventoried switch " + resourceName);
		}
		// This runs after the catch, so a failed switch still advances discovery progress.
		updateDiscoveryStatus(progressDelta, 5);

		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
	}

}
