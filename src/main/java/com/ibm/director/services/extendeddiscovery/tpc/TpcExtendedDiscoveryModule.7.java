package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.fabric.api.IFabricManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

	// implementation for logging
	private static final Logger    logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
	/**
	 * Used as the source class name for every logp, entering and exiting call in this class.
	 */
	private static final String    CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

	// TPC RSAP
	private ResourceInstance tpcrsap = null;

	// RCS instance
	private ResourceCollection fabricCollection = null;
	/**
	 * Number of switches with a non-empty IP address across FabricPopulation; it is the divisor
	 * for the per-switch progress step.
	 */
	private int switchInFarm = 0;

	// SRG population
	private Set<String> FabricInGroup = new HashSet<String>(); // Fabric id from SRG definition
	/**
	 * Fabric IDs processed in this run. Reassigned each run from TPC data, or from the SRG
	 * definition when a group name is set.
	 */
	private Set<String> FabricPopulation = new HashSet<String>(); // Fabric id will be populated
	/**
	 * Progress already reported, as a percentage; the switches share what is left of 100.
	 */
	private int inventoryProgress = 0;
	/**
	 * True when discoveredResource is a single switch, false when it is the TPC RSAP of a whole
	 * farm.
	 */
	private boolean isSingleSwitchInventory = false;
 
	/**
	 * Reconciles TPC fabric data with the resource cache. Every fabric, zone set, zone, zone
	 * member and relationship already in the cache starts out stale. Each one TPC still reports is
	 * updated or created and taken off the stale lists. Whatever remains is added with existence
	 * false. Everything goes into fabricCollection, which is persisted in one call at the end.
	 */
	private void inventoryFabric(ResourceInstance discoveredResource,
			ExtendedDiscoveryModuleAttributes attributes,
			IFabricManagerService fabricProxy, String accessInfo,
			String username, String password) throws TPCRemoteException,
			DiscoveryIntegratorException, ResourceCollectionException,
			ResourceCachingException {
		final String METHOD = "inventoryFabric(" +
                "ResourceInstance discoveredResource, " +
                "ExtendedDiscoveryModuleAttributes attributes, " + 
                "String accessInfo, " + 
                "String username, " +
                "String password)";
        if ( logger.isLoggable( Level.FINER )) {
            logger.entering( CLASSNAME, METHOD );
        }

        // property values for Fabric
        HashSet<String> PortIDs = null;
		HashSet<String> ZoneIDs = null;
		HashSet<String> ZoneSetIDs = null;

		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASSNAME, METHOD,
					"Started running inventoryFabric()");

		// Get handle to the ResourceCaching Service
        ResourceCachingService SAN_ResourceCaching = null;
        
		SAN_ResourceCaching = Activator.getDefault().getResourceCachingService();
		
		TpcFabric info = null;
		String selectedFabricID = null;
		String selectedSwitchID = null;
		String selectedSwitchWWN = null;
		///////////////////////////////////////////////////////
		// var.isSingleSwitchInventory makes the diff between
		//  - Farm inventory : discoveredResource is the TPC RSAP
		//  - Single switch inventory : discoveredResource is a switch
		////////////////////////////////////////////////////////
		if (isSingleSwitchInventory)
	        {
			selectedSwitchWWN = discoveredResource.getProperty("WWN")
					.getValue();

			selectedSwitchID = discoveredResource.getProperty("SystemId")
					.getValue();

	    	// Get the selected fabric ID
		    	ResourceInstance fabricRIs[] = SAN_ResourceCaching.getRelatedResources(
	    					discoveredResource.getResourceReference(), "contains", "Fabric");
		    	// When the switch is in no cached fabric, selectedFabricID stays null.
		    	// fabricsToProbe then stays null, which is the same argument the farm branch
		    	// passes to probe all fabrics.
		    	if (((fabricRIs != null) && (fabricRIs.length !=0))) {
		    		selectedFabricID = fabricRIs[0].getProperty("SystemId").getValue();
		    		// Sysmtem Id = 'fabric:' + fabric id
		    		String fabricIDPrefix="fabric:";
		    		// Keeps the text after the prefix, e.g. "fabric:1000A" becomes "1000A".
		    		selectedFabricID = selectedFabricID.substring(
		    				selectedFabricID.indexOf(fabricIDPrefix)+ fabricIDPrefix.length());
		    	}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Fabric ID : " + selectedFabricID);
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch ID : " + selectedSwitchID);
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch FC WWN : " + selectedSwitchWWN);
			}
			// if the switch WWN differs from the system ID, use the WWN as selectedSwitchID
			if (selectedSwitchWWN != null) {
			    // TPC keys switches by the WWN, so the WWN replaces the system ID whenever the two
			    // differ, ignoring case.
			    if (!selectedSwitchWWN.equalsIgnoreCase(selectedSwitchID)) {
				    selectedSwitchID = selectedSwitchWWN;
			    }
			}

			String fabricsToProbe[] = null;
			if (selectedFabricID != null) {
				fabricsToProbe = new String[] { selectedFabricID };
			}

			// Try probing the resource to see if it will connect to TPC
			if (logger.isLoggable(Level.FINEST))
				logger.logp(
						Level.FINEST,
						CLASSNAME,
						METHOD,
						"Calling TPC "
								+ "IFabricManagerService.probeFabrics");
			TPCAsyncResult tpcResult = fabricProxy.probeFabrics(fabricsToProbe);
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Returned from TPC "
								+ "IFabricManagerService.probeFabrics");
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Waiting for Probe Fabrics to complete...");
			// Blocks until the probe task finishes, so that retrieveTPCConfiguration below reads
			// the refreshed data.
			waitForTPCTask(tpcResult, fabricProxy);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"ProbeFabrics complete.");
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch system ID : " + selectedSwitchID);
			}
			
			info = new TpcFabric(selectedFabricID, selectedSwitchID);
		}
		else
	        {
			// Get ALL fabrics information from TPC then query cache
			if (logger.isLoggable(Level.FINEST))
				logger.logp(
						Level.FINEST,
						CLASSNAME,
						METHOD,
						"Calling TPC "
								+ "IFabricManagerService.probeFabrics");
			TPCAsyncResult tpcResult = fabricProxy.probeFabrics(null);
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Returned from TPC "
								+ "IFabricManagerService.probeFabrics");
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Waiting for Probe Fabrics to complete...");
			waitForTPCTask(tpcResult, fabricProxy);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"ProbeFabrics complete.");
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch system ID : " + selectedSwitchID);
			}
			
	    		info = new TpcFabric();
		}
		
		// Must run after the probe wait in both branches; every lookup on info below reads the
		// maps it fills.
		info.retrieveTPCConfiguration(username, password, accessInfo, fabricProxy);
		// Update Inventory Progress
		updateDiscoveryStatus(10, 5);

		// create the managed system for caching
		if (logger.isLoggable(Level.INFO))
        	logger.logp(Level.INFO, CLASSNAME, METHOD,  "Adding resource to the caching service...");

		// A fresh collection for each run, so nothing from a previous inventory is persisted
		// again.
		fabricCollection = new ResourceCollection();
		try {
			// Get the ResourceCachingService
			ResourceCachingService resourceCachingService =
					Activator.getDefault().getResourceCachingService();

			if ( resourceCachingService == null ) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"Resource Caching Service is not available.");
				if(logger.isLoggable( Level.FINER ))
					logger.exiting(CLASSNAME, METHOD);
				// Returns before anything is persisted, so the cache is left as it was.
				return;
			}
			
			// for SRG inventory, create fabric population only base on SRG definition.
			if ((getGroupName() == null) || (getGroupName().length() ==0)) {
				// No group name means farm inventory, so every fabric TPC returned is processed.
				FabricPopulation = info.getFabricIds();
				if (logger.isLoggable(Level.FINE)) {
		        		logger.logp(Level.FINE, CLASSNAME, METHOD, "Farm inventory, no SRG definition.");
				}
			} else {
				// SRG case
				if (FabricInGroup != null && !FabricInGroup.isEmpty()) {
					// valide SRG definition
					FabricPopulation = getFabricsInSRG();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, and valid fabric definitions in SRG .");
					}
				} else {
					// non valid SRG definition
					FabricPopulation = new HashSet<String>();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, invalid fabric or no fabric definitions in SRG .");
					}
				}
			}
			// generate all switch need to be populated
			int switchValidIP = 0;
 			HashSet <String> allSwitchIDs = new  HashSet <String>() ;
 			
			// allSwitchIDs keeps every switch, with or without an IP, for the cleanup below.
			// switchValidIP counts only switches with an IP, matching the switches createSwitch is
			// called for. A switch listed under two fabrics counts twice here but appears once in
			// the set.
			for (String FabricID_ :FabricPopulation ) {
				HashSet<String> switchIDs_ = info.switchMappings
						.get(FabricID_);
				if (switchIDs_ != null && !switchIDs_.isEmpty()) {
					String[] SwitchIDs_ = switchIDs_.toArray(new String[switchIDs_.size()]);
					for (int i = 0; i < SwitchIDs_.length; i++) {
						allSwitchIDs.add(SwitchIDs_[i]);
						String tmpSwitchIPAdd_ = info
								.getSwitchIPAd(SwitchIDs_[i]);
						if (tmpSwitchIPAdd_ != null
								&& tmpSwitchIPAdd_.length() != 0)
							switchValidIP ++;
					}
				}
			}
			// number of switch will be populated
			switchInFarm = switchValidIP;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"The total switch to be populated:" + switchInFarm);
			
			
			//
			// check all existing switches
			//
			if (!isSingleSwitchInventory) {
				List<ResourceInstance> switchList = ResourceDBUtils.getRelatedRIs(resourceCachingService,
						discoveredResource, "federates", "Switch");
				// Farm mode only: cached switches federated by the RSAP whose WWN is not in
				// allSwitchIDs are cleaned up.
				cleanupResourcesRSAPAwareness(allSwitchIDs, switchList, "WWN", null, fabricCollection, discoveredResource);
			}

			//
			// check all existing fabric, zone and zone member resources
			//
			List<ResourceInstance> fabricList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "Fabric");

			List<ResourceInstance> zoneCheckList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "Zone");

			List<ResourceInstance> zoneMemberCheckList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "ZoneMember");

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Retrieving accessedVia Fabrics for: " + discoveredResource.getResourceName());
			List<ResourceInstance> fabricsAccessedViaTPCRSAP = ResourceDBUtils.getRelatedRIs(
					resourceCachingService, tpcrsap, "accessedVia", "Fabric");
			List<ResourceInstance> fabricsRemovedFromFarm = new ArrayList<ResourceInstance>();
			if (fabricsAccessedViaTPCRSAP == null) {
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASSNAME, METHOD,
							"No fabrics found in Director caching service for farm");
			} else {
				// at beginning of the process, all existing resources are stale resources
				if (!isSingleSwitchInventory) {
					// Every fabric reached through this RSAP starts as stale. Fabrics found in TPC
					// are taken off, and the rest go to cleanupFabric after the loop.
					// Single-switch runs never remove fabrics.
					fabricsRemovedFromFarm.addAll(fabricsAccessedViaTPCRSAP);
				}
			}
			int chunkPerSwitch = 1; //1 percent

			if (switchInFarm > 0) {
				// Integer division. For example, with inventoryProgress 10 and 7 switches, each
				// switch gets 90 / 7 = 12. It becomes 0 once switchInFarm exceeds 100 -
				// inventoryProgress.
				chunkPerSwitch = (100 - inventoryProgress) / switchInFarm;
			}
			// warn when there are more than 100 switches
			if (switchInFarm > 100) {
				logger.logp(Level.INFO, CLASSNAME, METHOD,
						"there are too many switchs[" + switchInFarm + "]," +
						"it maybe slow and timeout...");
			}
			for (String FabricID : FabricPopulation) {				
				Integer tmpFabricZoning = info.getFabricZoning(FabricID);
				
				// Add/update managed system (Fabric) to the caching service
				String resourceName = new String("fabric:" + FabricID);
				ResourceInstance cs = null;
				
 				try {
					// Matches on Name "fabric:<id>" across every Fabric in the cache, not only
					// those of this RSAP.
					cs = ResourceDBUtils.getResourceByProperty(
												resourceName, fabricList, "Name");

				} catch (Exception e) {
					// A failed lookup is not fatal; cs stays null and a new Fabric instance is
					// built.
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"The DCM search for the fabric RI threw an exception." +
								"  We will continue and create a new fabric RI. " +
								"Exception = " + e.getLocalizedMessage());
				}

				// An existing fabric that TPC still reports must not be cleaned up later, so it
				// leaves fabricsRemovedFromFarm here.
				if (cs == null) {
					cs = new ResourceInstance(resourceName, null, "Fabric");
				} else if ((fabricsRemovedFromFarm != null) &&  !isSingleSwitchInventory) {
					// Updating existing Fabric, remove this fabric from list of Fabrics that
					// were accessed via this TPC RSAP.
					// At the end of fabric processing, we are left with a list of redundant fabrics.
					fabricsRemovedFromFarm.remove(cs);
				}
 				
				try {
								
					cs.setExistence(true);

					cs.setProperty(new Property("SystemId", new String("fabric:" + FabricID),
							1));
					cs.setProperty(new Property("Name", new String("fabric:" + FabricID),
							1));

					cs.setProperty(new Property("Zoning", tmpFabricZoning,
							7));
					fabricCollection.addResourceInstance("Fabric", cs);
					Integer fabricTid = info.getFabric_VIEW_ID(FabricID);
					setSourceTokenProperty(fabricTid, cs);
					if (tpcrsap != null) {
						// The accessedVia link is added only when the cache lacks it, so repeated
						// runs do not add it twice.
						if (ResourceDBUtils.dcmRelationshipExists(resourceCachingService, cs, tpcrsap, "accessedVia") == false) {
							RelationshipInstance RSAPrel = new RelationshipInstance(null,"accessedVia");
							RSAPrel.setExistence(true);
							RSAPrel.setSourceReference(cs);
							RSAPrel.setTargetReference(tpcrsap);
							fabricCollection.addRelationshipInstance(RSAPrel.getRelationshipType(),RSAPrel);
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship accessedVia to TPC RSAP for Fabric:"
										+ "fabric:" + FabricID);
							}
						}
						else {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship accessedVia to TPC RSAP for Fabric is not done :"
										+ "fabric:" + FabricID);
							}
						}
					}
				} catch (ResourceCollectionException e) {
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"RCS Exception: " + e.getLocalizedMessage());
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"Exception adding property attributes to "
									+ resourceName);
				}
				
				// The three maps go from the stale resource to the other end of the relationship
				// to remove. They stay null when the cache lookup returns null, and then the
				// matching removal step is skipped.
				HashMap<ResourceInstance, ResourceInstance> fabricContainsZoneSetsToRemove =
						null;
				HashMap<ResourceInstance, ResourceInstance> fabricContainsZonesToRemove =
						null;
				HashMap<ResourceInstance, ResourceInstance> zonesInMemberOfZoneSetToRemove =
						null;
				// ZoneMember mapped to the zones whose memberOf link is still unconfirmed. A
				// member may belong to several zones, so the value is a set.
				HashMap<ResourceInstance, HashSet<ResourceInstance>> zoneMembersInMemberOfZoneToRemove =
						new HashMap<ResourceInstance, HashSet<ResourceInstance>>();
				HashSet<ResourceInstance> zonesToRemoveFromRCS = new HashSet<ResourceInstance>();
				HashSet<ResourceInstance> zoneMembersNotInZones = new HashSet<ResourceInstance>();

				//
				// check all existing Fabric->Contains->Zone relationships
				//
				List<ResourceInstance> zoneResourcesInFabric
						= ResourceDBUtils.getRelatedRIs(resourceCachingService, cs, "contains", "Zone");

				// All zones the fabric contains start as stale, both as resources and as Fabric
				// contains Zone links.
				if (zoneResourcesInFabric != null) {
					fabricContainsZonesToRemove =
							new HashMap<ResourceInstance, ResourceInstance>();

					for (ResourceInstance zone : zoneResourcesInFabric) {
						fabricContainsZonesToRemove.put(zone, cs);
						zonesToRemoveFromRCS.add(zone);

						//
						// check all existing Zone memberOf ZoneMember relationships
						//
						List<ResourceInstance> zoneMembersInZone
								= ResourceDBUtils.getRelatedRIs(resourceCachingService, zone, "memberOf", "ZoneMember");

						if (zoneMembersInZone != null) {
							for (ResourceInstance zoneMember : zoneMembersInZone) {
								zoneMembersNotInZones.add(zoneMember);
								HashSet<ResourceInstance> zonesForZoneMemberSet =
										zoneMembersInMemberOfZoneToRemove.get(zoneMember);

								// A new set is not yet in the map, so the put below is what stores
								// it; for an existing set the put only replaces it with itself.
								if (zonesForZoneMemberSet == null) {
									zonesForZoneMemberSet = new HashSet<ResourceInstance>();
								}
								zonesForZoneMemberSet.add(zone);
								zoneMembersInMemberOfZoneToRemove.put(zoneMember,
										zonesForZoneMemberSet);
							}
						}
					}
				}

				if (logger.isLoggable(Level.FINEST)) {
					logListContents("Initial list of zones to remove from RCS: ", zonesToRemoveFromRCS);
				}

				//
				// check all existing Fabric->Contains->ZoneSet relationships
				//
				List<ResourceInstance> zonesetList
						= ResourceDBUtils.getRelatedRIs(resourceCachingService, cs, "contains", "ZoneSet");

				if (zonesetList != null) {

					// default all ZoneSets in the Fabric to removal from the RCS
					fabricContainsZoneSetsToRemove =
							new HashMap<ResourceInstance, ResourceInstance>();
					// Zones reached through a zone set only add their members here; the zones
					// themselves are not marked stale as resources.
					for (ResourceInstance zoneSet : zonesetList) {
						fabricContainsZoneSetsToRemove.put(zoneSet, cs);

						//
						// check all existing ZoneSet->Contains->Zone relationships
						//
						List<ResourceInstance> zoneResourcesInZoneSet
								= ResourceDBUtils.getRelatedRIs(resourceCachingService, zoneSet, "contains", "Zone");

						if (zoneResourcesInZoneSet != null) {

							for (ResourceInstance zone : zoneResourcesInZoneSet) {

								//
								// check all existing Zone memberOf ZoneMember relationships
								//
								List<ResourceInstance> zoneMembersInZone
										= ResourceDBUtils.getRelatedRIs(resourceCachingService, zone, "memberOf", "ZoneMember");

								if (zoneMembersInZone != null) {
									for (ResourceInstance zoneMember : zoneMembersInZone) {
										zoneMembersNotInZones.add(zoneMember);
										HashSet<ResourceInstance> zonesForZoneMemberSet =
												zoneMembersInMemberOfZoneToRemove.get(zoneMember);

										if (zonesForZoneMemberSet == null) {
											zonesForZoneMemberSet = new HashSet<ResourceInstance>();
										}
										zonesForZoneMemberSet.add(zone);
										zoneMembersInMemberOfZoneToRemove.put(zoneMember,
												zonesForZoneMemberSet);
									}
								}
							}
						}
					}
					if (logger.isLoggable(Level.FINEST)) {
						logListContents("Initial fabricContainsZoneSetsToRemove key entries: ",
								fabricContainsZoneSetsToRemove.keySet());

					}
				}

				// Get individual zone sets (not namesapced by fabric ID) for the current fabric
				ZoneSetIDs = info.fabricMappings.get(FabricID);
				// Zone set IDs from fabricMappings are local to the fabric. Lookups in info need
				// them prefixed, e.g. fabric "F1" and zone set "ZS2" give "F1:ZS2".
				if (ZoneSetIDs != null && !ZoneSetIDs.isEmpty()) {
					String[] ZSids = ZoneSetIDs.toArray(new String[ZoneSetIDs
							.size()]);

					for (int i = 0; i < ZSids.length; i++) {

						boolean relationshipExists_zoneset = false ;

						// Add/update zone set resource instance to the caching service as child of the managed system
						// just added or updated for the current fabric
						String tmpZoneSetID = new String(FabricID + ":"
								+ ZSids[i]);
						String tmpZoneSetName = info.getZoneSetName(tmpZoneSetID);
						Integer tmpZoneSetActive = info
								.getZoneSetAvtive(tmpZoneSetID);
						Integer tmpZoneSetVIEW_ID = info.getZoneSet_VIEW_ID(tmpZoneSetID);
						boolean zoneSetActive = true; // Default value
						// Unboxes the Integer, so info must hold an active flag for every zone set
						// ID. Only 0 means inactive.
						if (tmpZoneSetActive == 0) {
							zoneSetActive = false;
						}
						resourceName = tmpZoneSetID;
						ResourceInstance zs_cs = null;
						try {
							// Searches only zone sets this fabric already contains, so a zone set
							// under another fabric is not reused.
							zs_cs = ResourceDBUtils.getResourceByProperty(
									resourceName, zonesetList, "Name");
						} catch (Exception e) {
							logger.logp(Level.WARNING, CLASSNAME, METHOD,
									"The DCM search for the zoneset RI threw an exception." +
											"  We will continue and create a new zoneset RI. " +
											"Exception = " + e.getLocalizedMessage());
							logStackTrace(e);
						}

						if(zs_cs == null) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Did not find existing resource for " + resourceName);
							}
							zs_cs = new ResourceInstance(resourceName, new String(
									tmpZoneSetName), "ZoneSet");
						} else {

							// For an existing zone set, checks whether the Fabric contains ZoneSet
							// link is cached, so it is not added twice.
							ResourceReference[] fabricZoneSets = resourceCachingService.getRelatedReferences(
									cs.getResourceReference(), "contains", "ZoneSet");
							for (ResourceReference zoneSet : fabricZoneSets) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CLASSNAME, METHOD,
											"Checking ResourceReference " + zoneSet + " against ResourceReference " +
													zs_cs.getResourceReference());
								}
								if (zoneSet.equals(zs_cs.getResourceReference())) {
									relationshipExists_zoneset = true ;
								}
							}
						}

						// Remove from MAP, the zonesets that still exist in the Fabric
						if (fabricContainsZoneSetsToRemove != null) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Checking for ZoneSet " + zs_cs.toString() + " in zones to remove.");
							}

							Iterator<ResourceInstance> zoneSetIterator =
									fabricContainsZoneSetsToRemove.keySet().iterator();
							// Matches by resource name, not by equals, because zs_cs may be a new
							// instance for a zone set already in the map. Removing through the
							// iterator avoids ConcurrentModificationException.
							while (zoneSetIterator.hasNext())
							{
								ResourceInstance zoneSet = zoneSetIterator.next();
								if (zoneSet.getResourceName().equals(zs_cs.getResourceName()))
								{
									zoneSetIterator.remove();
								}
							}
							if (logger.isLoggable(Level.FINEST)) {
								String description = "Listing of zonesets to remove from RCS after " +
										"removing zoneset " + zs_cs.getResourceName()
										+ " ID: " + zs_cs.getResourceId() + ": ";
								logListContents(description, fabricContainsZoneSetsToRemove.keySet());
							}
						}

						try {
							if (tmpZoneSetID != null) {
								zs_cs.setProperty(new Property("Name", new String(
										tmpZoneSetID),
										1));
							}
							if (tmpZoneSetName != null) {
							zs_cs.setProperty(new Property("DisplayName", new String(
									tmpZoneSetName),
									1));
							}
							zs_cs.setProperty(new Property("Active",
									Boolean.valueOf(zoneSetActive),
									15));
							setSourceTokenProperty(tmpZoneSetVIEW_ID, zs_cs);
							fabricCollection.addResourceInstance("ZoneSet", zs_cs);

							// A new zone set never matches a cached reference, so it always gets
							// the contains link.
							if (!relationshipExists_zoneset) {
								addRelationship(fabricCollection, cs, "contains",
										zs_cs);
							}
						} catch (ResourceCollectionException e) {
							logger.logp(Level.WARNING, CLASSNAME, METHOD,
									"Exception adding property attributes to "
											+ resourceName);
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(
									Level.FINE,
									CLASSNAME,
									METHOD,
									"\n\n ZoneSet population created with "
											+ tmpZoneSetName + " "
											+ tmpZoneSetActive + "\n\n\n");
						}

						// zoneSetMappings is keyed by the prefixed zone set ID built above.
						ZoneIDs = info.zoneSetMappings.get(tmpZoneSetID);
						if (ZoneIDs != null && !ZoneIDs.isEmpty()) {

							String[] Zids = ZoneIDs.toArray(new String[ZoneIDs
									.size()]);
							// The zone lookup below searches only zones already memberOf this zone
							// set. A zone found elsewhere in the cache gets a new instance with
							// the same name.
							List<ResourceInstance> zoneList = ResourceDBUtils.getRelatedRIs(resourceCachingService,
									zs_cs, "memberOf", "Zone");

							if (zoneList != null) {
								// Every zone currently memberOf this zone set defaults to having
								// that link removed; zones TPC still lists leave the map below.
								zonesInMemberOfZoneSetToRemove =
										new HashMap<ResourceInstance, ResourceInstance>();

								for (ResourceInstance zone : zoneList) {
									zonesInMemberOfZoneSetToRemove.put(zone, zs_cs);
								}
							}
							for (int j = 0; j < Zids.length; j++) {

								// Add/update zone resource instance to the caching service as child of the zone set
								// just added or updated
								String tmpZoneID = new String(FabricID + ":"
										+ Zids[j]);
								String tmpZoneName = info.getZoneName(tmpZoneID);
								Integer tmpZoneActive = info
										.getZoneActive(tmpZoneID);
								Integer tmpZoneType = info.getZoneType(tmpZoneID);
								Integer tmpZoneVIEW_ID = info.getZone_VIEW_ID(tmpZoneID);
								boolean zoneActive = true; // Default value
								// Same unboxing rule as for zone sets: a flag is required for
								// every zone ID, and only 0 means inactive.
								if (tmpZoneActive == 0) {
									zoneActive = false;
								}
								short zoneType = 1;

								resourceName = tmpZoneID;
								ResourceInstance z_cs = null;

								boolean relationshipExists_zone = false ;
								boolean relationshipExists_zoneInZoneSet = false ;

								try {
										z_cs = ResourceDBUtils.getResourceByProperty(
												resourceName, zoneList, "Name");
								} catch (Exception e) {
									logger.logp(Level.WARNING, CLASSNAME, METHOD,
											"The DCM search for the zone RI threw an exception." +
													"  We will continue and create a new zone RI. " +
													"Exception = " + e.getLocalizedMessage());
									logStackTrace(e);
								}

								if (z_cs == null) {
									z_cs = new ResourceInstance(resourceName, null, "Zone");
								} else {

									// Both the Fabric contains Zone and Zone memberOf ZoneSet
									// links are checked, so only missing links are added below.
									ResourceReference[] fabricZones = resourceCachingService.getRelatedReferences(
											cs.getResourceReference(), "contains", "Zone");
									for (ResourceReference zone : fabricZones) {
										if (zone.equals(z_cs.getResourceReference())) {
											relationshipExists_zone = true ;
										}
									}

									ResourceReference[] zoneSetZones = resourceCachingService.getRelatedReferences(
											z_cs.getResourceReference(), "memberOf", "ZoneSet");
									for (ResourceReference zone : zoneSetZones) {
										if (zone.equals(zs_cs.getResourceReference())) {
											relationshipExists_zoneInZoneSet = true ;
										}
									}
								}

								// Remove from list, the zones that still exist in the Fabric
								Iterator<ResourceInstance> zoneIterator = zonesToRemoveFromRCS.iterator();
								while (zoneIterator.hasNext())
								{
									ResourceInstance zone = zoneIterator.next();
									if (zone.getResourceName().equals(z_cs.getResourceName()))
									{
										zoneIterator.remove();
									}
								}
								if (fabricContainsZonesToRemove != null) {
									// Remove from MAP, the zones that still exist in the Fabric
									Iterator<ResourceInstance> zoneIterator1 = fabricContainsZonesToRemove
											.keySet().iterator();
									while (zoneIterator1.hasNext()) {
										ResourceInstance zone = zoneIterator1.next();
										if (zone.getResourceName().equals(z_cs.getResourceName())) {
											zoneIterator1.remove();
										}
									}
								}

								if (zonesInMemberOfZoneSetToRemove != null) {
									// Remove from MAP, the zones that still exist in the ZoneSet
									Iterator<ResourceInstance> zoneIterator1 =
											zonesInMemberOfZoneSetToRemove.keySet().iterator();
									while (zoneIterator1.hasNext())
									{
										ResourceInstance zone = zoneIterator1.next();
										if (zone.getResourceName().equals(z_cs.getResourceName()))
										{
											zoneIterator1.remove();
										}
									}
								}

								if (logger.isLoggable(Level.FINEST)) {
									String description = "Listing of zones to remove from RCS after " +
											"removing zone " + z_cs.getResourceName()
											+ " ID: " + z_cs.getResourceId() + ": ";
									logListContents(description, zonesToRemoveFromRCS);
									if (zonesInMemberOfZoneSetToRemove != null) {
										description = "Listing of zones to remove Zone->memberOf->" +
												"ZoneSet relationship from RCS: ";
										logListContents(description, zonesInMemberOfZoneSetToRemove.keySet());
									}
									if (fabricContainsZonesToRemove != null) {
										description = "Listing of zones to remove " +
												"Fabric->contains->Zone relationship from RCS: ";
										logListContents(description, fabricContainsZonesToRemove.keySet());
									}
								}

								try {
									if (tmpZoneID != null) {
										z_cs.setProperty(new Property("Name",
												new String(
												tmpZoneID),
												1));
									}
									if (tmpZoneName != null) {
										z_cs.setProperty(new Property("DisplayName", new String(
												tmpZoneName),
												1));
									}
									z_cs.setProperty(new Property("Active",
											Boolean.valueOf(zoneActive),
											15));
									z_cs.setProperty(new Property("ZoneType",
											new Short(zoneType),
											6));
									setSourceTokenProperty(tmpZoneVIEW_ID, z_cs);
									fabricCollection.addResourceInstance("Zone", z_cs);

									if (!relationshipExists_zone) {
										addRelationship(fabricCollection, cs,
												"contains", z_cs);
									}
									if (!relationshipExists_zoneInZoneSet) {
										addRelationship(fabricCollection, z_cs,
												"memberOf", zs_cs);
									}
								} catch (ResourceCollectionException e) {
									logger.logp(Level.WARNING, CLASSNAME, METHOD,
											"Exception adding property attributes to "
													+ resourceName);
									logStackTrace(e);
								}
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CLASSNAME, METHOD,
											"\n\n Zone population created with "
													+ tmpZoneName + " "
													+ tmpZoneActive + " "
													+ tmpZoneType + "\n\n\n");
								}

								// Add/update port resource instance to the caching service as child of the zone
								// just added or updated
								PortIDs = info.zoneMappings.get(tmpZoneID);

								// Get previous list of FC Ports that were members of this zone.
								List<ResourceInstance> p_csList = ResourceDBUtils.getRelatedRIs(
										resourceCachingService, z_cs, "memberOf", "FCPort");

								List<ResourceInstance> zoneMemberList = ResourceDBUtils.getRelatedRIs(
										resourceCachingService, z_cs, "memberOf", "ZoneMember");

								// If any FCPort resources were member of this zone previously,
								// copy them to the portsNotInZone list as default behaviour is to
								// remove previous FC Ports from the zone, unless they are found within
								// this zone when the TPC zone resources are processed
								List<ResourceInstance> portsNotInZone = null;
								// A copy, so the removals below do not change p_csList. It stays
								// null when the cache returns no ports, and then no port links are
								// removed.
								if (p_csList != null) {
									portsNotInZone = new LinkedList<ResourceInstance>(p_csList);
								}
								if (PortIDs != null && !PortIDs.isEmpty()) {

									String[] Pids = PortIDs.toArray(new String[PortIDs
											.size()]);

									for (int k = 0; k < Pids.length; k++) {

										String tmpPortID = new String(Pids[k]);
										boolean isPortConnectedToFabric = info.isPortConnectedToFabric(
												Pids[k]);

										ResourceInstance p_cs = null;

										resourceName = tmpPortID;

										boolean relationshipExists_p_cs = false ;

										// Get existing p_cs from caching module if it exists                                              
										try {
											// Ports are matched by PermanentAddress, and only
											// among ports already memberOf this zone.
											p_cs = ResourceDBUtils.getResourceByProperty(
													resourceName, p_csList, "PermanentAddress");
											if (p_cs == null) {
												// No record of existing domaain instance
												if (logger.isLoggable(Level.FINE)) {
													logger.logp(
															Level.FINE,
															CLASSNAME,
															METHOD,
															"ResourceDBUtils.getResourceByProperty() to get the FCPort instance: "
																	+ "null");
												}
											}
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the fcport RI threw an exception." +
															"  We will continue and create a new fcport RI. " +
															"Exception = " + e.getMessage());
										}

										if (p_cs == null) {
											// only create a port resource for ports connected to the fabric
											if (isPortConnectedToFabric == true) {
												p_cs = new ResourceInstance(
														resourceName,
														null, "FCPort");
											}
										} else {

											ResourceReference[] fcPortZones = resourceCachingService.getRelatedReferences(
													p_cs.getResourceReference(), "memberOf", "Zone");
											for (ResourceReference zone : fcPortZones) {
												if (zone.equals(z_cs.getResourceReference())) {
													relationshipExists_p_cs = true ;
												}
											}
										}

										ResourceInstance zoneMemberResource = null;
										// Looks for the member among those already memberOf this
										// zone; a member found only elsewhere gets a new instance
										// here.
										zoneMemberResource = ResourceDBUtils.getResourceByProperty(
												resourceName, zoneMemberList, "Name");

										// if not found for this zone, create new resource
										if (zoneMemberResource == null) {
											zoneMemberResource = new ResourceInstance(resourceName, null,
													"ZoneMember");
										}

										// Remove from list, the zones members that still exist
										Iterator<ResourceInstance> zoneMemberIterator = zoneMembersNotInZones.iterator();
										while (zoneMemberIterator.hasNext()) {
											ResourceInstance zoneMember = zoneMemberIterator.next();
											if (zoneMember.getResourceName().equals(zoneMemberResource.getResourceName())) {
												zoneMemberIterator.remove();
											}
										}


										ResourceInstance myZoneMember = null;

										try {
											// This lookup searches every ZoneMember in the cache,
											// not only this zone's. When nothing is found,
											// myZoneMember is null and the HashMap lookup below
											// returns null, so the step is skipped.
											myZoneMember = ResourceDBUtils.getResourceByProperty(
													tmpPortID, zoneMemberCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zonemember RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Remove resource from others' list if others list is not empty
										HashSet<ResourceInstance> zonesForZoneMemberSet =
												zoneMembersInMemberOfZoneToRemove.get(myZoneMember);
										if (zonesForZoneMemberSet != null) {

											Iterator<ResourceInstance> zoneIterator1 =
													zonesForZoneMemberSet.iterator();
											while (zoneIterator1.hasNext())
											{
												ResourceInstance zone = zoneIterator1.next();
												// Keeps this member's memberOf link to the current
												// zone; only zones left in the set lose the link.
												if (zone.getResourceName().equals(z_cs.getResourceName()))
												{
													zoneIterator1.remove();
												}
											}
											zoneMembersInMemberOfZoneToRemove.put(myZoneMember,
													zonesForZoneMemberSet);
										}

										// Fill out properties of zoneMember resource
										zoneMemberResource.setExistence(true);
										zoneMemberResource.setProperty(new Property("Name",
												tmpPortID,
												1));

										zoneMemberResource.setProperty(new Property("ConnectivityType",
												Short.valueOf((short) 0),
												6));
										zoneMemberResource.setProperty(new Property("ConnectivityID",
												tmpPortID,
												1));

										zoneMemberResource.setProperty(new Property("InstanceID",
												"ZoneMember:" + tmpPortID,
												1));


										if (logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE, CLASSNAME, METHOD,
													"Adding ZoneMember " + tmpPortID
													+ " with connectivity type " + 0
													+ " with connectivity ID " + tmpPortID);
										}

										// Add zoneMember to collection - will be updated into DB at the end of method.
										fabricCollection.addResourceInstance("ZoneMember", zoneMemberResource);

										// Lookup the zone
										ResourceInstance tempZone = null;
										try {
											tempZone = ResourceDBUtils.getResourceByProperty(tmpZoneID, zoneCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zone RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Lookup the ZoneMember
										ResourceInstance tempZoneMember = null;
										try {
											tempZoneMember = ResourceDBUtils.getResourceByProperty(tmpPortID, zoneMemberCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zonemember RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Check to see if this relationship already exists
										boolean relationship_exists = false;
										// When either end is not yet cached, the link cannot
										// exist, so it is always added.
										if (tempZone != null && tempZoneMember != null) {
											// Check cache for existing relationship
											relationship_exists = ResourceDBUtils.dcmRelationshipExists(
													resourceCachingService, tempZoneMember, tempZone, "memberOf");
										} else {
											relationship_exists = false;
										}

										// If the memberOf relationship does not exist, then create it.
										// The memberOf relationship is between ZoneMember and Zone
										if (relationship_exists == false) {
											addRelationship(fabricCollection, zoneMemberResource, "memberOf", z_cs);

										}

										// relationshipExists_p_cs is true only for a port found in
										// p_csList, so portsNotInZone is non-null here.
										if (relationshipExists_p_cs == true) {
											// Remove resource from portsNotInZone list if its still
											// part of this zone
											portsNotInZone.remove(p_cs);
										}
									}
								} else {
									if (logger.isLoggable(Level.WARNING)) {
										logger.logp(Level.WARNING, CLASSNAME, METHOD,
												"No ports in zone:" + tmpZoneID);
									}
								}
								// Remove previous ports from zone if they are not
								// currently part of the zone as per TPC.
								if (portsNotInZone != null && portsNotInZone.size() > 0) {
									for (ResourceInstance fcp : portsNotInZone) {

										ResourceFilter srcFilter = new ResourceFilter(
												fcp.getResourceId(), "FCPort");
										ResourceFilter tgtFilter = new ResourceFilter(
												z_cs.getResourceId(), "Zone");
										RelationshipFilter relFilter = new RelationshipFilter(
												"memberOf");
										relFilter.setSourceResourceFilter(srcFilter);
										relFilter.setTargetResourceFilter(tgtFilter);
										RelationshipListCriteria crit = new RelationshipListCriteria();
										crit.addRelationshipFilter(relFilter);
										// Fetches the cached FCPort memberOf Zone link so that it
										// can be added again with existence false. Only the first
										// match is used.
										RelationshipInstance[] rel = resourceCachingService.getRelationships(crit);
										if (rel != null && rel.length != 0) {
											rel[0].setExistence(false);
											fabricCollection.addRelationshipInstance("memberOf", rel[0]);
										} else {
											String logMsg = "WARNING: "
													+ "No relation between Zone "
													+ tmpZoneName + " and FCPort "
													+ fcp.getResourceName()
													+ " found.";
											logger.logp(
													Level.WARNING, CLASSNAME, METHOD,
													logMsg);
										}
									}
								}
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CLASSNAME, METHOD,
											"\n\n Zone population End with "
													+ tmpZoneName + " "
													+ tmpZoneActive + " "
													+ tmpZoneType + "\n\n\n");
								}
							}
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASSNAME, METHOD,
									"\n\n ZoneSet population End with "
											+ tmpZoneSetID + "\n\n\n");
						}
					}

				} else {
					if (logger.isLoggable(Level.WARNING)) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"No Zoneset in farbic[" + FabricID + "]");
					}
				}

				if (fabricContainsZoneSetsToRemove != null) {

					if ((fabricContainsZoneSetsToRemove.size() == 0) &&
							logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"No stale ZoneSets to remove.");
					}

					for (ResourceInstance zoneSet :
						fabricContainsZoneSetsToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing ZoneSet " + zoneSet.getResourceName());
						}
						// Zone sets left in the map were not reported by TPC and are added with
						// existence false.
						zoneSet.setExistence(false);
						fabricCollection.addResourceInstance("ZoneSet", zoneSet);
					}
				}

				// A stale zone is added with existence false. Its entries in the two relationship
				// maps are dropped so that no separate relationship removals are built for it.
				for (ResourceInstance zone : zonesToRemoveFromRCS) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Removing Zone" + zone.getResourceName());

					}
					// Remove  zone
					zone.setExistence(false);
					fabricCollection.addResourceInstance("Zone", zone);

					if (zonesInMemberOfZoneSetToRemove != null) {
						// Remove memberOf relationship between zone and ZoneSet
						zonesInMemberOfZoneSetToRemove.remove(zone);
					}

					if (fabricContainsZonesToRemove != null) {
						// Remove contains relationship between Fabric and Zone
						fabricContainsZonesToRemove.remove(zone);
					}
				}

				if (zonesInMemberOfZoneSetToRemove != null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Number of Zones memberOf ZoneSets relationships " +
										"to remove: " + zonesInMemberOfZoneSetToRemove.size());
					}

					for (ResourceInstance zone : zonesInMemberOfZoneSetToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing Zone memberOf ZoneSet relationship for: " +
											zone.getResourceName());
						}
						// Relationships to remove are rebuilt from their two ends with a null ID
						// and existence false.
						RelationshipInstance relationship = new RelationshipInstance(null, "memberOf");
						relationship.setSourceReference(zone);
						relationship.setTargetReference(
								zonesInMemberOfZoneSetToRemove.get(zone));
						relationship.setExistence(false);
						fabricCollection.addRelationshipInstance("memberOf", relationship);
					}
				}

				// Each member-zone pair left in the sets was not confirmed by TPC and gets its
				// memberOf link removed.
				if (!zoneMembersInMemberOfZoneToRemove.isEmpty()) {

					for (ResourceInstance zoneMember :
						zoneMembersInMemberOfZoneToRemove.keySet()) {
						HashSet<ResourceInstance> zoneResources =
								zoneMembersInMemberOfZoneToRemove.get(zoneMember);
						for (ResourceInstance zoneResource : zoneResources) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Removing ZoneMember: " + zoneMember.getResourceName() +
										" memberOf Zone relationship for: " + zoneResource.getResourceName());
							}

							RelationshipInstance relationship = new RelationshipInstance(null, "memberOf");
							relationship.setSourceReference(zoneMember);
							relationship.setTargetReference(zoneResource);
							relationship.setExistence(false);
							fabricCollection.addRelationshipInstance("memberOf", relationship);
						}
					}
				}

				if (fabricContainsZonesToRemove != null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Number of Fabrics contains Zones relationships to remove: " +
										fabricContainsZonesToRemove.size());
					}
					for (ResourceInstance zone : fabricContainsZonesToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing Fabric contains Zone relationship for: " + zone.getResourceName());
						}
						RelationshipInstance relationship = new RelationshipInstance(null, "contains");
						relationship.setSourceReference(fabricContainsZonesToRemove.get(zone));
						relationship.setTargetReference(zone);
						relationship.setExistence(false);
						fabricCollection.addRelationshipInstance("contains", relationship);
					}
				}

				// Zone members seen in the cache but not reported in any zone of this fabric are
				// added with existence false.
				for (ResourceInstance resource : zoneMembersNotInZones) {
					resource.setExistence(false);
					fabricCollection.addResourceInstance("ZoneMember", resource);
				}

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASSNAME, METHOD,
							"Fabric id before run inventory switch: " + FabricID);
				}
				// Add switch instances to the cache
				ResourceCollection brokenSwitchesResourceCollections = new ResourceCollection();
				// Switch inventory gets its own collection, seeded with the fabric so that
				// switches can refer to it.
				brokenSwitchesResourceCollections.addResourceInstance("Fabric", cs);

				// Single-switch mode adds the switch and persists the collection at once, so other
				// switches in the fabric see the new references.
				if (isSingleSwitchInventory) {
					fabricCollection.addResourceInstance("Switch", discoveredResource);
					inventorySwitch(discoveredResource, selectedSwitchID, cs, info, attributes, brokenSwitchesResourceCollections);
					// let other switches in the fabric see the new references
					resourceCachingService.updateResourceCollection(fabricCollection);
				} else {
					HashSet<String> switchIDs = info.switchMappings.get(FabricID);
					if (switchIDs != null && !switchIDs.isEmpty()) {
						String[] SwitchIDs = switchIDs.toArray(new String[switchIDs.size()]);

						for (int i = 0; i < SwitchIDs.length; i++) {
							String tmpSwitchIPAdd = info
									.getSwitchIPAd(SwitchIDs[i]);
							// Only switches with an IP address are created, the same rule used to
							// count switchInFarm for progress.
							if (tmpSwitchIPAdd != null
									&& tmpSwitchIPAdd.length() != 0) {
								createSwitch(info, SwitchIDs[i], cs,
										discoveredResource, chunkPerSwitch, attributes,
										brokenSwitchesResourceCollections);
							}
						}
					}
				}
			}

			////////////////////////////////////////////////////
			// Remove any fabric that was not returned by TPC
			////////////////////////////////////////////////////
			if (fabricsRemovedFromFarm != null && !isSingleSwitchInventory) {
				for (ResourceInstance fabric : fabricsRemovedFromFarm) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Checking for removed fabric resource "
										+ fabric + "accessedVia this TPC farm.");
					}
					// Fabric cleanup needs the RSAP as the accessedVia target; without tpcrsap,
					// stale fabrics are left in place.
					if (tpcrsap != null) {
						cleanupFabric(resourceCachingService, fabric, tpcrsap, fabricCollection);
					}
				}
			}

			// The single write for everything built above, covering both updates and entries with
			// existence false.
			persistResourceCollection(attributes, fabricCollection);

		} catch (DiscoveryIntegratorException th) {
			logger.logp(
        			Level.WARNING, CLASSNAME, METHOD,
        			"Caught throwable when integrateData " + th.toString()
        		);
			logStackTrace(th);
		    // Rethrown after logging so the caller still sees the discovery failure.
		    throw th;
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME, METHOD,
					"Caught throwable when updateResourceCollection " + e.toString());			
			throw e;			
		}

		if ( logger.isLoggable( Level.FINER )) {
	        	logger.exiting( CLASSNAME, METHOD );
	        }

        if ( logger.isLoggable( Level.FINER )) {
    			logger.logp( Level.FINER, CLASSNAME, METHOD, "Completed running inventoryFabric()" );
            logger.exiting( CLASSNAME, METHOD );
        }
	}

}
