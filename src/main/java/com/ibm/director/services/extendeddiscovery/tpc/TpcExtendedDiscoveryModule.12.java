package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.TPCException;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCRuntimeException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\n" 
	+ "Licensed Materials - Property of IBM\n\n"
	+ "(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\n"
	+ "US Government Users Restricted Rights - Use, duplication or\n"
	+ "disclosure restricted by GSA ADP Schedule Contract with\n"
	+ "IBM Corp.\n\n"
	+ "\n")

public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule
{

	/**
	 * Use this Logger for all log messages from this Class.
	 */
	private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc"); //$NON-NLS-1$

	private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.
	getName(); //$NON-NLS-1$
	
	/**
	 * map storage volumes to the FC ports they are assigned to, and add the
	 * server uses volume relationship where the FC port belongs to a server
	 * 
	 * @param storageVolumes
	 *            the list of storage volume resource
	 */
	private void createStorageVolumeToFCPortRelationship(
			List<ResourceInstance> storageVolumes,
			IDiskManagerService diskProxy,
			ExtendedDiscoveryModuleAttributes attributes) {
		String METHOD = "createStorageVolumeToFCPortRelationship";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, "createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
		}
		
		List<ResourceCollection> resultList = new ArrayList<ResourceCollection>();

		/*
		 * If the list is null or empty, log a warning and return.
		 */
		if (storageVolumes == null || storageVolumes.size() == 0) {
			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "Volume list was null or empty.  Cannot create relationship between volume and assigned host."); //$NON-NLS-1$ //$NON-NLS-2$

			/*
			 * Log the exit before returning
			 */
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME,
						"createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
			}

			// Return because there are no storage volumes.
			return;
		}

		/*
		 * Don't bother doing anything else unless we have an
		 * IDiskManagerService object.
		 */
		if (diskProxy == null) {

			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "The diskProxy was null.  We cannot connect to the TPC to find out which host wwpns that the specified volumes are assigned too."); //$NON-NLS-1$ //$NON-NLS-2$

			/*
			 * Log the exit before returning
			 */
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME,
						"createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
			}

			// Return because we don't have the diskProxy
			return;
		}

		/*
		 * Get the resources that we need to set
		 */
		ResourceCachingService rcs = Activator.getDefault()
				.getResourceCachingService();
		String[] volumeids = new String[storageVolumes.size()];

		// A null volume leaves a null slot instead of being skipped, so volumeids stays
		// index-aligned with storageVolumes and with the wwpns array returned for it.
		for (int i = 0; i < storageVolumes.size(); i++) {
			if (storageVolumes.get(i) != null) {
				volumeids[i] = storageVolumes.get(i).getProperty("Name").getValue(); //$NON-NLS-1$
			}
		}

		// The filter map is never filled; it is only logged and passed through, so the assignment
		// query runs unfiltered.
		final java.util.HashMap filters = new java.util.HashMap();

		// for debug purpose: generating the parameters string
		String volIDString = null;
		for (int index = 0; index < volumeids.length; index++) {
			if (index == 0)
				volIDString = volumeids[index];
			else
				volIDString = volIDString + ", " + volumeids[index]; //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.logp(
					Level.INFO,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "Calling TPC getStoragevolumeAssignments with parameters:\nvolumeIDs = " + volIDString + "\n" + "filters = " + filters); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}

		
		
		RelationshipInstance[] existingMappings = null;
		try {
			// Fetch every cached volume-to-port mapping so the ones for the volumes in this call
			// can be dropped and rebuilt from the current assignments.
			existingMappings = rcs.getRelationships("mappedTo","StorageVolume","FCPort"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't retrieve the existed FCPort to volume mapping relationships due to RCS exception.", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		//clean up the existing mapping and rebuild them in case the mapping has been updated
        if(existingMappings!=null){
			// Only relationships whose source volume is in volumeids are removed; mappings of
			// other volumes stay untouched. If the fetch failed, nothing is removed and new
			// mappings are added on top of the cached ones.
			for(RelationshipInstance rel:existingMappings){
				String volId  = rel.getSourceReference().getResourceName();
				boolean exist = false;
				for(String tempId:volumeids){
					if(tempId.equals(volId)){
						exist = true;
						break;
					}
				}
				if(exist){
					String relId = rel.getRelationshipId();
					try {
						rcs.removeRelationship(relId);
					} catch (ResourceCachingException e) {
						logger.logp(Level.WARNING, CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't remove the relationship with id " + relId +", Relationship Instance:\n" + rel, e); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
        }
		/*
		 * Call the getStorageVolumeAssignments() method. If any exception
		 * happen, log the corresponding message. Then continue
		 * 
		 */
		HashMap[] wwpns = null;
		try {
			wwpns = diskProxy.getStorageVolumeAssignments(
					volumeids, filters);
		} catch (TPCException e) {
			logger.logp(Level.SEVERE, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve the volume assignment due to TPC Exception.", e); //$NON-NLS-1$
		} catch (TPCRuntimeException e) {
			logger.logp(Level.SEVERE, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve the volume assignment due to TPC Runtime Exception.", e); //$NON-NLS-1$
		}

		/*
		 * If the wwpns array is null, log a warning, then return.
		 */
		if (wwpns == null) {
			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "The wwpns HashMap or fcports list was empty or null.  SV Uses VS relationships not created."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		/*
		 * Retrieve a list of FC Ports from the Resource Caching Service
		 */
		ResourceInstance[] fcports = null;
		try {
			fcports = rcs.getResources("FCPort"); //$NON-NLS-1$
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve existed FC Port due to RCS Exception.", e); //$NON-NLS-1$
		}

		/*
		 * Check to see that we got a list of ports.
		 */
		if (fcports == null || fcports.length == 0) {
			logger.logp(Level.WARNING, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"The fcports array is empty."); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.logp(
					Level.INFO,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "We will traverse through the wwpns hashmap to find the matching fcports."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Memoizes the server lookup per FC port, because several volumes usually share a port. A
		// null result is cached too, but a lookup that throws is not, so it is retried for the
		// next WWPN on that port.
		Map<ResourceInstance, ResourceInstance[]> fcportServCache = new HashMap<ResourceInstance, ResourceInstance[]>();
		
		ResourceCollection mappingCol = new ResourceCollection();
		// Counts entries added to mappingCol: 1 per volume, 2 per Server plus Uses, and 2 per
		// FCPort plus mappedTo. For example, a volume with 3 WWPNs that all resolve to a
		// non-dedicated server adds 1 + 3 * (2 + 2) = 13.
		int mappingCounter = 0;
		// We are traversing through the wwpns array based on the assumption
		// that the #'s of the storage volumes input, the wwpns returned, and
		// the physical array connected up to the host correspond on their
		// indexes.
		for (int i = 0; i < wwpns.length; i++) {
			// wwpns[i] holds the assignments for storageVolumes.get(i), so both arrays must keep
			// the same order.
			ResourceInstance relatedVolume = storageVolumes.get(i);

			mappingCol.addResourceInstance("StorageVolume", relatedVolume); //$NON-NLS-1$
			mappingCounter++;
			// Traverse through this current HashMap in the wwpns array getting
			// the WWPN values.
			Iterator wwpndit = wwpns[i].keySet().iterator();
			while (wwpndit.hasNext()) {
				// Get the WWPN at the iterator.
				Object wwpn = wwpndit.next();

				// The keys of each assignment map are WWPN strings; the values are not used.
				String currentWWPN = (String) wwpn;

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASSNAME,
							"createStorageVolumeToFCPortRelationship", "Search for volume [" + relatedVolume.getResourceName() + "] to WWPN [" + currentWWPN + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				// This will keep track of the fcport we find that this wwpn
				// corresponds to.
				ResourceInstance foundFcport = null;
				/*
				 * Get the FCPort resource that this WWPN is assigned to and
				 * search the current wwpn for a match with the permanentAddress
				 * property of the fcport resource.
				 */
				if (fcports != null) {
					for (ResourceInstance fcport : fcports) {
						String permanentAddress = fcport.getProperty(
								"PermanentAddress").getValue(); //$NON-NLS-1$
						Property networkAddressesProp = fcport.getProperty("NetworkAddresses"); //$NON-NLS-1$
						String networkAddresses = null;
						if(networkAddressesProp != null){
							networkAddresses = networkAddressesProp.getValue();
						}						
						// A port matches if its PermanentAddress equals the WWPN ignoring case, or
						// if the upper-cased NetworkAddresses text contains the WWPN anywhere. The
						// first matching port wins.
						if (permanentAddress.equalsIgnoreCase(currentWWPN) || (networkAddresses != null && networkAddresses.toUpperCase().contains(currentWWPN))) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(
										Level.FINEST,
										CLASSNAME,
										"createStorageVolumeToFCPortRelationship", "the wwpn of " + wwpn + " is same with the permanentAddress of " + permanentAddress); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							foundFcport = fcport;

							break;
						}
					}
				}

				if (foundFcport != null) {
					/*
					 * Check the FCPort Server container to determine if the FC
					 * Port has a Dedicated Server container. If so, we cannot
					 * add the relationship from the server to the storage
					 * volume.
					 */
					ResourceInstance[] fcportServ = null;
					if(fcportServCache.containsKey(foundFcport)){
						fcportServ=fcportServCache.get(foundFcport);
					} else {
						try {
							fcportServ = rcs.getRelatedResources(
									foundFcport.getResourceReference(),
									"contains", "Server"); //$NON-NLS-1$//$NON-NLS-2$
							fcportServCache.put(foundFcport,fcportServ);
						} catch (ResourceCachingException e) {
							logger.logp(
									Level.WARNING,
									CLASSNAME,
									"createStorageVolumeToFCPortRelationship", "Can't retrieve server container from FC Port due to RCS Exception.", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					/*
					 * If there is no dedicated server and we found the fcport,
					 * create the uses relationship from the server
					 * to the volume.
					 */
					if (fcportServ != null && fcportServ.length > 0
							&& fcportServ[0].getProperty("Dedicated") == null) { //$NON-NLS-1$
						if (logger.isLoggable(Level.INFO)) {
							logger.logp(Level.INFO, CLASSNAME,
									"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
									"Found a match between fcport " //$NON-NLS-1$
											+ foundFcport.getResourceName()
											+ " and " + volumeids[i]); //$NON-NLS-1$

						}
						
						mappingCol.addResourceInstance("Server", fcportServ[0]); //$NON-NLS-1$
						// Create relationship between the server and the
						// storagevolume
						addRelationship(mappingCol, fcportServ[0], "Uses", //$NON-NLS-1$
								relatedVolume);
						mappingCounter = mappingCounter + 2;
					}//end of if
				} else {
					/*
					 * We did not find an FC Port.  We need to add a placeholder
					 * FC Port resource instance.
					 */
					foundFcport = new ResourceInstance(currentWWPN, null, "FCPort");
					try{
						foundFcport.setProperty(new Property("Name", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("DeviceID", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("PermanentAddress", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("Speed", new Long(0), 8));
						foundFcport.setProperty(new Property("PortType", new Short("0"), 6));						
					} catch(ResourceCollectionException rce){
						// The placeholder is still added with whatever properties were set before
						// the failure.
						logger.logp(Level.WARNING,
								CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't set property for place holder FC Port due to RCS Exception.",rce);
					}
				}//else
				
				mappingCol.addResourceInstance("FCPort", foundFcport); //$NON-NLS-1$
				addRelationship(mappingCol, relatedVolume,
						"mappedTo", foundFcport); //$NON-NLS-1$
				
				mappingCounter = mappingCounter + 2;
			} // End Inner While iteration through the HashMap keyset
			
			// The count is checked only after a whole volume, so a batch closes at the first
			// volume boundary at or past 5000 entries and may exceed that by one volume's entries.
			if (mappingCounter >= 5000){
				mappingCounter = 0;
				resultList.add(mappingCol);
				mappingCol = new ResourceCollection();
			}
		} // End Outer For loop through the wwpns array
		
		// Flushes the last partial batch; when the count is zero, the last batch already went into
		// resultList above.
		if (mappingCounter > 0){
			resultList.add(mappingCol);
		}
		
		// Batches are integrated in order. The catch sits outside the loop, so one failure skips
		// every batch after it.
		try{
			for(ResourceCollection col: resultList){
				this.IntegrateStorageData(col, attributes);
			}
		} catch (DiscoveryIntegratorException die){
			logger.logp(Level.SEVERE, CLASSNAME, "createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"RCS exception occur when integrate the mapping data.", die); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, "createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
		}

		return;
	}

	/**
	 * Retrieve the list of CIMOMs that manage switches.
	 */
	private List<CIMOM> getCIMOMsForSwitch(IFabricManagerService service,
			String switchIdFilter) {

		String methodName = "getCIMOMsForSwitch"; //$NON-NLS-1$
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, "getCIMOMsForSwitch"); //$NON-NLS-1$
		}

		// define the returned value
		List<CIMOM> switchCimomList = new ArrayList<CIMOM>();
		try {
			CIMOM[] cimoms = service.getCIMOMs();
			logger
					.logp(Level.FINEST, CLASSNAME, methodName,
							"the managed CIMOMs : " + Arrays.asList(cimoms)); //$NON-NLS-1$

			for (CIMOM cimom : cimoms) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASSNAME, methodName,
							"retrieving devices for cimom : " + cimom.getServiceUrl()); //$NON-NLS-1$
				}
				/**
				 * Get the devices that are managed by this cimom.
				 */
				List managedDevices = service.getCIMOMtoDevices(cimom
						.getServiceUrl());
				if (managedDevices != null && managedDevices.size() > 0) {
					// traverse through each device
					for (int i = 0; i < managedDevices.size(); i++) {
						// Each device entry is a String array with the device type at index 0 and
						// the device id at index 1.
						String[] deviceInfo = (String[]) managedDevices.get(i);
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, methodName,
									"retriev a device : " + Arrays.asList(deviceInfo)); //$NON-NLS-1$
						}
						// the first element of deviceInfo is the device type,
						// the second one is the device id
						if (deviceInfo[0].equalsIgnoreCase("Switch")) { //$NON-NLS-1$
							// A CIMOM is added once for every matching switch, so a CIMOM managing
							// several switches appears several times in the result when no filter
							// is given.
							if (switchIdFilter == null) {
									switchCimomList.add(cimom);
							} else if (deviceInfo[1].equalsIgnoreCase(switchIdFilter)) {
									switchCimomList.add(cimom);
							} else {
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CLASSNAME, methodName,
											"not match it when the filter is not null"); //$NON-NLS-1$
								}
							}
						}

					} // end of inner loop for each device
				} else {
					logger
							.logp(
									Level.WARNING,
									CLASSNAME,
									methodName,
									"CIMOM " + cimom.getServiceUrl() + " didn't have any device managed , please run rmdatasource and mkdatasource for the cimom"); //$NON-NLS-1$ //$NON-NLS-2$
				}

			} // end of for loop through the CIMOMs

		} catch (TPCServerException ex) {
			// We will just log the exception and return the CIMOMs found so far
			logger.throwing(CLASSNAME, "getCIMOMsForSwitch", ex); //$NON-NLS-1$ 

		} catch (TPCRemoteException ex) {
			// We will just log the exception and return the CIMOMs found so far
			logger.throwing(CLASSNAME, "getCIMOMsForSwitch", ex); //$NON-NLS-1$ 
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, "getCIMOMsForSwitch"); //$NON-NLS-1$
		}
		return switchCimomList;
	}

	
}
