package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.RelationshipListStatus;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceListStatus;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleDefinition;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Example Vendor\n\n(C) Copyright Example Vendor 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {
	
	private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
	private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();
	private String discoveryID;
	private IExtendedDiscoveryStatusListener myListener;
	private ResourceCollectionCriteria criteria;
	private int inventoryProgress = 0;
	
	private static final String NEWLINE =
		System.getProperty("line.separator"); 
	private Queue<String> surface_err_messages = new LinkedList<>();
        
	private void persistResourceCollection(ExtendedDiscoveryModuleAttributes attributes, ResourceCollection collection)
	throws DiscoveryIntegratorException, ResourceCachingException {
		final String METHOD = "persistResourceCollection";
		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, METHOD,
				"Enter persistResourceCollection()");
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, METHOD);

		IDiscoveryIntegratorService idis = Activator.getDefault().getDiscoveryIntegratorService();
		ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();

		// The cache is updated only after integrateData returns; if integration throws, the cache
		// is left untouched.
		idis.integrateData(attributes, collection);
		if(logger.isLoggable(Level.INFO)) logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");

		resourceCachingService.updateResourceCollection(collection);

		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, METHOD,
				"Completed persistResourceCollection()");
		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, METHOD);
	}

	private void logListContents(String description, Collection<ResourceInstance> resourceList) {
		final String METHOD = "logListContents";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "logListContents");
		StringBuilder resourceListing = new StringBuilder();
		resourceListing.append(description);
		resourceListing.append(NEWLINE);
		// An empty list still logs the description, followed by this note.
		if (resourceList.size() == 0) {
			resourceListing.append("Resource list passed to logListContents is empty.");
		}
		for (ResourceInstance resource : resourceList) {
			resourceListing.append(NEWLINE);
			resourceListing.append("Resource Name: ");
			resourceListing.append(resource.getResourceName());
			resourceListing.append("\tResource Id: ");
			resourceListing.append(resource.getResourceId());
			resourceListing.append("\tResource toString: ");
			resourceListing.append(resource.toString());
			resourceListing.append(NEWLINE);
		}
		if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "logListContents", resourceListing.toString());
		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "logListContents");
	}

	private void cleanupFabric(ResourceCachingService resourceCachingService, ResourceInstance fabric, ResourceInstance rsapForFabric, ResourceCollection collectionForFabric) {
		final String METHOD = "cleanupFabric";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "cleanupFabric");

		List<ResourceInstance> rsapsForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric, 
				"accessedVia", "RemoteServiceAccessPoint");
		if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
				"TPC RSAP is set, checking fabric for an accessedVia relationship with it.");

		// Removal happens only when this RSAP is among the fabric's accessedVia targets; otherwise
		// nothing is added to the collection.
		if (rsapsForFabric.contains(rsapForFabric)) {

			if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
					"Removing Fabric->accessedVia->RSAP for: " + fabric + "->accessedVia->" + rsapForFabric);

			/* The Fabric/RSAP edge is set, so we need to set it to false and update it in the ResourceCollection
			 *  for removal.
			 */
			RelationshipInstance relationship = new RelationshipInstance(null, "accessedVia");
			relationship.setSourceReference(fabric);
			relationship.setTargetReference(rsapForFabric);
			relationship.setExistence(false);
			collectionForFabric.addRelationshipInstance("accessedVia", relationship);

			/*
			 * If the list has only one ResourceInstance, then it is this rsap, therefore
			 * the fabric itself and everything it contains are removed as well.
			 */
			if (rsapsForFabric.size() == 1) {
				if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
						"Removing fabric because this RSAP was the only RSAP for it.");

				/* Mark the fabric itself as removed. */
				fabric.setExistence(false);
				collectionForFabric.addResourceInstance("Fabric", fabric);

				/*
				 * Mark the related ZoneSets, Zones and ZoneMembers as removed.
				 */
				List<ResourceInstance> zoneSetsForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric, 
						"contains", "ZoneSet");
				if (zoneSetsForFabric != null) {
					for(ResourceInstance zoneSet : zoneSetsForFabric) {
						List<ResourceInstance> zonesInRemovedZoneSet = ResourceDBUtils.getRelatedRIs(resourceCachingService, zoneSet,
								"memberOf", "Zone");
						zoneSet.setExistence(false);
						collectionForFabric.addResourceInstance("ZoneSet", zoneSet);

						if (zonesInRemovedZoneSet != null) {
							for (ResourceInstance zone : zonesInRemovedZoneSet) {
								removeZone(resourceCachingService, collectionForFabric, zone);
							}
						}
					}
				}
				// Zones contained directly by the fabric are handled as well as those reached
				// through zone sets, so a zone may be added by both paths.
				List<ResourceInstance> zonesForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric,
						"contains", "Zone");
				if (zonesForFabric != null) {
					for (ResourceInstance zone : zonesForFabric) {
						removeZone(resourceCachingService, collectionForFabric, zone);
					}
				}
			}
		} else {
			if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, "cleanupFabric",
					"rsapForFabric[" + rsapForFabric + "] not in rsapForFabrics");
		}

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "cleanupFabric");
	}

	private void removeZone(ResourceCachingService resourceCachingService, ResourceCollection collectionForFabric,
			ResourceInstance zone){
		// Members are looked up before the zone is marked with existence false.
		List<ResourceInstance> zoneMembersInRemovedZone = ResourceDBUtils.getRelatedRIs(resourceCachingService, zone,
				"memberOf", "ZoneMember");
		zone.setExistence(false);
		collectionForFabric.addResourceInstance("Zone", zone);
		if (zoneMembersInRemovedZone != null) {
			for (ResourceInstance zoneMember : zoneMembersInRemovedZone) {
				zoneMember.setExistence(false);
				collectionForFabric.addResourceInstance("ZoneMember", zoneMember);
			}
		}
	}

	private void logStackTrace(Throwable t) {
		final String METHOD = "logStackTrace(Throwable t)";
		StackTraceElement[] mystack = t.getStackTrace();
		StringBuilder stackTraceBuilder = new StringBuilder();
		stackTraceBuilder.append("Logging exception stack trace: ");
		for (int i = 0; i < mystack.length; i++) {
			stackTraceBuilder.append(mystack[i].toString() + NEWLINE);
		}
		// Only the frames are logged, always at WARNING, without the exception message or cause.
		logger.logp(Level.WARNING, CLASSNAME, "logStackTrace(Throwable t)", stackTraceBuilder.toString());
	}

	private void addRelationship(ResourceCollection resourceCollection, ResourceInstance source, String relation, ResourceInstance target){
		final String METHOD = "addRelationship";
		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, "addRelationship",
				"Adding relationship:" + source.getResourceName() + " " + relation + " " + target.getResourceName());
		RelationshipInstance relationship = new RelationshipInstance(null, relation);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		// Existence true adds the edge, where cleanupFabric uses false to remove it.
		relationship.setExistence(true);
		resourceCollection.addRelationshipInstance(relation, relationship);
	}
	
	/**
	 * This function defines the attributes of the extended discovery module.
	 * This defines three types of objects the discover is looking for (Farms, StorageSubsystems and Switches) and the name of the discover. 
	 */
	public ExtendedDiscoveryModuleDefinition getModuleDefinition()
	{
		String methodName = "getModuleDefinition";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "getModuleDefinition");

		String[] collectionTypes = new String[1];
		collectionTypes[0] = "ManagedElement";

		ResourceCollectionCriteria criteria = new ResourceCollectionCriteria();
		// Three resource types are requested and no relationship criteria are added.
		ResourceListCriteria listCriteria = new ResourceListCriteria("Farm", null, null);
		ResourceListCriteria subsystemCriteria = new ResourceListCriteria("StorageSubsystem", null, null);
		ResourceListCriteria switchCriteria = new ResourceListCriteria("Switch", null, null);
		criteria.addResourceListCriteria(listCriteria);
		criteria.addResourceListCriteria(subsystemCriteria);
		criteria.addResourceListCriteria(switchCriteria);

		ExtendedDiscoveryModuleDefinition def = new ExtendedDiscoveryModuleDefinition(
				CLASSNAME,
				criteria,
				collectionTypes,
				CLASSNAME,
				ExtendedDiscoveryModuleDefinition.DISCOVERY_MODULE);

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "getModuleDefinition", def);
		return def;
	}

	/*
	 * Cancel is not supported.
	 */
	public void cancel(String discoveryIdentifier){
	}

	private void reportFailedDiscovery(String discoveryID, IExtendedDiscoveryStatusListener listener, ResourceCollectionCriteria criteria,Exception e) {
		final String METHOD = "reportFailedDiscovery";
		// Failure always reports 100 percent with status 3, so the listener sees the run as
		// finished rather than stalled.
		ResourceCollectionStatus status = createStatus(criteria, 100, 3);
		// Draining the queue means messages are surfaced once and are not carried into the status
		// of a later run.
		while(!surface_err_messages.isEmpty()) {
			status.addSurfacedMessage(surface_err_messages.poll());
		}
		// The progress update goes out before discoveryComplete, so the final per-type status is
		// in place when completion is signalled.
		listener.discoveryProgressUpdate(discoveryID, status);		
		listener.discoveryComplete(discoveryID, status); 
		logger.logp(Level.SEVERE, CLASSNAME, METHOD, " discovery",e);
		logStackTrace(e);
	}
	
	private void reportCompleteDiscovery(String discoveryID,
			IExtendedDiscoveryStatusListener listener,
			ResourceCollectionCriteria criteria) {
		final String METHOD = "reportCompleteDiscovery";
		ResourceCollectionStatus status;
		// Any queued partial-failure message downgrades a completed run from status 5 to status 3,
		// which also means no last collected date is stamped.
		if(surface_err_messages.isEmpty()) {
			status = createStatus(criteria, 100, 5);
		} else {
			status = createStatus(criteria, 100, 3);
			while(!surface_err_messages.isEmpty()) {
				status.addSurfacedMessage(surface_err_messages.poll());
			}
		}
		listener.discoveryProgressUpdate(discoveryID, status);
		listener.discoveryComplete(discoveryID, status); 
		if(logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASSNAME, METHOD, " discovery succeeded");
	}
	
	private void reportPartialFailure(String message) {
		// Nothing is surfaced here; queued messages wait until reportCompleteDiscovery or
		// reportFailedDiscovery drains them.
		surface_err_messages.add(message);
	}

	private void updateDiscoveryStatus(int percentIncrease,int statusString){
		// Progress is cumulative across calls and is capped at 99, so only the report methods
		// deliver 100. For example, 90 plus 20 reports 99.
		inventoryProgress += percentIncrease;
		if(inventoryProgress>99)
			inventoryProgress = 99;
		ResourceCollectionStatus status = createStatus(criteria, inventoryProgress, statusString);
		myListener.discoveryProgressUpdate(discoveryID, status); 	
	}

	/* 
	 * Update methods for the discovery status.
	 * 
	 */
	private void updateDiscoveryStatusWithMessage(int percentIncrease, int statusString, String message) {
		// Same cumulative 99 cap as updateDiscoveryStatus. The message goes only on this update
		// and is not queued for the final status.
		inventoryProgress+=percentIncrease;
		if(inventoryProgress>99)
			inventoryProgress = 99;
		ResourceCollectionStatus status= createStatus(criteria, inventoryProgress, statusString);
		status.addSurfacedMessage(message);
		myListener.discoveryProgressUpdate(discoveryID, status); 
	}

	/* 
	 * This function takes in the criteria and uses the percentage and status string to create 
	 * a status to be added to the listener.
	 * 
	 */
	private ResourceCollectionStatus createStatus(ResourceCollectionCriteria criteria,int percentComplete,int statusString){
		ResourceCollectionStatus status = new ResourceCollectionStatus();
		ResourceListCriteria[] rscCritLists = criteria.getResourceListCriteria();
		RelationshipListCriteria[] relCritLists = criteria.getRelationshipListCriteria();
		ResourceListStatus[] resourceStatusInstance = new ResourceListStatus[rscCritLists.length];
		RelationshipListStatus[] relationshipStatusInstance = new RelationshipListStatus[relCritLists.length];
		int currTypeStatus=0;
		// Filling stops at the first null criteria entry, and any slots after it stay null in the
		// status arrays.
		for(int i=0; i<rscCritLists.length && rscCritLists[i]!=null; i++){
			resourceStatusInstance[currTypeStatus] = new ResourceListStatus(rscCritLists[i].getResourceType());
			resourceStatusInstance[currTypeStatus].setPercentComplete(percentComplete);
			resourceStatusInstance[currTypeStatus++].setStatus(statusString);
		}
		// add any relationship types that are being queried.
		for(int i=0; i<relCritLists.length && relCritLists[i]!=null; i++) {
			// currTypeStatus continues counting from the resource slots. Subtracting the resource
			// array length gives relationship slots 0, 1, and so on. For example, with 3 resource
			// criteria the count is 3 here and the first relationship slot is 0.
			relationshipStatusInstance[currTypeStatus-rscCritLists.length] = new RelationshipListStatus(relCritLists[i].getRelationshipType(), relCritLists[i].getSourceType(), relCritLists[i].getTargetType());
			relationshipStatusInstance[currTypeStatus-rscCritLists.length].setPercentComplete(percentComplete);
			relationshipStatusInstance[currTypeStatus-rscCritLists.length].setStatus(statusString);
			currTypeStatus++;
		}
		status.setResourceListStatuses(resourceStatusInstance);
		status.setRelationshipListStatuses(relationshipStatusInstance);
		status.setOverallPercentComplete(percentComplete);
		status.setOverallStatus(statusString);
		// Only status 5 stamps the last collected date.
		if(statusString==5)
			status.setLastCollectedDate(new Date());

		return status;
	}
	
	
	/* Removes each resource in rcRIs whose value of the given property matches none of the TPC resources
	 * (ignoring case), together with the resources related to it through the given relationships. */
	private void cleanupResources(Set<String> tpcResources, List<ResourceInstance> rcRIs, String prop,
			String[] rels) {
		final String METHOD = "cleanupResources";
		ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();
		if (rcRIs != null) {
			for (ResourceInstance resource : rcRIs) {
				// Resources without this property are never removed.
				Property nameProp = resource.getProperty(prop);
				if (nameProp != null) {
					String nameVal = nameProp.getValue();

					// Matching ignores case. An empty tpcResources set removes every resource that
					// has the property.
					boolean found = false;
					for (String tpcResource : tpcResources) {
						if (tpcResource.equalsIgnoreCase(nameVal)) {
							found = true;
							break;
						}
					}

					if (!found) {
						// Related resources are looked up and removed before the resource itself.
						// When rels is null, only the resource is removed.
						if (rels != null) {
							for (String rel : rels) {
								List<ResourceInstance> storageRelatedRIs = ResourceDBUtils
										.getRelatedRIs(rcs,
												resource, rel, "");
								if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"[TPC INVENTORY]delete related resource to " + nameVal
												+ " : " + storageRelatedRIs);
								ResourceDBUtils.removeResources(rcs,
										storageRelatedRIs);
							}
						}
						if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"[TPC INVENTORY]delete resource : " + resource);
						ResourceDBUtils.removeResources(rcs,
								resource);
					}
				}
			}
		} else {
			if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, METHOD,
					"No resources to clean up");
		}
	}
}
