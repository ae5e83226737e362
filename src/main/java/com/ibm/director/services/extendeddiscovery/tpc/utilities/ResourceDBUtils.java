/*
 * Static helpers over a resource caching service. They build filter criteria for related or
 * property-matched resources, check whether a relationship exists, remove resources, read
 * connection details from remote service access points, and map serial numbers to OIDs and back.
 * Some methods take the service as a parameter, while others fetch it from the default Activator
 * and so need that Activator to be available. The serial and OID lookups first run a substring
 * query through getResourceByPropertySubValue, then pick an exact, case-insensitive match with
 * getResourceByProperty. Failure handling differs by method: some log and return null or false,
 * others log and rethrow.
 */
package com.ibm.director.services.extendeddiscovery.tpc.utilities;

import com.ibm.director.services.extendeddiscovery.tpc.Activator;
import com.ibm.director.services.storage.common.devices.DeviceMappingService;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipFilterClause;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("""


Licensed Materials - Property of IBM\n\n\
(C) Copyright IBM Corp. 1999, 2013 All Rights Reserved.\n\n\
US Government Users Restricted Rights - Use, duplication or\n\
disclosure restricted by GSA ADP Schedule Contract with\n\
IBM Corp.\n\n\n\
""")

public class ResourceDBUtils {
    /**
     * The Class Name.
     */
    private static String CLASSNAME = ResourceDBUtils.class.getName();
    /**
     * The logger
     */
    private static Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

    
    
    /**
     * Method to return all RIs of the given target type that are related
     * to the given source RI by the given relationship type
     *
     * @param rcs
     * @param sourceRI
     * @param targetType
     * @param relationshipType
     * @return
     */
    public static ArrayList<ResourceInstance> getRelatedTargetRIs(ResourceCachingService rcs, ResourceInstance sourceRI, String targetType, String relationshipType) throws Exception {
        // Tracing is guarded, so the argument array and the toString calls are built only when
        // FINER is enabled. sourceRI must be non-null: it is dereferenced here when tracing and
        // again when the source filter is built.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, "getRelatedTargetRIs", new Object[]{sourceRI.toString(), targetType, relationshipType});
        }

        ArrayList<ResourceInstance> result = new ArrayList<ResourceInstance>();

        // The criteria select resources of targetType on the target side of a relationshipType
        // relationship whose source filter is built from sourceRI's id and type. For example, a
        // port as the source, "controlledBy" as the relationship and "PortController" as the
        // target type yields the controllers in that relationship with the port.
        ResourceListCriteria crit = new ResourceListCriteria(targetType);
        RelationshipFilterClause relClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter relFilter = new RelationshipFilter(relationshipType);
        relFilter.setSourceResourceFilter(new ResourceFilter(sourceRI.getResourceId(), sourceRI.getResourceType()));
        relClause.addRelationshipFilter(relFilter);
        ResourceFilter filter = new ResourceFilter(targetType);
        filter.addRelationshipFilterClause(relClause);
        crit.addResourceFilter(filter);
        // A caching failure arrives here as the plain Exception built by getResourceInstances and
        // propagates to the caller unchanged.
        ResourceInstance[] ris = getResourceInstances(rcs, crit);
        // A null array from the service leaves the list empty, so this method returns an empty
        // list rather than null.
        if (ris != null) {
            for (int i = 0; i < ris.length; i++) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, "getRelatedTargetRIs", "adding " + ris[i].toString());
                }
                result.add(ris[i]);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, "getRelatedTargetRIs", result);
        }

        return result;
    }

    /**
     * Runs the query. A ResourceCachingException is logged at SEVERE and rethrown as a plain
     * Exception whose message is the class name, the method name and the original message joined
     * with no separators; the original exception is not attached as its cause.
     */
    private static ResourceInstance[] getResourceInstances(ResourceCachingService rcs, ResourceListCriteria crit) throws Exception {
        try {
            return rcs.getResources(crit);
        } catch (ResourceCachingException rce) {
            logger.logp(Level.SEVERE, CLASSNAME, "getResourceInstances", "Internal Error", rce);
            throw new Exception(CLASSNAME + "getResourceInstances" + rce.getMessage());
        }
    }
    
    /**
     * Method to verify if a relationship of the given type
     * already exists between the source and target RIs
     *
     * @param rcs
     * @param sourceRI
     * @param targetRI
     * @param relationshipType
     * @return
     */
    public static boolean dcmRelationshipExists(ResourceCachingService rcs, ResourceInstance sourceRI, ResourceInstance targetRI, String relationshipType) {

        String methodName = "dcmRelationshipExists";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName, new Object[]{rcs, sourceRI, targetRI, relationshipType});
        }

        // Querying by targetRI's own type limits the related set to resources that could be
        // targetRI; those are then compared by id.
        String targetType = targetRI.getResourceType();
        List<ResourceInstance> relatedRIs = new ArrayList<ResourceInstance>();

        // Any failure in the lookup, including the wrapped caching error, is reported as false, so
        // callers cannot tell "no relationship" apart from "query failed".
        try {
            relatedRIs = ResourceDBUtils.getRelatedTargetRIs(rcs, sourceRI, targetType, relationshipType);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASSNAME, methodName, " - resource Caching error in " + methodName + " function.");
            
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, false);
            }
            
            return false;
        }

        if (relatedRIs != null && relatedRIs.size() > 0) {
            Iterator<ResourceInstance> itRIs = relatedRIs.iterator();
            while (itRIs.hasNext()) {
                ResourceInstance ri = itRIs.next();
                // Ids are compared ignoring case, so "ABC" and "abc" count as the same resource;
                // the first match returns true at once.
                if (ri.getResourceId().equalsIgnoreCase(targetRI.getResourceId())) {
                    
                    if (logger.isLoggable(Level.FINER)) {
                        logger.exiting(CLASSNAME, methodName, true);
                    }
                    
                    return true;
                }
            }
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, methodName, false);
        }

        return false;
    }
    
    /**
     * Method to get the RIs related to the source RI through the given
     * relationship, or null if there are none.
     *
     * @param rcs
     * @param sourceRI
     * @param relationship
     * @param returnType
     * @return
     */
    public static List<ResourceInstance> getRelatedRIs(ResourceCachingService rcs, ResourceInstance sourceRI, String relationship, String returnType) {
        String methodName = "getRelatedRIs";

        List<ResourceInstance> relatedRIs = null;

        try {
            // Uses the service's own related-resource lookup by reference, relationship name and
            // result type instead of building criteria.
            ResourceInstance[] returnRIs = rcs.getRelatedResources(sourceRI.getResourceReference(), relationship, returnType);

            // A null or empty array leaves relatedRIs null, so callers get null both when nothing
            // is related and when the query fails. Copying into an ArrayList makes the returned
            // list modifiable.
            if (returnRIs != null && returnRIs.length > 0) {
                relatedRIs = new ArrayList<ResourceInstance>(Arrays.asList(returnRIs));
            }
        } catch (ResourceCachingException e) {
            logger.logp(Level.WARNING, CLASSNAME, "getRelatedRIs", "ResourceDBUtils - resource Caching error in " + methodName + " function.");
            return null;
        }

        return relatedRIs;

    }

    /**
     * Method to return the first RI in the list whose given property
     * matches the value, ignoring case
     *
     * @param tpcObject
     * @param resourceList
     * @param propertyType
     * @return
     */
    public static ResourceInstance getResourceByProperty(String tpcObject, List<ResourceInstance> resourceList, String propertyType) {
        ResourceInstance returnRI = null;
        // A null list, an empty list, and a list with no matching element all give null.
        if (resourceList != null && resourceList.size() > 0) {
            for (ResourceInstance iterRI : resourceList) {
                // Elements that lack the property are skipped. A null tpcObject never matches,
                // because equalsIgnoreCase(null) is false.
                Property iterRIProp = iterRI.getProperty(propertyType);
                if (iterRIProp != null) {
                    String iterRIPropValue = iterRIProp.getValue();
                    // Case is ignored, so property value "ab12" matches tpcObject "AB12". The loop
                    // stops at the first match, so list order decides among duplicates.
                    if (iterRIPropValue.equalsIgnoreCase(tpcObject)) {
                        returnRI = iterRI;
                        break;
                    }
                }
            }
        }

        return returnRI;
    }

    /**
     * Method to return all RIs of the same type
     *
     * @param rcs
     * @param resourceType
     * @return
     */
    public static List<ResourceInstance> getAllResourcesOfType(ResourceCachingService rcs, String resourceType) {
        String methodName = "getAllResourcesOfType";

        List<ResourceInstance> allResources = null;

        try {
            ResourceInstance[] allRIs = rcs.getResources(resourceType);

            // Arrays.asList wraps the array in a fixed-size list: elements can be set, but add or
            // remove throws UnsupportedOperationException. Null is returned both when there are no
            // resources and when the caching call fails.
            if (allRIs != null && allRIs.length > 0) {
                allResources = Arrays.asList(allRIs);
            }
        } catch (ResourceCachingException e) {
            logger.logp(Level.WARNING, CLASSNAME, "getAllResourcesOfType", "ResourceDBUtils - resource Caching error in " + methodName + " function.");
            return null;
        }

        return allResources;
    }
    
    
    /**
     * Removes all given resources in one service call, after collecting their references. A null
     * or empty list does nothing. A caching failure is logged at WARNING and not rethrown, so the
     * caller gets no signal that it failed.
     */
    public static void removeResources(ResourceCachingService rcs, List<ResourceInstance> resources) {
        String methodName = "removeResources(ResourceCachingService rcs, List<ResourceInstance> resources)";
        if (resources != null && resources.size() > 0) {
            // The reference array is sized from the list and filled by index, so every list
            // element must be non-null.
            ResourceReference[] resourceRefs = new ResourceReference[resources.size()];
            for (int i = 0; i < resources.size(); i++) {
                ResourceInstance resource = resources.get(i);
                resourceRefs[i] = resource.getResourceReference();
            }

            try {
                rcs.removeResources(resourceRefs);
            } catch (ResourceCachingException e) {
                logger.logp(Level.WARNING, CLASSNAME, methodName, "Error removing resources");
            }


        }
    }
    
    /**
     * Single-resource form: null input is ignored, and a removal failure is only logged, as in the
     * list form.
     */
    public static void removeResources(ResourceCachingService rcs, ResourceInstance resource) {
        String methodName = "removeResources(ResourceCachingService rcs, ResourceInstance resource)";

        if (resource != null) {
            try {
                rcs.removeResource(resource.getResourceReference());
            } catch (ResourceCachingException e) {
                logger.logp(Level.WARNING, CLASSNAME, methodName, "Error removing resource");
            }
        }
    }
    

    /**
     * Grab all VIOS client attached FCPorts in a HashMap
     *
     * @return
     * @throws Exception
     */
    public static HashMap<String, ResourceInstance> getAllAttachedClientFCPorts() throws Exception {
        // Get all attached client FCPorts
        String methodName = "getAllAttachedClientFCPorts";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, "getAllAttachedClientFCPorts");
        }

        // The service comes from the default Activator rather than from a parameter.
        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();

        // The filters are built innermost first, and each level constrains the next. This level
        // matches PortController resources on the target side of a controlledBy relationship whose
        // source is an FCPort.
        ResourceFilter viosFCPortFilter = new ResourceFilter("FCPort");
        ResourceFilter viosPortControllerFilter = new ResourceFilter("PortController");
        RelationshipFilterClause viosPortControllerRelClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter viosPortControllerRelFilter = new RelationshipFilter("controlledBy");
        viosPortControllerRelFilter.setSourceResourceFilter(viosFCPortFilter);
        viosPortControllerRelClause.setRelationshipFilters(new RelationshipFilter[]{viosPortControllerRelFilter});
        viosPortControllerFilter.setRelationshipFilterClauses(new RelationshipFilterClause[]{viosPortControllerRelClause});

        // This level matches SPIPort resources that are the source of controlledBy with one of
        // those controllers as the target.
        ResourceFilter viosSPIPortFilter = new ResourceFilter("SPIPort");
        RelationshipFilterClause viosSPIPortRelClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter viosSPIPortRelFilter = new RelationshipFilter("controlledBy");
        viosSPIPortRelFilter.setTargetResourceFilter(viosPortControllerFilter);
        viosSPIPortRelClause.setRelationshipFilters(new RelationshipFilter[]{viosSPIPortRelFilter});
        viosSPIPortFilter.setRelationshipFilterClauses(new RelationshipFilterClause[]{viosSPIPortRelClause});

        // This level matches SCSIProtocolEndpoint resources on the target side of accessedVia from
        // such an SPIPort.
        ResourceFilter viosScsiPEFilter = new ResourceFilter("SCSIProtocolEndpoint");
        RelationshipFilterClause viosScsiPERelClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter viosScsiPERelFilter = new RelationshipFilter("accessedVia");
        viosScsiPERelFilter.setSourceResourceFilter(viosSPIPortFilter);
        viosScsiPERelClause.setRelationshipFilters(new RelationshipFilter[]{viosScsiPERelFilter});
        viosScsiPEFilter.setRelationshipFilterClauses(new RelationshipFilterClause[]{viosScsiPERelClause});

        // This level matches client SCSIProtocolEndpoint resources that are connectedTo one of the
        // endpoints above.
        ResourceFilter clientScsiPEFilter = new ResourceFilter("SCSIProtocolEndpoint");
        RelationshipFilterClause clientScsiPERelClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter clientScsiPERelFilter = new RelationshipFilter("connectedTo");
        clientScsiPERelFilter.setTargetResourceFilter(viosScsiPEFilter);
        clientScsiPERelClause.setRelationshipFilters(new RelationshipFilter[]{clientScsiPERelFilter});
        clientScsiPEFilter.setRelationshipFilterClauses(new RelationshipFilterClause[]{clientScsiPERelClause});

        // The outermost level matches FCPort resources that are the source of accessedVia with a
        // client endpoint as the target; these ports are what the method returns.
        ResourceFilter clientFCPortFilter = new ResourceFilter("FCPort");
        RelationshipFilterClause clientFCPortRelClause = new RelationshipFilterClause(RelationshipFilterClause.UNION);
        RelationshipFilter clientFCPortRelFilter = new RelationshipFilter("accessedVia");
        clientFCPortRelFilter.setTargetResourceFilter(clientScsiPEFilter);
        clientFCPortRelClause.setRelationshipFilters(new RelationshipFilter[]{clientFCPortRelFilter});
        clientFCPortFilter.setRelationshipFilterClauses(new RelationshipFilterClause[]{clientFCPortRelClause});

        // Only the outermost filter is set on the criteria; the nested filters apply through it,
        // so the result holds FCPort resources only.
        ResourceListCriteria crit = new ResourceListCriteria();
        crit.setResourceFilters(new ResourceFilter[]{clientFCPortFilter});

        ResourceInstance[] fcpRIArray = null;

        HashMap<String, ResourceInstance> result = new HashMap<String, ResourceInstance>();

        try {
            fcpRIArray = rcs.getResources(crit);
            for (ResourceInstance fcpRI : fcpRIArray) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, methodName, "Putting FCPort: " + fcpRI.getResourceReference());
                }
                // Ports are keyed by resource id, so if the same id appears twice the last
                // instance seen is kept.
                result.put(fcpRI.getResourceId(), fcpRI);
            }
        } catch (ResourceCachingException rce) {
            // The caching error is logged with its localized message and rethrown unchanged; other
            // exceptions propagate without being logged here.
            logger.logp(Level.WARNING, CLASSNAME, methodName, rce.getLocalizedMessage(), rce);
            throw rce;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, methodName, result);
        }

        return result;
    }
    
    /**
     * Method to return all RSAPS for connecting to a TPC database
     * @return
     * @throws Exception
     */
    public static ResourceInstance[] getTPCDBRSAPs() throws ResourceCachingException, Exception {
        String methodName = "getTPCDBRSAPs";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName);
        }

        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();

        
        // Selects RemoteServiceAccessPoint resources whose AccessClass property contains the
        // quoted class-name string; the second constructor argument is passed as null.
        ResourceFilter resultsFilter = new ResourceFilter("RemoteServiceAccessPoint",
                                                          null,
                                                          "AccessClass contains 'com.ibm.director.services.endpoint.tpc.tpcdbsap'");
        ResourceListCriteria crit = new ResourceListCriteria();
        crit.setResourceFilters(new ResourceFilter[]{resultsFilter});


        try {
            ResourceInstance[] resultsRIArray = rcs.getResources(crit);
            // The result count is logged at WARNING on every successful call, so it shows even
            // when tracing is off.
            logger.logp(Level.WARNING, CLASSNAME, methodName, "resultsRIArray size: " + resultsRIArray.length);

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, resultsRIArray);
            }

            return resultsRIArray;

        } catch (ResourceCachingException rce) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Resource Caching Exception happened trying to get TPC rsaps.  Reason: ", rce);
            throw rce;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Exception happened trying to get TPC rsaps.  Reason: ", e);
            throw e;
        }
    }
    
    public static String getRSAPUsername(ResourceInstance rsap) throws Exception {
        String METHOD_NAME = "getRSAPUsername";

        String username = null;

        try {
            // The user name is resolved by DeviceMappingService, keyed by the display value of the
            // access point's accessInfo property.
            DeviceMappingService mappingService = DeviceMappingService.getInstance();

            // If getProperty returns null, the dereference throws. That exception, like any from
            // the mapping service, is logged at SEVERE and rethrown.
            String accessInfo = rsap.getProperty("accessInfo").getDisplayValue();
            username = mappingService.getUsername(accessInfo);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD_NAME, "Unable to get the Rsap username.  Reason: ", e);
            throw e;
        }

        return username;
    }

    public static String getRSAPPassword(ResourceInstance rsap) throws Exception {
        String METHOD_NAME = "getRSAPPassword";

        String password = null;

        try {
            DeviceMappingService mappingService = DeviceMappingService.getInstance();

            String accessInfo = rsap.getProperty("accessInfo").getDisplayValue();
            // The mapping service returns the password as a char array. A null or zero-length
            // array leaves the result null, so an empty password reads as null; any other array is
            // copied into a new String.
            if (mappingService.getPassword(accessInfo) != null && mappingService.getPassword(accessInfo).length != 0) {
                password = new String(mappingService.getPassword(accessInfo));
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD_NAME, "Unable to get the Rsap password.  Reason: ", e);
            throw e;
        }
        return password;
    }
    
    public static String getRSAPPort(ResourceInstance rsap) throws Exception {
        String METHOD_NAME = "getRSAPPort";

        String port = null;

        try {
            // Returns the raw value of the Port property as a String, without parsing it as a
            // number. A missing property takes the logged-and-rethrown path.
            port = rsap.getProperty("Port").getValue();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD_NAME, "Unable to get the Rsap port.  Reason: ", e);
            throw e;
        }

        return port;
    }
    
    public static String getRSAPURL(ResourceInstance rsap) throws Exception {
        String METHOD_NAME = "getRSAPURL";

        String url = null;


        try {
            // The URL is the raw value of the AccessInfo property, read with getValue; a missing
            // property is logged and rethrown.
            url = rsap.getProperty("AccessInfo").getValue();
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD_NAME, "Unable to get the RSAP url.  Reason: ", e);
            throw e;
        }

        return url;
    }
    
    /**
     * Function used to retrieve the Director ResourceInstances based on a property value that contains
     * the sub value passed in.
     * @param subValue
     * @param resourceType
     * @param propertyType
     * @return
     */
    public static ResourceInstance[] getResourceByPropertySubValue(String subValue, String resourceType, String propertyType) {

        String methodName = "getResourceByPropertySubValue";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName);
        }

        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();

        String message = "subValue: " + subValue + "\n" +
                         "resourceType: " + resourceType + "\n" +
                         "propertyType: " + propertyType;

        // All three arguments are logged at INFO on every call.
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, CLASSNAME, methodName, message);
        }

        try {
            // The property name and sub value are spliced into a filter expression of the form
            // name contains 'value'. For subValue "12" and propertyType "SerialNumber", the
            // expression is SerialNumber contains '12', which matches any serial holding "12"
            // anywhere.
            ResourceFilter resultsFilter = new ResourceFilter(resourceType,
                                                              null,
                                                              propertyType + " contains '" + subValue + "'");

            ResourceListCriteria crit = new ResourceListCriteria();
            crit.setResourceFilters(new ResourceFilter[]{resultsFilter});

            ResourceInstance[] resultsRIArray = rcs.getResources(crit);

            message = "resultsRIArray size: " + resultsRIArray.length;

            // The match count is also logged at INFO, before the FINER exit trace.
            if (logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, CLASSNAME, methodName, message);
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, resultsRIArray);
            }

            return resultsRIArray;
        } catch (ResourceCachingException e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, " Failed to return resources matching the subvalue passed in.  Exception: ", e);
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, null);
            }
            return null;
        }
    }
    
    /**
     * Function used to get the subsystem OID when passed the serial number of a subsystem
     *
     * @param sn
     * @return Long
     * @throws Exception
     */
    public static Long getSubsystemOIDBySN(String sn) throws Exception {
        String sourceMethod = "getSubsystemOIDBySN";

        try {
            ResourceInstance[] subsystems = getResourceByPropertySubValue(sn,
                                                                          "StorageSubsystem",
                                                                          "SerialNumber");

            // The lookup is a substring match, so serial number "12" also selects subsystems with
            // serial "9120" or "1234"; only the one whose serial number equals it is used.
            ResourceInstance subsystem = subsystems == null ? null : getResourceByProperty(sn, Arrays.asList(subsystems), "SerialNumber");
            // Null here means either the query failed or no subsystem's serial number equals sn.
            // Both raise the same exception, which the catch below logs a second time before
            // rethrowing.
            if (subsystem == null) {
                logger.logp(Level.SEVERE, CLASSNAME, sourceMethod, "No subsystems available in Director DB with serial number " + sn);
                throw new Exception("No subsystems available in Director DB with serial number " + sn);
            }

            // The OID property value must parse as a decimal long. A missing property or
            // non-numeric text throws, and it is logged and rethrown like the not-found case.
            return Long.parseLong(subsystem.getProperty("OID").getValue());
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, sourceMethod, "Unable to obtain subsystem OID with serial number " + sn + " due to exception:", e);
            throw e;
        }
    }
    
    
    /**
     * Returns the OID of a Farm related to the access point through accessedVia, using the service
     * from the default Activator.
     */
    public static Long getFarmOIDByRSAP(ResourceInstance rsap) throws Exception {
        String methodName = "getFarmOIDByRSAP";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName, rsap);
        }
        
        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();

        try {
            List<ResourceInstance> farm = ResourceDBUtils.getRelatedRIs(rcs, 
                                                                        rsap, 
                                                                        "accessedVia", 
                                                                        "Farm");

            // getRelatedRIs returns null both when no farm is related and when the query fails, so
            // both cases surface as this exception, which the catch below logs again.
            if (farm == null || farm.size() <= 0) {
                String message = "No farms available in Director DB that are accessed via this rsap " + rsap.getResourceName();
                logger.logp(Level.SEVERE, CLASSNAME, methodName, message);
                throw new Exception(message);
            }

            // When several farms are related, only the first one returned by the service is used.
            Long farmOID = Long.parseLong(farm.get(0).getProperty("OID").getValue());

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, farmOID);
            }

            return farmOID;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Unable to obtain farm OID with rsap due to exception:", e);
            throw e;
        }
    }
    
    /**
     * Maps a switch serial number to its OID, in the same steps getSubsystemOIDBySN uses for
     * storage subsystems.
     */
    public static Long getSwitchOIDBySN(String sn) throws Exception {
        String methodName = "getSwitchOIDBySN";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName);
        }

        try {
            ResourceInstance[] switches = getResourceByPropertySubValue(sn,
                                                                        "Switch",
                                                                        "SerialNumber");

            // Several switches may share the serial substring; only the one whose serial number
            // equals it is used.
            ResourceInstance match = switches == null ? null : getResourceByProperty(sn, Arrays.asList(switches), "SerialNumber");
            if (match == null) {
                logger.logp(Level.SEVERE, CLASSNAME, methodName, "No switches available in Director DB with serial number " + sn);
                throw new Exception("No switches available in Director DB with serial number " + sn);
            }

            // The OID must parse as a decimal long; a parse failure is logged and rethrown by the
            // catch below.
            Long switchOID = Long.parseLong(match.getProperty("OID").getValue());

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, switchOID);
            }
            
            return switchOID;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Unable to obtain switches OID with serial number " + sn + " due to exception:", e);
            throw e;
        }
    }
    
    /**
     * Reverse mapping: finds the switch whose OID equals oid, ignoring case, and returns its
     * SerialNumber value as stored.
     */
    public static String getSwitchSNByOID(String oid) throws Exception {
        String methodName = "getSwitchSNByOID";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName);
        }

        try {
            ResourceInstance[] switches = getResourceByPropertySubValue(oid,
                                                                        "Switch",
                                                                        "OID");

            // OID matching is a substring test too: "12" also selects switches whose OID is "112"
            // or "1203", so only the one whose OID equals it is used.
            ResourceInstance match = switches == null ? null : getResourceByProperty(oid, Arrays.asList(switches), "OID");
            // Null means either the query failed or no OID matched exactly; the exception raised
            // here is logged again by the catch below.
            if (match == null) {
                logger.logp(Level.SEVERE, CLASSNAME, methodName, "No switches available in Director DB with OID " + oid);
                throw new Exception("No switches available in Director DB with OID " + oid);
            }

            // A switch without a SerialNumber property makes this dereference throw, which also
            // ends in the log-and-rethrow path.
            String switchSN = match.getProperty("SerialNumber").getValue();

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, switchSN);
            }
            
            return switchSN;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Unable to obtain switches serial number with OID " + oid + " due to exception:", e);
            throw e;
        }
    }
    
    /**
     * The same reverse mapping as getSwitchSNByOID, applied to StorageSubsystem resources.
     */
    public static String getStorageSNByOID(String oid) throws Exception {
        String methodName = "getStorageSNByOID";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, methodName);
        }

        try {
            ResourceInstance[] subsystems = getResourceByPropertySubValue(oid,
                                                                        "StorageSubsystem",
                                                                        "OID");

            // As with switches, "12" also selects subsystems whose OID is "112" or "1203", so
            // only the one whose OID equals it is used.
            ResourceInstance subsystem = subsystems == null ? null : getResourceByProperty(oid, Arrays.asList(subsystems), "OID");
            if (subsystem == null) {
                logger.logp(Level.SEVERE, CLASSNAME, methodName, "No storage subsystems available in Director DB with OID " + oid);
                throw new Exception("No storage subsystems available in Director DB with OID " + oid);
            }

            // The serial number is returned as the raw property value, with no trimming or
            // parsing.
            String subsystemSN = subsystem.getProperty("SerialNumber").getValue();

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, methodName, subsystemSN);
            }
            
            return subsystemSN;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASSNAME, methodName, "Unable to obtain storage subsystem serial number with OID " + oid + " due to exception:", e);
            throw e;
        }
    }
    
    
    
}
