package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.svc.internal.SVCServiceUtils;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.services.storage.common.StorageCommonStringFetcher;
import com.ibm.director.tpc.service.ISCDeviceService;
import com.ibm.director.tpc.service.SCDeviceGroup;
import com.ibm.director.tpc.service.SCDeviceType;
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
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovery module that reads storage subsystems from TPC and writes them, with their ports,
 * drives, pools and volumes, into the resource cache.
 */
@Copyright("\n\nLicensed Materials - Property of Example Corp\n\n(C) Copyright Example Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

    /**
     * When tpcrsap is null, no accessedVia link is made. When farmOid is null, no TOMAP token is
     * made. When connection is null, every TPC database query is skipped.
     */
    private ResourceInstance tpcrsap = null;
    private String farmOid = null;
    private ResourceCollectionCriteria criteria;
    /**
     * The three maps are instance fields filled by the TPC database queries. They are shared by
     * every subsystem this module inventories.
     */
    private HashMap<String, Object> BackEndVolumeID = new HashMap(); // [key=storage extent ID  Items-> value= back end volume name]
    private HashMap<String, Object> SVC_mDisk_BackEndVolume = new HashMap(); // [key=subsystem ID + mdisk ID  Items-> value= back end volume name]
    private HashMap<String, Object> SVC_Pool_RAID = new HashMap(); // [key=pool ID  Items-> value= RAID level]
    private Connection connection = null;

    /**
     * Bound with the TPC subsystem ID at 482. The two pool queries below are bound with a pool
     * parameter at 824.
     */
    private String TPC_DB_DISKDRIVE_QUERY = "SELECT DISK_ID, DEVICE_ID, SPACE,DISPLAY_NAME FROM TPCREPORT.DISKDRIVE WHERE SUBSYSTEM_ID=? AND DETECTABLE='True'";
    private String TPC_DB_POOL_DD_QUERY = "SELECT A.* FROM TPCREPORT.STORAGEEXTENT A, TPCREPORT.STORAGEPOOL B WHERE A.POOL_ID=B.POOL_ID AND INSTANCE_ID=?";
    private String TPC_DB_SVC_POOL_DD_QUERY = "SELECT A.DEVICE_ID, A.POOL_ID, A.DISPLAY_NAME, A.STORAGE_EXTENT_ID, A.SUBSYSTEM_ID  FROM TPCREPORT.BACKENDDISK A WHERE A.POOL_ID=?";

    // Inventories an extended storage device to the UI server resource database.
    private boolean inventorySubsystem(ResourceInstance subsystemRI, TpcSubsystem tpcSubsystems, String subsystemID, ResourceInstance discoveredFarm, IDiskManagerService diskProxy, ExtendedDiscoveryModuleAttributes attributes) throws TPCRemoteException {

        // Returns true after the subsystem, its drives, ports, pools and volumes have been
        // integrated, and false on a resource collection or caching failure. The exiting trace is
        // written only on success.
        final String METHOD = "inventorySubsystem";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, subsystemID);
        }
        ResourceCollection storageCollection = new ResourceCollection();
        ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
        ISCDeviceService deviceService = Activator.getDefault().getSCDeviceService();

        // List to hold all storage volumes created during inventory of THIS subsystem
        List<ResourceInstance> allSubsystemVolumes = new ArrayList<ResourceInstance>();

        try {

            String manufacturer = tpcSubsystems.getManufacturer(subsystemID);
            String tpcMachineType = tpcSubsystems.getMachineType(subsystemID);
            String tpcModel = tpcSubsystems.getModel(subsystemID);
            String tpcSerialNum = tpcSubsystems.getSerialNumber(subsystemID);
            String tpcDisplayName = tpcSubsystems.getDisplayName(subsystemID);
            String[] tpcStorageIPs = tpcSubsystems.getIPAddresses(subsystemID);

            SCDeviceType deviceType = deviceService.getTypeByVersion(diskProxy.getAPIVersion().getVersion(), tpcMachineType, new String[] { tpcModel, tpcDisplayName });
            SCDeviceGroup deviceGroup = deviceService.getDeviceGroup(deviceType);

            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory]the device info : " + diskProxy.getAPIVersion().getVersion() + "," + tpcMachineType + "," + tpcModel + "," + tpcDisplayName + " ---- the device type :" + deviceType);
            }

            // set device specific properties
            subsystemRI.setProperty(new Property("Manufacturer", manufacturer));
            subsystemRI.setProperty(new Property("MachineType", tpcMachineType));
            subsystemRI.setProperty(new Property("Model", tpcModel));
            subsystemRI.setProperty(new Property("SerialNumber", tpcSerialNum));

            //is a SVC/TB? fix display name, querry lower level data for pool update
            ResourceInstance SSHRSAP = null;
            String nodeName = null;
            // Starts with the TPC machine type and is replaced by the SSH one when available. It
            // is used only in the V840 display name at 239.
            String machineTypeInfo = tpcMachineType;
            if (deviceGroup == SCDeviceGroup.SVC) {
                String sshMachineType = null;
                String sshModel = null;
                String sshSerial = null;
                // SSHRSAP stays null for devices outside the SVC group. That null is what triggers
                // the message at 600 for TB devices.
                SSHRSAP = getSSHRSAP(resourceCachingService, subsystemRI, tpcStorageIPs, storageCollection);

                //check the SSH connection to the SC device and update the SSH access point's CommunicationState accordingly
                if (SSHRSAP != null) {
                    boolean isConnectionOK = SVCServiceUtils.isSSHConnectionOK(SSHRSAP.getProperty("AccessInfo").getValue());
                    if (!isConnectionOK) {
                        try {
                            // A failure to store the new CommunicationState is only logged.
                            // Inventory of the subsystem continues either way.
                            SSHRSAP.setProperty(new Property("CommunicationState", Integer.valueOf(3), 7));
                            resourceCachingService.changeResource(SSHRSAP);
                        } catch (ResourceCollectionException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        } catch (ResourceCachingException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        }
                    } else {
                        try {
                            SSHRSAP.setProperty(new Property("CommunicationState", Integer.valueOf(2), 7));
                            resourceCachingService.changeResource(SSHRSAP);
                        } catch (ResourceCachingException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        } catch (ResourceCollectionException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        }
                    }
                }

                // Called even when SSHRSAP is null. Only the keys present in the returned map
                // overwrite the TPC values set at 92-94.
                Map<String, String> sshInfoMap = RefreshMTMSbySSH(resourceCachingService, subsystemRI, SSHRSAP, deviceType);
                if (sshInfoMap != null) {
                    if (sshInfoMap.containsKey("MachineType")) {
                        sshMachineType = sshInfoMap.get("MachineType");
                        machineTypeInfo = sshMachineType;
                        subsystemRI.setProperty(new Property("MachineType", sshMachineType));
                    }
                    if (sshInfoMap.containsKey("Model")) {
                        sshModel = sshInfoMap.get("Model");
                        subsystemRI.setProperty(new Property("Model", sshModel));
                    }
                    if (sshInfoMap.containsKey("SerialNumber")) {
                        sshSerial = sshInfoMap.get("SerialNumber");
                        subsystemRI.setProperty(new Property("SerialNumber", sshSerial));
                    }
                    if (sshInfoMap.containsKey("NodeName")) {
                        nodeName = sshInfoMap.get("NodeName");
                        subsystemRI.setProperty(new Property("NodeName", nodeName));
                    }
                    if (sshMachineType != null) {
                        // deviceType is looked up again from the SSH machine type and model.
                        // deviceGroup keeps the value computed from the TPC data at 84.
                        deviceType = deviceService.getTypeByVersion(diskProxy.getAPIVersion().getVersion(), sshMachineType, new String[] { sshModel, tpcDisplayName });
                    }
                }
            }

            // must set Existence before we do Associations

            subsystemRI.setExistence(true);
            String tpcSubsystemID = "TPCID=" + subsystemID;
            String tpcNameAliasToken = null;
            String tpcNameAliasValue = tpcSubsystems.getNameAlias(subsystemID);

            List<String> subsystemTokens = new ArrayList<String>();
            subsystemTokens.add(tpcSubsystemID);
            if (tpcNameAliasValue != null) {
                tpcNameAliasToken = "TPCNameAlias=" + tpcNameAliasValue;
                subsystemTokens.add(tpcNameAliasToken);
            }

            // Get TID and FarmOid, and set them in the token
            Integer subsystemTid = tpcSubsystems.getStoragesubsystem_VIEW_ID(subsystemID);

            // The source tokens are rebuilt from scratch into subsystemTokens. When the TID or the
            // farm OID is missing, the property ends up holding only the TPCID and TPCNameAlias
            // tokens, and earlier tokens are not carried over.
            if (subsystemTid != null) {
                if (farmOid != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Set TID " + subsystemTid + " in source token for storage : " + subsystemID);
                    }
                    // Produces "TOMAP=<farmOid>,<tid>". Example: farmOid "F1" and TID 42 give
                    // "TOMAP=F1,42".
                    String tidToken = String.format("%s=%s,%s", "TOMAP", farmOid, subsystemTid);
                    Property sourceTokensProp = subsystemRI.getProperty("SourceTokens");
                    boolean tidTokenFound = false;

                    // Set the source of the link to the TID value
                    // but don't remove existing tokens!
                    if (sourceTokensProp == null || ((String[]) sourceTokensProp.getValueObject()).length < 1) {
                        subsystemTokens.add(tidToken);
                    } else {
                        String[] tmpTokens = (String[]) sourceTokensProp.getValueObject();
                        for (String tmpToken : tmpTokens) {
                            // The trailing comma in the prefix keeps farm "F1" from matching a
                            // token of farm "F10". TOMAP tokens of other farms fall to the branch
                            // below and are kept.
                            if (tmpToken.startsWith("TOMAP=" + farmOid + ",")) {
                                // Found existing TOMAP token for this farm
                                // --> replace it with new token (for correct TID value)
                                tidTokenFound = true;
                                subsystemTokens.add(tidToken);
                            } else if (!tmpToken.equalsIgnoreCase(tpcSubsystemID) && !tmpToken.startsWith("TPCNameAlias=")) {
                                // Don't remove unknown Source Tokens
                                // --> except TPCID (old) and TPCNameAlias (new)
                                subsystemTokens.add(tmpToken);
                            }
                        }
                        // If no token was found for this farm --> add new token
                        if (!tidTokenFound) {
                            subsystemTokens.add(tidToken);
                        }
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Farm oid not found, the TID Source Token is not set");
                }
            } else {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Storage TID not found for storage : " + subsystemID);
            }

            // Set source tokens property (incl. TID token if available)
            subsystemRI.setProperty(new Property("SourceTokens", subsystemTokens.toArray(new String[0]), 20));

            subsystemRI.setProperty(new Property("Name", subsystemID));

            // An existing SystemId is never overwritten.
            if (subsystemRI.getProperty("SystemId") == null) {
                String tpcName = tpcSubsystems.getMachineName(subsystemID);
                subsystemRI.setProperty(new Property("SystemId", tpcName));
            }
            boolean needLunConversion = false;

            //Only HDS with a serial number longer than five characters needs LUN conversion
            if ((deviceType == SCDeviceType.HDS) && (tpcSerialNum.length() > 5)) {
                needLunConversion = true;
                subsystemRI.setProperty(new Property("NeedLunConversion", Boolean.TRUE, 15));
            }

            subsystemRI.setProperty(new Property("SoftwareVersion", tpcSubsystems.getSoftwareVersion(subsystemID)));
            Property displayNameProperty = subsystemRI.getProperty("DisplayName");

            //set the displayName only if it doesn't exist, or the existing displayname equals the subsystem ID or the generic Flex V7000 name
            if ((displayNameProperty == null) || ((displayNameProperty != null) && (displayNameProperty.getDisplayValue() != null) && (displayNameProperty.getDisplayValue().equalsIgnoreCase(subsystemID) || displayNameProperty.getDisplayValue().equalsIgnoreCase("IBM Flex System V7000")))) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "Storage DisplayName:" + tpcDisplayName);
                }

                if (tpcDisplayName != null) {
                    if (deviceType == SCDeviceType.FLASHSYSTEM_V840 && nodeName != null && tpcDisplayName.indexOf(nodeName) != -1) {
                        // Keeps the display name from the first occurrence of nodeName to its end.
                        // Example: display "abc-node1", nodeName "node1" and machine type "MT"
                        // give "FlashSystem V840-MT-node1".
                        String displayName = "FlashSystem V840-" + machineTypeInfo + "-" + tpcDisplayName.substring(tpcDisplayName.indexOf(nodeName));
                        subsystemRI.setProperty(new Property("DisplayName", displayName));
                    } else {
                        subsystemRI.setProperty(new Property("DisplayName", tpcDisplayName));
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Get Null Storage DisplayName from TPC!");
                }
            }

            subsystemRI.setProperty(new Property("CommunicationState", Integer.valueOf(2), 10));

            // Flex V7000 gets a localized description
            if (deviceType == SCDeviceType.FLEX_V7000) {
                // Uses the server JVM's default locale, not a per-user one.
                subsystemRI.setProperty(new Property("Description", StorageCommonStringFetcher.getString("V7000_DESC", Locale.getDefault())));
            }

            // Add the device box to the storage collection
            storageCollection.addResourceInstance("StorageSubsystem", subsystemRI);

            // Add a federated Farm if one was provided.
            if (discoveredFarm != null) {
                // The relationship runs from the farm to the subsystem, and the farm itself is
                // added to the collection too.
                RelationshipInstance ssFederates = new RelationshipInstance(null, "federates");
                ssFederates.setExistence(true);
                ssFederates.setSourceReference(discoveredFarm);
                ssFederates.setTargetReference(subsystemRI);
                storageCollection.addRelationshipInstance(ssFederates.getRelationshipType(), ssFederates);
                storageCollection.addResourceInstance("Farm", discoveredFarm);
            }
            // Built from the TPC values, not the SSH-refreshed ones, and used only in the log line
            // below.
            String subsystemPK = tpcSubsystems.getManufacturer(subsystemID) + "+" + tpcSubsystems.getMachineType(subsystemID) + "+" + tpcSubsystems.getModel(subsystemID) + "+" + tpcSubsystems.getSerialNumber(subsystemID);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, CLASSNAME + " - mapping StorageSubsystem Manufacturer+MachineType+Model+SerialNumber  --> " + subsystemPK + " with " + subsystemTid);
            }

            String[] ipAddrs = tpcSubsystems.getIPAddresses(subsystemID);

            // Existing IP endpoints are removed from the cache at once, not through
            // storageCollection. The loop below then recreates one for every address.
            ResourceInstance[] ippes = resourceCachingService.getRelatedResources(subsystemRI.getResourceReference(), "hosts", "IPProtocolEndpoint");
            if (ippes != null && ippes.length > 0) {
                for (ResourceInstance ippe : ippes) {
                    resourceCachingService.removeResource(ippe.getResourceReference());
                }
            }
            String primaryHostName = "";
            for (String ipAddress : ipAddrs) {
                String formattedIP = IpAddrUtil.getManageableIPAddress(ipAddress.trim());

                if (formattedIP == null) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "[TPC Inventory]" + " Warning, ip address is standardized and null value returned. " + "This could be due to the IP contains loopback or linked-local IPs. Original IP:" + ipAddress);
                } else {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "Storage subsystem contains ipAddress:" + formattedIP);
                    }
                }
                if (!primaryHostName.isEmpty()) {
                    primaryHostName += ",";
                }
                primaryHostName += formattedIP;

                ResourceInstance ipInstance = null;

                ipInstance = new ResourceInstance("", null, "IPProtocolEndpoint");
                ipInstance.setProperty(new Property("Name", formattedIP, 1));
                ipInstance.setProperty(new Property("Management", Boolean.TRUE, 15));

                // IPv6 is recognized by a colon in the raw address, not in the formatted one.
                if (ipAddress.contains(":")) {
                    ipInstance.setProperty(new Property("IPv6Address", formattedIP, 1));
                } else {
                    ipInstance.setProperty(new Property("IPv4Address", formattedIP, 1));
                }

                ipInstance.setExistence(true);

                storageCollection.addResourceInstance("IPProtocolEndpoint", ipInstance);

                RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
                hostsRel.setExistence(true);
                hostsRel.setSourceReference(subsystemRI);
                hostsRel.setTargetReference(ipInstance);
                storageCollection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "add ippe : " + ipInstance);
                }

            }

            subsystemRI.setProperty(new Property("PrimaryHostName", primaryHostName));

            //create relationships between subSystemRI and mgmt ips of storage platform if it's Flex V7000
            if (deviceType == SCDeviceType.FLEX_V7000) {
                ResourceInstance[] storagePlatformMEPs = getStoragePlatformFromMGMTIP(ipAddrs);
                if (storagePlatformMEPs != null && storagePlatformMEPs.length > 0) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Start to create relationships of storage platform and storage subsystem");
                    }
                    for (ResourceInstance spmep : storagePlatformMEPs) {
                        //create relationship to subsystem
                        RelationshipInstance containsRel = new RelationshipInstance(null, "contains");
                        containsRel.setSourceReference(subsystemRI);
                        containsRel.setTargetReference(spmep);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Add relationship " + containsRel);
                        }
                        storageCollection.addRelationshipInstance(containsRel.getRelationshipType(), containsRel);
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "finish to create relationships of storage platform and storage subsystem");
                    }
                }
            }

            if (deviceGroup == SCDeviceGroup.SVC) {
                if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                    String SVCSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC storage box 2145 found, subsystemID: " + SVCSubsystem_ID);
                    }
                    //query the TPC DB2 for back backend volume id and RAID level
                    try {
                        // A failure in any of these queries is only logged. Inventory continues,
                        // and the later lookups see whatever the maps already hold.
                        query_SVC_BEV_RAID(SVCSubsystem_ID);
                        query_SVC_POOLS(SVCSubsystem_ID);
                        getSVC_Storage_Pools(SVCSubsystem_ID);
                    } catch (SQLException SE) {
                        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving back end RAID level attribute.");
                    }
                    String[] SVC_Pools = getSVC_Storage_Pools(SVCSubsystem_ID);
                    if (SVC_Pools != null && SVC_Pools.length != 0) {
                        for (int i = 0; i < SVC_Pools.length; i++) {
                            try {
                                query_SVC_Storage_Extent_ID(SVC_Pools[i]);
                            } catch (SQLException SE) {
                                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving storage extents.");
                            }
                            getSVC_Pool_Extents(SVC_Pools[i]);
                        }
                    }
                } else {
                    //easy storage
                    String TBSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Easy Storage found, subsystemID: " + TBSubsystem_ID);
                    }
                    //query the TPC DB2 for back backend volume id and RAID level
                    try {
                        query_SVC_BEV_RAID(TBSubsystem_ID);
                        query_SVC_POOLS(TBSubsystem_ID);
                    } catch (SQLException SE) {
                        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving back end RAID level attribute.");
                    }
                    String[] TB_Pools = getSVC_Storage_Pools(TBSubsystem_ID);
                    if (TB_Pools != null && TB_Pools.length > 0) {
                        for (String pool_ID : TB_Pools) {
                            //query for the storage extents for the easy storage box
                            try {
                                query_TB_Stroage_Extent_ID(pool_ID);
                            } catch (SQLException SE) {
                                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving storage extents.");
                            }
                        }
                    }
                }

                // add 'performs' relationships
                ResourceInstance systemRoleRI = null;
                // An existing Storage Virtualizer role is reused when found. Otherwise a new one
                // is added to this collection, and "performs" is added in both cases.
                ResourceFilter systemRoleFilter = new ResourceFilter("SystemsRole");
                systemRoleFilter.setFilterString("Name='Storage Virtualizer'");

                ResourceListCriteria criteria = new ResourceListCriteria();
                criteria.addResourceFilter(systemRoleFilter);
                try {
                    ResourceInstance ris[] = resourceCachingService.getResources(criteria);
                    // Only the first matching role is used.
                    if (ris.length != 0) {
                        systemRoleRI = ris[0];
                    }
                } catch (ResourceCachingException rce) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Retriveing SystemRoleRI thrown exception: " + rce.getMessage());
                }

                if (systemRoleRI == null) {
                    try {
                        systemRoleRI = new ResourceInstance("", null, "SystemRole");
                        systemRoleRI.setProperty(new Property("Name", "Storage Virtualizer"));
                        systemRoleRI.setProperty(new Property("DisplayName", "Storage Virtualizer"));
                        storageCollection.addResourceInstance("SystemRole", systemRoleRI);
                    } catch (Exception myEx) {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception thrown in SystemRole." + myEx.getMessage());
                    }
                }

                try {
                    RelationshipInstance subsystemToSystemRoleRelationship = new RelationshipInstance(null, "performs");
                    subsystemToSystemRoleRelationship.setExistence(true);
                    subsystemToSystemRoleRelationship.setSourceReference(subsystemRI);
                    subsystemToSystemRoleRelationship.setTargetReference(systemRoleRI);
                    storageCollection.addRelationshipInstance(subsystemToSystemRoleRelationship.getRelationshipType(), subsystemToSystemRoleRelationship);
                } catch (Exception myEx) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception thrown in performs." + myEx.getMessage());
                }
            }

            //All storage device need to add to a discovered storage group
            AddStorageToGroup(deviceGroup, subsystemRI, storageCollection);

            TpcPool pools = new TpcPool(diskProxy, subsystemID);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of pools: " + pools.getPoolIds().size());
            }

            // poolList is read before cleanupResources runs. The pool loop at 708 reuses it to
            // match existing pools by Name.
            List<ResourceInstance> poolList = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "hosts", "StoragePool");

            cleanupResources(pools.getPoolIds(), poolList, "Name", new String[] { "contains", "allocatedFrom" });

            // Disk drives currently related to the subsystem
            List<ResourceInstance> diskDriveRIs = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "contains", "DiskDrive");
            Set<String> diskDriveIds = new HashSet<String>();

            String tpcSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
            String query = null;
            String prefix = "";
            boolean bindSubsystemId = false;
            if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                // MessageFormat replaces the {0} placeholder with the subsystem ID and gives
                // special meaning to single quotes in the pattern.
                query = MessageFormat.format(TPC_DB_SVC_DISKDRIVE_QUERY, tpcSubsystem_ID);
            } else if (deviceGroup == SCDeviceGroup.SVC && deviceType != SCDeviceType.SAN_VOLUME_CONTROLLER) {
                query = MessageFormat.format(TPC_DB_TB_DISKDRIVE_QUERY, tpcSubsystem_ID);
                prefix = "mdisk";
            } else {
                // create query for Disk drives  TPC_DB_DISKDRIVE_QUERY
                query = TPC_DB_DISKDRIVE_QUERY;
                bindSubsystemId = true;
            }

            // Disk drives of this subsystem
            ArrayList<ResourceInstance> diskDrives = new ArrayList<ResourceInstance>();
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, "createDiskDrives: found SVC box with ID: " + tpcSubsystem_ID);
            }

            //Query DB to build DiskDrive instances
            try {
                ResultSet rs = null;
                PreparedStatement stmt = null;
                // When connection is null, no statement or result set exists. The warning at 533
                // is logged and no drives are built, but the cleanup at 611 still runs with the
                // empty diskDriveIds.
                if (connection != null) {
                    stmt = connection.prepareStatement(query);
                    // Only the generic query has a "?" placeholder. The SVC and TB queries already
                    // have the subsystem ID substituted by MessageFormat, so nothing is bound for
                    // them.
                    if (bindSubsystemId) {
                        stmt.setString(1, tpcSubsystem_ID);
                    }
                }
                if (stmt != null) {
                    rs = stmt.executeQuery();
                }
                if (rs != null) {
                    while (rs.next()) {
                        // For the non-2145 SVC group, prefix is "mdisk", so a DEVICE_ID of "12"
                        // becomes "mdisk12". For every other device the prefix is empty.
                        String id = prefix + rs.getString("DEVICE_ID");
                        ResourceInstance instance = new ResourceInstance(id, null, "DiskDrive");
                        String name = id;
                        String display_name = name;
                        if (deviceType == SCDeviceType.XIV) {
                            display_name = rs.getString("DISPLAY_NAME");
                        }
                        String backendVolumeExtentID = null;

                        // diskDriveIds holds every drive found in this query. It is the keep-list
                        // for the cleanup at 611, which runs after the physical drives are
                        // collected.
                        diskDriveIds.add(id);

                        if (deviceGroup == SCDeviceGroup.SVC) {
                            // ELEMENT_NAME and STORAGE_EXTENT_ID are read only for the SVC group,
                            // so only the SVC/TB query results need those columns.
                            String element_name = rs.getString("ELEMENT_NAME");
                            if (element_name != null) {
                                display_name = element_name;
                            }
                            // This key has to be built exactly like diskDrive_ID at 568. Both
                            // concatenate the subsystem ID and the drive Name with no separator.
                            // Example: "7" + "3" gives "73".
                            String SVC_subsystem_mdisk_ID = tpcSubsystem_ID + id; //subsystem_id+mdisk_id
                            backendVolumeExtentID = rs.getString("STORAGE_EXTENT_ID");
                            //look up the back end volume name by its storage extent ID
                            if (backendVolumeExtentID != null && backendVolumeExtentID.length() != 0) {
                                // BackEndVolumeID is read here, so the queries at 357-359 have to
                                // run before this loop. SVC_Pool_RAID is read in the same way in
                                // the pool loop at 749.
                                String volumeName = (String) BackEndVolumeID.get(backendVolumeExtentID);
                                if (volumeName != null && volumeName.length() != 0) {
                                    SVC_mDisk_BackEndVolume.put(SVC_subsystem_mdisk_ID, volumeName);
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC_mDisk_BackEndVolume: volumeName: " + volumeName);
                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC_mDisk_BackEndVolume: mdisk_Id: " + SVC_subsystem_mdisk_ID);
                                    }
                                }
                            }
                        } else {
                            //Non-SVC devices
                            Integer disk_ID = rs.getInt("DISK_ID");
                            setSourceTokenProperty(disk_ID, instance);
                        }

                        instance.setExistence(true);
                        instance.setProperty(new Property("DeviceID", id, 1));
                        instance.setProperty(new Property("Name", name, 1));
                        instance.setProperty(new Property("DisplayName", display_name, 1));
                        // getLong also returns 0 for a NULL SPACE.
                        instance.setProperty(new Property("Capacity", Long.valueOf(rs.getLong("SPACE")), 12));
                        diskDrives.add(instance);
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to query DiskDrives from TPC DB2 data base.");
                }
            } catch (SQLException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "SQL Exception while querying DiskDrives.", e);
            } catch (ResourceCollectionException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "ResourceCaching DB error while creating DiskDrives.", e);
            }

            for (int i = 0; i < diskDrives.size(); i++) {
                ResourceInstance diskDrive = diskDrives.get(i);
                ResourceInstance diskDriveRI = null;

                try {
                    // Matches the queried drive by Name against the drives already related to the
                    // subsystem through "contains". A failed search is treated like no match.
                    diskDriveRI = ResourceDBUtils.getResourceByProperty(diskDrive.getProperty("Name").getValue(), diskDriveRIs, "Name");
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "The DCM search for the storage subsystem RI threw an exception.  We will continue and create a new storage subsystem RI. Exception = " + e.getLocalizedMessage());
                }

                // Add DD, if it's not in DCM.
                if (diskDriveRI == null) {
                    diskDriveRI = diskDrive;
                    storageCollection.addResourceInstance(diskDriveRI.getResourceType(), diskDriveRI);
                } else {
                    // If DD in DCM, update the DCM instance with the properties of the local instance.
                    diskDriveRI.setProperties(diskDrive.getProperties());
                    storageCollection.addResourceInstance(diskDriveRI.getResourceType(), diskDriveRI);
                    // Replace local instance with DB instance
                    diskDrives.set(i, diskDriveRI);
                }
                // Add DD relationship to subsystem.
                addRelationship(storageCollection, subsystemRI, "contains", diskDriveRI);
                //end of adding DiskDrive

                //add the StorageVolume-DiskDrive relationship for SVC
                if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                    // The Name here equals the id used at 506, because name = id at 492, so the
                    // lookup key matches the one stored there.
                    String diskDrive_ID = tpcSubsystem_ID + diskDriveRI.getProperty("Name").getValue();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "diskDrive_ID: " + diskDrive_ID);
                    }
                    String backendVolumeName = (String) SVC_mDisk_BackEndVolume.get(diskDrive_ID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship basedOn backendVolumeName: " + backendVolumeName);
                    }
                    // find StorageVolume by backend volume name
                    if (backendVolumeName != null) {
                        ResourceInstance myBackEndVolume = findBackendVolumeInstance(backendVolumeName, diskDriveRI);
                        if (myBackEndVolume != null) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship basedOn, the backend Volume has been found.");
                            }
                            RelationshipInstance diskBaseOnVolRel = new RelationshipInstance(null, "basedOn");
                            diskBaseOnVolRel.setExistence(true);
                            diskBaseOnVolRel.setSourceReference(diskDriveRI);
                            diskBaseOnVolRel.setTargetReference(myBackEndVolume);
                            storageCollection.addRelationshipInstance(diskBaseOnVolRel.getRelationshipType(), diskBaseOnVolRel);
                        }
                    }
                }
            }

            if (deviceGroup == SCDeviceGroup.SVC && deviceType != SCDeviceType.SAN_VOLUME_CONTROLLER) {
                List<ResourceInstance> pDiskDrives = collectPhysicalDiskDriver(subsystemID, storageCollection, subsystemRI, SSHRSAP, diskProxy, diskDriveIds);
                // This check runs after collectPhysicalDiskDriver, so the drives are collected
                // whether or not an SSH access point exists.
                if ((null == SSHRSAP) || (null == SSHRSAP.getProperty("accessInfo"))) {
                    String NO_SSH_MESSAGE = "Information on your physical disk will not be collected as no flash-copy session is available.";
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "SSHRSAP == NULL, show msg to user:" + NO_SSH_MESSAGE);
                    }
                    this.updateDiscoveryStatusWithMessage(0, 5, NO_SSH_MESSAGE);
                }
                if (pDiskDrives != null) {
                    for (ResourceInstance pDiskRI : pDiskDrives) {
                        storageCollection.addResourceInstance(pDiskRI.getResourceType(), pDiskRI);
                        addRelationship(storageCollection, subsystemRI, "contains", pDiskRI);
                    }
                }
            }

            // Clean up if DD is not in our new list.
            cleanupResources(diskDriveIds, diskDriveRIs, "Name", null);

            //link the storage subsytem with RSAP
            if (tpcrsap != null && !ResourceDBUtils.dcmRelationshipExists(resourceCachingService, subsystemRI, tpcrsap, "accessedVia")) {

                RelationshipInstance RSAPrel = new RelationshipInstance(null, "accessedVia");
                RSAPrel.setExistence(true);
                RSAPrel.setSourceReference(subsystemRI);
                RSAPrel.setTargetReference(tpcrsap);
                RSAPrel.setProperty(new Property("Primary", Boolean.valueOf(true)));
                storageCollection.addRelationshipInstance(RSAPrel.getRelationshipType(), RSAPrel);
            }

            // FC ports of the subsystem
            TPCPort tpcport = new TPCPort(diskProxy, subsystemID);

            List<ResourceInstance> fcportList = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "contains", "FCPort");
            // fcportList is read before the cleanup and reused at 641 to find existing ports by
            // PermanentAddress.
            cleanupResources(tpcport.getPortIds(), fcportList, "PermanentAddress", null);

            for (String port : tpcport.getPortIds()) {
                ResourceInstance fcport = null;
                boolean relationshipExists_fcport = false;

                if ((port != null) && ("0000000000000000".equalsIgnoreCase(port))) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "the port is 0000000000000000, ignoring process the port!");
                    continue;
                }

                // look for existing fcport with the Permanent address.
                try {
                    fcport = ResourceDBUtils.getResourceByProperty(port, fcportList, "PermanentAddress");
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "The DCM search for the FCPORT RI threw an exception.  " + "We will continue and create a new FCPORT RI. " + "Exception = " + e.getLocalizedMessage());
                }

                if (fcport == null) {
                    fcport = new ResourceInstance(port, null, "FCPort");
                } else {
                    // A port found in fcportList was reached through the subsystem's "contains"
                    // relationship, so no new one is added at 684.
                    relationshipExists_fcport = true;
                }

                fcport.setExistence(true);
                try {
                    String portName = port.toUpperCase();
                    fcport.setProperty(new Property("Name", portName));
                    fcport.setProperty(new Property("DeviceID", portName));
                    fcport.setProperty(new Property("DisplayName", tpcport.getDisplayName(port)));
                    fcport.setProperty(new Property("ChangedDate", tpcport.getUpdateTimeStamp(port), 3));
                    fcport.setProperty(new Property("PermanentAddress", portName));
                    fcport.setProperty(new Property("ObjectType", "FCPort"));
                    fcport.setProperty(new Property("Speed", tpcport.getPortSpeed(port)));
                    if (tpcport.getNetworkAddresses(port) != null) {
                        fcport.setProperty(new Property("NetworkAddresses", new String[] { tpcport.getNetworkAddresses(port) }));
                    }

                    // PortNumber defaults to 1 when TPC gives none. A non-numeric value or one
                    // above 32767 makes parseShort throw.
                    if (tpcport.getPortNumber(port) == null) {
                        fcport.setProperty(new Property("PortNumber", Short.valueOf((short) 1), 6));
                    } else {
                        Short s = Short.parseShort(tpcport.getPortNumber(port));
                        fcport.setProperty(new Property("PortNumber", Short.valueOf(s.shortValue()), 6));
                    }

                    // Set the source tokens from the TPC port TID
                    Integer portTid = tpcport.getPort_VIEW_ID(port);
                    setSourceTokenProperty(portTid, fcport);

                } catch (Exception e) {
                    logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                }

                storageCollection.addResourceInstance("FCPort", fcport);

                // Add relationship between port and storage.
                if (!relationshipExists_fcport) {
                    RelationshipInstance ssContainsFCRel = new RelationshipInstance(null, "contains");
                    ssContainsFCRel.setExistence(true);
                    ssContainsFCRel.setSourceReference(subsystemRI);
                    ssContainsFCRel.setTargetReference(fcport);

                    storageCollection.addRelationshipInstance(ssContainsFCRel.getRelationshipType(), ssContainsFCRel);
                }
            }

            //integrate the subsystem, disk drive and port information
            this.IntegrateStorageData(storageCollection, attributes);

            // Begin building Pool references.  Pool-Disk stuff will be handled now.
            List<ResourceCollection> poolVolList = new ArrayList<ResourceCollection>();
            ResourceCollection poolvolRC = new ResourceCollection();

            // Subsequent broadcasts need to include subsystem info;
            // so set subsystem as the prototype for poolvolRC.
            poolvolRC.addResourceInstance("StorageSubsystem", subsystemRI);

            // Counts the resources and relationships added to poolvolRC, excluding the
            // StorageSubsystem prototype. A value of 0 means the current batch holds only the
            // prototype.
            int poolvolCounter = 0;
            //build the pools with their disk drives and volumes
            for (String pool : pools.getPoolIds()) {
                ResourceInstance riPool = ResourceDBUtils.getResourceByProperty(pool, poolList, "Name");
                boolean isPoolExist = (riPool != null);
                if (!isPoolExist) {
                    riPool = new ResourceInstance(pool, null, "StoragePool");
                } else {
                    riPool.setExistence(true);
                }

                riPool.setProperty(new Property("Name", pool));
                String poolDisplayName = pools.getDisplayName(pool);
                // For thin provision disk pool, add ' (Thin Provisioned)' in display name.
                if ((deviceType == SCDeviceType.HDS) && pools.isThinProvision(pool)) {

                    poolDisplayName += " (Thin Provisioned)";
                }
                riPool.setProperty(new Property("DisplayName", poolDisplayName));
                riPool.setProperty(new Property("PoolType", Integer.valueOf(1), 10));
                riPool.setProperty(new Property("ResourceType", Short.valueOf((short) 18), 6));
                riPool.setProperty(new Property("OperatingState", Integer.valueOf(2), 7));
                riPool.setProperty(new Property("Primordial", Boolean.valueOf(pools.getPrimordial(pool)), 15));
                // Pool sizes arrive in 512-byte blocks. Example: 2,097,152 blocks * 512 =
                // 1,073,741,824 bytes.
                Long capacityBlocks = new Long(pools.getCapacity(pool).longValue());
                Long poolCapacity = 512 * capacityBlocks;
                riPool.setProperty(new Property("Capacity", poolCapacity, 8));
                capacityBlocks = pools.getAvailableCapacity(pool);
                poolCapacity = 512 * capacityBlocks;
                // RemainingManagedSpace is stored as a decimal string, not as a number.
                riPool.setProperty(new Property("RemainingManagedSpace", poolCapacity.toString()));
                riPool.setProperty(new Property("LargestSlice", pools.getLargestSlice(pool), 8));

                //find raid level for the pool
                String raidStr = pools.getRaidLevel(pool);
                int level = -1;
                String raidLevel = null;

                //SVC pools and pools without a RAID string: use the RAID level queried for the pool
                if (raidStr == null || raidStr.length() == 0 || deviceGroup == SCDeviceGroup.SVC) {
                    Integer tpcPoolID = pools.getPoolID(pool);

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "The SVC Pool ID: ", tpcPoolID);
                    }
                    String MDGID = tpcPoolID.toString();
                    String MGD_RAID_level = (String) SVC_Pool_RAID.get(MDGID);
                    //Unknown and Mixed levels are kept as text
                    if (MGD_RAID_level == null || MGD_RAID_level.equals("Unknown") || MGD_RAID_level.equals("Mixed")) {
                        if (MGD_RAID_level != null) {
                            raidLevel = MGD_RAID_level;
                        }
                    } else {
                        try {
                            // Parse the level
                            level = Integer.parseInt(MGD_RAID_level);
                        } catch (NumberFormatException e) {
                            //Wrong String format
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Error getting raid level in SVC, MGD_RAID_level is " + MGD_RAID_level, e);
                        }
                    }
                } else {
                    //strip the "raid" prefix of the RAID string
                    raidStr = raidStr.substring("raid".length());

                    try {
                        // Parse the level
                        level = Integer.parseInt(raidStr.trim());
                    } catch (NumberFormatException e) {
                        //Wrong String format
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Error getting raid level in SVC, MGD_RAID_level is " + raidStr, e);
                    }
                }

                try {
                    if (level != -1) {
                        // The numeric level is stored as a string, e.g. 5 becomes "5".
                        riPool.setProperty(new Property("RaidLevel", level + "", 1));
                    } else if (raidLevel != null) {
                        riPool.setProperty(new Property("RaidLevel", raidLevel, 1));
                    } else {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "failed to retrieve pool's raid level");
                    }

                    // Set the source tokens from the TPC pool TID
                    Integer poolTid = pools.getPool_VIEW_ID(pool);
                    setSourceTokenProperty(poolTid, riPool);

                } catch (ResourceCollectionException e) {
                    logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error setting property of raid level for pool due to RCS Exception.", e);
                }
                poolvolRC.addResourceInstance("StoragePool", riPool);
                poolvolCounter++;

                boolean poolIncluded = true;
                // The hosts relationship is added only for pools not found in poolList. Existing
                // pools are assumed to be related already.
                if (!isPoolExist) {
                    RelationshipInstance ssHostsPoolRel = new RelationshipInstance(null, "hosts");
                    ssHostsPoolRel.setSourceReference(subsystemRI);
                    ssHostsPoolRel.setTargetReference(riPool);
                    poolvolRC.addRelationshipInstance(ssHostsPoolRel.getRelationshipType(), ssHostsPoolRel);
                    poolvolCounter++;
                }

                //find the backenddev for this pool
                String poolQueryParam;
                // SVC pools are matched on the pool ID and the others on the instance ID. Either
                // value is bound as a string to the single placeholder.
                if (deviceGroup == SCDeviceGroup.SVC) {
                    Integer poolID = pools.getPoolID(pool);
                    String myPoolID = poolID.toString();
                    query = TPC_DB_SVC_POOL_DD_QUERY;
                    poolQueryParam = myPoolID;
                } else {
                    // create the query to read the Disk Drive info for the pool
                    query = TPC_DB_POOL_DD_QUERY;
                    poolQueryParam = String.valueOf(pools.getInstanceID(pool));
                }

                //Query DB to build DiskDrive instances
                try {
                    ResultSet rs = null;
                    PreparedStatement stmt = null;
                    if (connection != null) {
                        stmt = connection.prepareStatement(query);
                        stmt.setString(1, poolQueryParam);
                    }
                    if (stmt != null) {
                        rs = stmt.executeQuery();
                    }
                    if (rs == null) {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to query Pool DiskDrives from TPC DB2 data base.");
                    } else {
                        while (rs.next()) {
                            String driveID = rs.getString("DEVICE_ID");
                            // here we find the disk drive and create a new relationship for pool.
                            for (ResourceInstance diskDrive : diskDrives) {
                                // Only drives built in this run are linked. The first drive with a
                                // matching DeviceID gets the relationship and the search stops.
                                if (driveID.equals(diskDrive.getProperty("DeviceID").getValue())) {
                                    RelationshipInstance PoolContainsDiskRel = new RelationshipInstance(null, "contains");
                                    PoolContainsDiskRel.setExistence(true);
                                    PoolContainsDiskRel.setSourceReference(riPool);
                                    PoolContainsDiskRel.setTargetReference(diskDrive);
                                    poolvolRC.addRelationshipInstance(PoolContainsDiskRel.getRelationshipType(), PoolContainsDiskRel);
                                    poolvolCounter++;
                                    break;
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "SQL Error while creating DiskDrives for Pool: " + pool);
                }

                //List of all volumes related to this pool prior to inventory.
                List<ResourceInstance> volumesFromPool = ResourceDBUtils.getRelatedRIs(resourceCachingService, riPool, "allocatedFrom", "StorageVolume");
                TpcVolume volumes = null;
                // Only HDS sets the last TpcVolume flag.
                if (deviceType == SCDeviceType.HDS) {
                    volumes = new TpcVolume(diskProxy, pool, needLunConversion, true);
                } else {
                    volumes = new TpcVolume(diskProxy, pool, needLunConversion, false);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of volumes: " + volumes.getVolumeIds().size());
                }

                // volumesFromPool is read before this call and reused below to find existing
                // volumes by Name.
                cleanupResources(volumes.getVolumeIds(), volumesFromPool, "Name", null);

                for (String volume : volumes.getVolumeIds()) {
                    if (!poolIncluded) {
                        poolvolRC.addResourceInstance("StoragePool", riPool);
                        poolvolCounter++;
                    }
                    // Begin building volume references
                    ResourceInstance riVolume = ResourceDBUtils.getResourceByProperty(volume, volumesFromPool, "Name");
                    boolean isVolExist = (riVolume != null);
                    if (!isVolExist) {
                        riVolume = new ResourceInstance(volume, null, "StorageVolume");
                    } else {
                        riVolume.setExistence(true);
                    }

                    riVolume.setProperty(new Property("Name", volume));
                    riVolume.setProperty(new Property("DisplayName", volumes.getElementName(volume)));
                    riVolume.setProperty(new Property("DeviceID", volumes.getDeviceID(volume)));
                    // XIV takes the volume number as serial number, the other boxes the serial number;
                    // if that is empty, the machine name is used.
                    String isdSerialNumber = "";
                    if (deviceType == SCDeviceType.XIV) {
                        isdSerialNumber = volumes.getVolumeNumber(volume);
                    } else {
                        isdSerialNumber = volumes.getSerialNumber(volume);
                    }
                    if (isdSerialNumber == null || isdSerialNumber.isEmpty()) {
                        // When there is no serial number (or XIV volume number), the machine name
                        // is used instead.
                        isdSerialNumber = volumes.getMachineName(volume);
                    }
                    riVolume.setProperty(new Property("SerialNumber", isdSerialNumber));
                    if (deviceGroup != SCDeviceGroup.SVC) {
                        riVolume.setProperty(new Property("BlockSize", volumes.getBlockSize(volume)));
                        riVolume.setProperty(new Property("DataRedundancy", volumes.getDataRedundancy(volume)));
                        riVolume.setProperty(new Property("DeltaReservation", volumes.getDeltaReservation(volume)));
                        riVolume.setProperty(new Property("PackageRedundancy", volumes.getPackageRedundancy(volume)));
                        riVolume.setProperty(new Property("NumberOfBlocks", volumes.getNumberOfBlocks(volume)));
                        riVolume.setProperty(new Property("ConsumableBlocks", volumes.getConsumableBlocks(volume)));
                    }
                    // Set the source tokens from the TPC volume TID
                    Integer volumeTid = volumes.getVolume_VIEW_ID(volume);
                    setSourceTokenProperty(volumeTid, riVolume);

                    // Capacity in bytes = block size * consumable blocks. Example: 512 * 2,097,152
                    // = 1 GiB. It is set for every device group, including SVC.
                    Long blockSize = volumes.getBlockSize(volume);
                    Long conBlocks = volumes.getConsumableBlocks(volume);
                    Long volCapacity = blockSize * conBlocks;
                    riVolume.setProperty(new Property("Capacity", volCapacity));

                    //real unit size of volume, by enter the usedSpace, which is can be got through TPC info
                    if (deviceType != SCDeviceType.XIV) {
                        // Used space arrives in 512-byte units. It is skipped for XIV.
                        Long usedSapce = volumes.getUsedSpace(volume) * 512;
                        riVolume.setProperty(new Property("RealSize", usedSapce));
                    }

                    poolvolRC.addResourceInstance("StorageVolume", riVolume);
                    poolvolCounter++;

                    // allocatedFrom and contains are added only for new volumes, each counted in
                    // the +2 below.
                    if (!isVolExist) {
                        RelationshipInstance volAllocateFromPoolRel = new RelationshipInstance(null, "allocatedFrom");
                        volAllocateFromPoolRel.setSourceReference(riVolume);
                        volAllocateFromPoolRel.setTargetReference(riPool);
                        poolvolRC.addRelationshipInstance(volAllocateFromPoolRel.getRelationshipType(), volAllocateFromPoolRel);

                        // add storage box to volume relationship
                        RelationshipInstance ssContainsVolRel = new RelationshipInstance(null, "contains");
                        ssContainsVolRel.setSourceReference(subsystemRI);
                        ssContainsVolRel.setTargetReference(riVolume);
                        poolvolRC.addRelationshipInstance(ssContainsVolRel.getRelationshipType(), ssContainsVolRel);
                        poolvolCounter += 2;
                    }
                    // If there are 5000 resources, then start a new collection.
                    if (poolvolCounter >= 5000) {
                        poolvolCounter = 0;
                        poolVolList.add(poolvolRC);
                        poolvolRC = new ResourceCollection();
                        poolIncluded = false;

                        poolvolRC.addResourceInstance("StorageSubsystem", subsystemRI);
                    }
                    // Save the volumes for building the later relationship with FC ports.
                    allSubsystemVolumes.add(riVolume);
                } // end of volume loop
            } // end of pool loop
            // Process the remaining resources
            if (poolvolCounter > 0) {
                poolVolList.add(poolvolRC);
            }

            for (ResourceCollection pvcol : poolVolList) {
                this.IntegrateStorageData(pvcol, attributes);
            }

            //Create the relationship in bulk between storage volume and FCPort
            //by passing in the allSubsystemVolumes List and diskProxy.
            createStorageVolumeToFCPortRelationship(allSubsystemVolumes, diskProxy, attributes);

        } catch (ResourceCollectionException e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception adding property attributes", e);
            return false;
        } catch (ResourceCachingException e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception adding property attributes", e);
            return false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
        return true;
    }

}
