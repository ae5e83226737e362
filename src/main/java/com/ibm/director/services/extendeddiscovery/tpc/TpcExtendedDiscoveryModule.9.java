package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.tpc.common.TpcInit;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableelement.IManageableElementService;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Examplesoft\n\n(C) Copyright Examplesoft 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {
    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc"); //$NON-NLS-1$
    private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();
    /**
     * This is the RSAP of the TPC server being processed. Relationships to it are the ones
     * dropped, and its AccessInfo decides whether a StorageSubsystem is reached only through this
     * server.
     */
    private ResourceInstance tpcrsap = null;
    private String groupName = null;
    private Set<String> StorageInGroup = new HashSet<String>();
    private Set<String> FabricInGroup = new HashSet<String>();
    /**
     * This map is keyed by SVC subsystem ID, and an unknown ID yields null.
     */
    private HashMap<String, String[]> SVC_StoragePools = new HashMap<String, String[]> ();
    /**
     * This map is keyed by SVC pool ID, and an unknown ID yields null.
     */
    private HashMap<String, String[]> SVC_Pool_ExtentIDs = new HashMap<String, String[]> ();
    private Connection connection = null;

    /**
     * This method cleans up Resources that are being maintained by the Resources RSAP.  It looks at all of the resources provided and compares
     * their names with those found via TPC.  If a resource with the same name is found it is ignored.  If no matches are found the resource
     * is removed from the database since it is no longer managed by TPC.  In order to facilitate the removal of related Resources a list
     * of relations is passed in that leads to those resources.  Any resource that is connected using the accessedVia property is
     * currently associated to a TPC RSAP and needs to be updated accordingly.
     * If a stale resource is being removed and is a StorageSubsystem all of the ManageableElements associated with it need to be removed
     * so that they dont try to be used in the future.
     * If a stale resource is being removed that is a Switch all of the ports and SCSI Protocol Endpoints attached to it need to be removed
     * since they will have no other ties to a TPC RSAP.
     *
     * @param tpcResources Set of resources found in TPC for a given type - this information is used to compare to what is in the Resource DB
     * @param rcRIs List of Resources found in the Resource Database with the RSAP of interest
     * @param prop This is the particular property for the resource of interest that identifies it
     * @param rels Array of relationships that lead to related resources to remove (when applicable)
     * @param resourceCollection The resource collection to be populated
     * @param farm The farm RI
     */
    private void cleanupResourcesRSAPAwareness(Set <String> tpcResources, List <ResourceInstance> rcRIs, String prop, String [] rels, final ResourceCollection resourceCollection, final ResourceInstance farm) {
        final String METHOD = "cleanupResourcesRSAPAwareness"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }

        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();
        IManageableElementService manageableElementService = Activator.getDefault().getElementService();

        if(logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness called: ");
        }
        if (rcRIs != null) {
            for (ResourceInstance resource : rcRIs) {
                Property nameProp = resource.getProperty(prop);
                // A resource without the identifying property is never treated as stale and is
                // never removed.
                if (nameProp != null) {
                    String  nameVal = nameProp.getValue();
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness prop --> name value: " + nameVal);
                    }
                    boolean found = false;
                    for (String tpcResource : tpcResources) {
                        if(logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness tpcResource: " + tpcResource);
                        }
                        // Names are compared ignoring case. If tpcResources is empty, every
                        // resource that carries the property is treated as stale.
                        if (tpcResource.equalsIgnoreCase(nameVal)) {
                            found = true;
                            break;
                        }
                    }

                    // none found so we have a stale resource
                    if (!found) {
                        List <ResourceInstance> rsaps = ResourceDBUtils.getRelatedRIs(rcs, resource, "accessedVia", "RemoteServiceAccessPoint");
                        // A stale resource with no accessedVia RSAP is left untouched, neither
                        // unlinked nor removed.
                        if (rsaps != null && rsaps.size() > 0) {
                            // if the StorageSubsystem is related to multiple RSAPs, parse them to see whether only the TPC RSAP relationship should be removed
                            boolean removeJustRSAPrelationship = false;
                            // For any type other than StorageSubsystem, only the number of RSAPs
                            // matters. The size is at least one here, so any value other than one
                            // means another RSAP still reaches the resource.
                            if (!resource.getResourceType().equalsIgnoreCase("StorageSubsystem")) {
                                if (rsaps.size() != 1) {
                                    removeJustRSAPrelationship = true;
                                }
                            } else {
                                // A StorageSubsystem keeps its record when any of its RSAPs is
                                // SMI-S, or when any is a TPC RSAP whose AccessInfo differs from
                                // this module's tpcrsap. Once the flag is set, later RSAPs in the
                                // loop never clear it. RSAPs of any other access class do not
                                // affect the decision.
                                for (ResourceInstance rsap : rsaps) {
                                    String accessType = null;
                                    String accessClass = null;
                                    String accessInfo = null;
                                    Property pAccessType = rsap.getProperty("AccessType");
                                    Property pAccessClass = rsap.getProperty("AccessClass");
                                    Property pAccessInfo = rsap.getProperty("AccessInfo");

                                    if (pAccessType != null) accessType = pAccessType.getValue();
                                    if (pAccessClass != null) accessClass = pAccessClass.getValue();
                                    if (pAccessInfo != null) accessInfo = pAccessInfo.getValue();

                                    if ("SMIS".equals(accessType)) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.logp(Level.FINE,
                                                        CLASSNAME,
                                                        METHOD,
                                                        "SMI-S RSAP found, will remove only TPC RSAP relationship.");
                                        }
                                        removeJustRSAPrelationship = true;
                                    } else if ("com.ibm.director.services.endpoint.tpc.tpcsap".equals(accessClass)) {
                                        // tpcrsap and its AccessInfo property are read here, so
                                        // both must be set before a StorageSubsystem reaches this
                                        // point. An RSAP with no AccessInfo counts as a different
                                        // TPC server.
                                        if (accessInfo != null && accessInfo.equals(tpcrsap.getProperty("AccessInfo").getValue())) {
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE,
                                                        CLASSNAME,
                                                        METHOD,
                                                        "Single TPC RSAP found, will remove resource.");
                                            }
                                        } else{
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE,
                                                            CLASSNAME,
                                                            METHOD,
                                                            "Multiple TPC RSAP found, will remove RSAP relationship.");
                                            }
                                            removeJustRSAPrelationship = true;
                                        }
                                    }
                                }
                            }

                            if (removeJustRSAPrelationship) {
                                // the resource is related to another RSAP as well, so only the TPC RSAP and farm relationships are removed
                                RelationshipInstance relationship = new RelationshipInstance(null, "accessedVia");
                                relationship.setSourceReference(resource);
                                relationship.setTargetReference(tpcrsap);
                                relationship.setExistence(false);
                                resourceCollection.addRelationshipInstance("accessedVia", relationship);

                                RelationshipInstance relationship2 = new RelationshipInstance(null, "federates");
                                relationship2.setSourceReference(farm);
                                relationship2.setTargetReference(resource);
                                relationship2.setExistence(false);
                                resourceCollection.addRelationshipInstance("federates", relationship2);
                            } else {
                                // clean up related devices to the resource as needed if it is only tied to a TPC RSAP
                                if (rels != null) {
                                    // Related resources are looked up through this resource, so
                                    // they are removed before the resource itself is removed at
                                    // the end of this branch.
                                    for (String rel : rels) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking " + rel + " for related resource instances.");
                                        }
                                        List <ResourceInstance> storageRelatedRIs = ResourceDBUtils.getRelatedRIs(rcs, resource, rel, "");
                                        ResourceDBUtils.removeResources(rcs, storageRelatedRIs);
                                    }
                                }

                                // a Storage Subsystem will have an entry in the ManageableElement table so we must remove the related Manageable Elements with the GUID
                                if (resource.getResourceType().equals("StorageSubsystem")) {
                                    Property resourceGUIDProperty = resource.getProperty("GUID");
                                    if (resourceGUIDProperty != null) {
                                        List <IManageableElement> manageableElements;
                                        manageableElements = manageableElementService.getByGUID(resourceGUIDProperty.getValue());
                                        for (IManageableElement manageableElement : manageableElements) {
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness removing manageable element " + manageableElement.getGUID());
                                            }
                                            manageableElement.delete();
                                        }
                                    }
                                }

                                // a Switch has Switch Ports, SCSI Protocol Endpoints, and FC Ports that may need to be cleaned up
                                if (resource.getResourceType().equals("Switch")) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing a stale Switch from the database.");
                                    }
                                    List <ResourceInstance> switchPorts = ResourceDBUtils.getRelatedRIs(rcs, resource, "hosts", "SwitchPort");
                                    // A null lookup result is treated as the switch hosting no
                                    // ports, and the switch itself is still removed below.
                                    if (switchPorts == null) {
                                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "No SwitchPorts are hosted by this Switch.");
                                    } else {
                                        if (logger.isLoggable(Level.FINER)) {
                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "Found SwitchPorts hosted by this Switch.");
                                        }

                                        for (ResourceInstance switchPort : switchPorts) {
                                            List <ResourceInstance> scsiProtocolEndpoints = ResourceDBUtils.getRelatedRIs(rcs, switchPort, "connectedTo", "SCSIProtocolEndpoint");

                                            if (scsiProtocolEndpoints == null) {
                                                if (logger.isLoggable(Level.FINER)) {
                                                    logger.logp(Level.FINER, CLASSNAME, METHOD, "No SCSIProtocolEndpoints found connected to this SwitchPort.");
                                                }
                                            } else {
                                                if (logger.isLoggable(Level.FINER)) {
                                                    logger.logp(Level.FINER, CLASSNAME, METHOD, "Found SCSIProtocolEndpoints connected to this SwitchPort.");
                                                }

                                                for (ResourceInstance scsiProtocolEndpoint : scsiProtocolEndpoints) {
                                                    List <ResourceInstance> fcPorts = ResourceDBUtils.getRelatedRIs(rcs, scsiProtocolEndpoint, "accessedVia", "FCPort");
                                                    if (fcPorts == null) {
                                                        if (logger.isLoggable(Level.FINER)) {
                                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "No FCPorts found accessed via this SCSIProtocolEndpoint.");
                                                        }
                                                    } else {
                                                        if (logger.isLoggable(Level.FINER)) {
                                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "Found FCPorts accessed via this SCSIProtocolEndpoint.");
                                                        }

                                                        for (ResourceInstance fcPort : fcPorts) {
                                                            // An FC port is removed only when the contains
                                                            // lookup returns null. A port that still takes part
                                                            // in a contains relationship is kept even though its
                                                            // endpoint goes.
                                                            List <ResourceInstance> containedFCPort = ResourceDBUtils.getRelatedRIs(rcs, fcPort, "contains", null);
                                                            if (containedFCPort == null) {
                                                                if (logger.isLoggable(Level.FINE)) {
                                                                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing an FCPort.");
                                                                }
                                                                ResourceDBUtils.removeResources(rcs, fcPort);
                                                            }
                                                        }
                                                    }

                                                    if (logger.isLoggable(Level.FINE)) {
                                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing a SCSIProtocolEndpoint.");
                                                    }
                                                    // The endpoint is removed after its FC ports have
                                                    // been looked up through it, whether or not any port
                                                    // was removed.
                                                    ResourceDBUtils.removeResources(rcs, scsiProtocolEndpoint);
                                                }
                                            }
                                        }
                                    }
                                }

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing resource " + resource.getResourceName() + " since it is only referenced by TPC RSAP.");
                                }
                                // The resource itself goes last, after every dependent that is
                                // found through its relationships.
                                ResourceDBUtils.removeResources(rcs, resource);
                            }
                        }
                    }
                }
            }
        } else {
            // With no resource list nothing is removed, and only a warning is logged.
            if(logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "No Resources RSAP to clean up");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }

    }

    /**
     * Create jdbc url.
     * @param ipAddr The ip address of the database host.
     * @param dbPort The database port.
     * @param dbName The database name.
     * @return The jdbc url.
     */
    private static String createJdbcUrl(String ipAddr, final String dbPort, final String dbName) {
        String jdbcUrl = "";
        if (isIpV6Address(ipAddr)) {
            ipAddr = "[" + ipAddr + "]";
        }
        jdbcUrl = "jdbc:db2://" + ipAddr + ":" + dbPort + "/" + dbName;
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASSNAME, "createJdbcUrl", "createConnection in inventory jdbcUrl: " + jdbcUrl);
        }
        return jdbcUrl;
    }

    /**
     * Determine whether or not a given ip address string is a valid ipv6 address.
     * @param ipAddr The ip address string.
     * @return true if it is a valid ipv6 address. Otherwise, return false.
    */
    private static boolean isIpV6Address(final String ipAddr) {
        InetAddress inet = null;
        try {
            // A literal address is parsed without a lookup, but a host name is resolved. If
            // resolution fails, the address is treated as not IPv6 and is left without brackets.
            inet = InetAddress.getByName(ipAddr);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, "isIpV6Address", "Parse a unknown host ipaddress:" + ipAddr);
            }
            return false;
        }
        return (inet instanceof Inet6Address);
    }

    /**
     * Create connection.
     * @param ipData The ip address and port.
     * @param dbUid The database user ID.
     * @param dbPwd The database user password.
     * @param dbPort The database port to try first.
     */
    private void createConnection(String ipData, final String dbUid, final String dbPwd, final String dbPort) {
        final String METHOD = "createConnection(String ipData, String dbUid, String dbPwd)"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, new Object[] { ipData, dbPort });
        }
        // The database name is derived from the same ipData string, so every fallback port targets
        // the same database.
        final String dbName = com.ibm.director.services.etpc.datasource.common.ResourceDBUtils.getTpcDatabbaseName(ipData);
        String[] ipAddressAndPort = TpcInit.getIPAddressAndPort(ipData);
        String ipAddr = null;
        String jdbcUrl = null;
        // Only the address part of ipData is used, and only when it splits into exactly two parts.
        // The port parsed from ipData is ignored in favour of dbPort and the fixed fallbacks.
        if ((ipAddressAndPort != null) && (ipAddressAndPort.length == 2)) {
            ipAddr = ipAddressAndPort[0];
        }
        jdbcUrl = createJdbcUrl(ipAddr, dbPort, dbName);

        // create connection with the given port first, then fall back to ports 50000, 50001 and 50010
        try {
            // Any previous connection is closed first, so the instance holds at most one
            // connection at a time.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Caught Exception " + e.toString() + " for connection with port " + dbPort + " not created", e);
        }

        // The fallback ports are tried in order only while no connection exists, and the first
        // success stops the sequence. If every attempt fails, connection stays null and the query
        // methods cannot be used.
        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, "50000", dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50000", e);
            }
        }

        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, "50001", dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50001", e);
            }
        }

        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, "50010", dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50010", e);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * query out storage subsystems belong to a storage resource group.
     * @throws SQLException
     */
    private void queryStorageSubsystems() throws SQLException {
        String METHOD = "queryStorageSubsystems"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }
        // The set is cleared before the query, so it holds only the subsystems of the latest group
        // queried. A failed query leaves it empty.
        StorageInGroup.clear();
        String query = "SELECT S.NAME, S.NAME_FORMAT FROM TPCREPORT.TPC_GROUP G, TPCREPORT.TPC_GROUP2ENTITY GE, TPC.T_RES_STORAGE_SUBSYSTEM S WHERE " +
            "G.GROUP_TYPE='StorageResourceGroup' AND G.GROUP_ID = GE.GROUP_ID AND " +
            "G.NAME=? AND GE.ENTITY_ID=S.SUBSYSTEM_ID";
        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;
        if (stmt != null) {
            // The group name is bound as a parameter rather than concatenated into the SQL. It
            // must be set through setGroupName before the query runs.
            stmt.setString(1, getGroupName());
            resultSet = stmt.executeQuery();
        }
        if (resultSet != null) {
            while (resultSet.next()) {
                String uniqueID;
                String name = resultSet.getString("NAME");
                // Backslashes are doubled before plus signs are escaped, so the backslash added in
                // front of each plus is not doubled again. For the name ab\c+d this gives
                // ab\\c\+d.
                name = name.replaceAll("\\\\", "\\\\\\\\"); // need to escape backslashes
                name = name.replaceAll("\\+", "\\\\+"); // need to escape + signs
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, CLASSNAME,
                                METHOD, "Escaped name = " + name);
                }
                
                // An unescaped plus joins the name to its NAME_FORMAT, so a plus inside the name
                // stays distinguishable from this separator. For the name ab\c+d the key is
                // ab\\c\+d+ followed by the format value.
                uniqueID = name + "+" + resultSet.getString("NAME_FORMAT");

                if (uniqueID != null && uniqueID.length() != 0) {
                    StorageInGroup.add(uniqueID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, uniqueID);
                    }
                }
            }
        }
        else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "No storage subsystem be queryed.");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Get the storage subsystems belong to a specificed storage resource group.
     * @return A set of storage subsystems belong to a specificed storage resource group.
     */
    public Set<String> getSubsystemsInSRG() {
        // This returns the live set rather than a copy, so a later queryStorageSubsystems call
        // clears and refills what callers already hold.
        return StorageInGroup;
    }

    /**
     * query out fabrics belong to a storage resource group.
     * @throws SQLException
     */
    private void queryFabrics() throws SQLException {
        String METHOD = "queryFabrics()"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }
        // The set is cleared before the query, so it reflects only the latest group. Rows with a
        // null or empty WWN are skipped.
        FabricInGroup.clear();
        String query = "SELECT F.FABRIC_WWN FROM TPCREPORT.TPC_GROUP G, TPCREPORT.TPC_GROUP2ENTITY GE, TPC.T_RES_FABRIC F WHERE " +
            "G.GROUP_TYPE='StorageResourceGroup' AND G.GROUP_ID = GE.GROUP_ID AND " +
            "G.NAME=? AND GE.ENTITY_ID=F.FABRIC_ID";

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;
        if (stmt != null) {
            stmt.setString(1, getGroupName());
            resultSet = stmt.executeQuery();
        }
        if (resultSet != null) {
            while (resultSet.next()) {
                String uniqueID = resultSet.getString("FABRIC_WWN");
                if (uniqueID != null && uniqueID.length() != 0) {
                    FabricInGroup.add(uniqueID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, uniqueID);
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Get the fabrics belong to a specificed storage resource group.
     * @return A set of fabrics belong to a specificed storage resource group.
     */
    public Set<String> getFabricsInSRG() {
        // This returns the live set, so a later queryFabrics call clears and refills what callers
        // already hold.
        return FabricInGroup;
    }

    /**
     * Get the name of the storage resource group.
     * @return the name of the storage resource group.
     */
    private String getGroupName() {
        return groupName;
    }

    /**
     * save the storage resource group name.
     * @param myGroupName The name of the storage resource group.
     */
    private void setGroupName(String myGroupName) {
        groupName = myGroupName;
    }

    /*
     * Get all pool IDs for a specifice SVC subsystem
     *
     * @param SVC_SubsystemID SVC Subsystem ID
     */
    private String[] getSVC_Storage_Pools(String SVC_SubsystemID) {
        String methodName = "getSVC_Storage_Pools"; //$NON-NLS-1$
        // Returns null when the subsystem ID has no entry, and may return an empty array.
        String [] myPools = SVC_StoragePools.get(SVC_SubsystemID);

        if (myPools != null && myPools.length != 0) {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASSNAME, "getSVC_Storage_Pools", "getSVC_Storage_Pools(): " + myPools);
            }
        }
        return(myPools);
    }

    /*
     * Get all extent IDs for a specifice SVC pool ID
     *
     * @param SVC_PoolID SVC Pool ID
     */
    private String[] getSVC_Pool_Extents(String SVC_PoolID) {
        String methodName = "getSVC_Pool_Extents"; //$NON-NLS-1$
        // Returns null when the pool ID has no entry, and may return an empty array.
        String [] myExtents = SVC_Pool_ExtentIDs.get(SVC_PoolID);

        if (myExtents != null && myExtents.length != 0) {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASSNAME, "getSVC_Pool_Extents", "getSVC_Pool_Extents(): " + myExtents);
            }
        }
        return(myExtents);
    }

}
