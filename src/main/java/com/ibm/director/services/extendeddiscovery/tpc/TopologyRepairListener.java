/*
 * Reacts to resource cache notifications by re-creating a missing topology link. Each time
 * resources are added, every one of type FCPort gets an accessedVia relationship to a
 * SCSIProtocolEndpoint. That endpoint is found through ResourceDBUtils by matching the port's
 * PermanentAddress against the endpoint's Name. The relationship is written back through the
 * ResourceCachingService obtained from Activator. Relationship events and resource changes or
 * removals are received but ignored, and missing data or a ResourceCachingException is only
 * logged, so neither stops the rest of the batch.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingListener;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;

import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n" +
"(C) Copyright IBM Corp. 2013 All Rights Reserved.\n\n" +
               "US Government Users Restricted Rights - Use, duplication or\n" +
               "disclosure restricted by GSA ADP Schedule Contract with\n" +
               "IBM Corp.\n\n\n")
public class TopologyRepairListener implements ResourceCachingListener
{
	private static final String CLASSNAME = TopologyRepairListener.class.getName();
	private static final String PKG = TopologyRepairListener.class.getPackage().getName();
	/**
	 * The logger is named after the package, not the class, so its level is set together with the
	 * other classes in the package that use the same name; CLASSNAME only labels the source in
	 * each record.
	 */
	private static final Logger logger = Logger.getLogger(PKG);

	public TopologyRepairListener()
	{
	}
	
	/**
	 * Relationship notifications need no repair work, so this and the next two callbacks do
	 * nothing.
	 */
	public void relationshipsAdded(RelationshipInstance[] rels)
	{}

	public void relationshipsChanged(RelationshipInstance[] oldRels, RelationshipInstance[] newRels)
	{}

	public void relationshipsRemoved(RelationshipInstance[] rels)
	{}

	public void resourcesAdded(ResourceInstance[] ris)
	{
		String METHOD = "resourcesAdded(ResourceInstance[] resources)";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASSNAME, METHOD);
		}

		// Ports are repaired one at a time, each with its own cache update; the type match is
		// exact and case-sensitive, so any other type is skipped.
		for (ResourceInstance resource : ris)
		{
			if (resource.getResourceType().equals("FCPort"))
			{
				restoreAccessedViaRelationship(resource);
			}
		}

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASSNAME, METHOD);
		}
	}
	
	/**
	 * Re-adds the accessedVia relationship between an FCPort and the SCSIProtocolEndpoint
	 * whose Name contains the FCPort's PermanentAddress.
	 * @param fcPortResource
	 */
	private void restoreAccessedViaRelationship(ResourceInstance fcPortResource)
	{
		String METHODNAME = "restoreAccessPointRelationship";

		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASSNAME, METHODNAME, new Object[]{
					fcPortResource.getResourceId()});
		}
	
	
		ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
		
		ResourceCollection fcPortToAccessPointCollection = new ResourceCollection();
		Property pAddrProp = fcPortResource.getProperty("PermanentAddress");
		
		// Without a PermanentAddress there is nothing to match against, so the port is skipped
		// with a warning and no write happens.
		if(pAddrProp!=null && pAddrProp.getValue()!=null)
		{
			//Lookup the target for the relationship in the database.
			ResourceInstance[] SPEs = ResourceDBUtils.getResourceByPropertySubValue(pAddrProp.getValue(),
					"SCSIProtocolEndpoint", "Name");
			
			// Only the first match is linked when several endpoints qualify; no match is logged at
			// FINEST and nothing is written.
			if(SPEs!=null && SPEs.length>0)
			{
				ResourceInstance relatedSPE = SPEs[0];
				RelationshipInstance fcPortAccessedViaAccessPoint = new RelationshipInstance(null, "accessedVia");
				fcPortAccessedViaAccessPoint.setSourceReference(fcPortResource.getResourceReference());
				fcPortAccessedViaAccessPoint.setTargetReference(relatedSPE.getResourceReference());
				fcPortAccessedViaAccessPoint.setExistence(true);
				
				if (logger.isLoggable(Level.FINE))
				{
					logger.logp(Level.FINE, CLASSNAME, METHODNAME, "Restoring accessedVia relationship for FCPort "
							+ fcPortResource.getResourceId() + " to SCSIProtocolEndpoint "
							+  relatedSPE.getResourceId());
					
				}
				// The collection carries this single relationship, filed under the same name as
				// its type.
				fcPortToAccessPointCollection.addRelationshipInstance("accessedVia",
						fcPortAccessedViaAccessPoint);
		
				try
				{
					// A ResourceCachingException is logged as SEVERE and swallowed, so the
					// caller's loop moves on to the next port.
					resourceCachingService.updateResourceCollection(fcPortToAccessPointCollection);
				}
				catch (ResourceCachingException e)
				{
					logger.logp(Level.SEVERE, CLASSNAME, METHODNAME,
							"ZoningRepairListener couldn't restore FCPort accessVia relationship for "
									+ fcPortResource.getResourceId(), e);
				}
		
			}
			else{
				if (logger.isLoggable(Level.FINEST))
				{
					logger.logp(Level.FINEST, CLASSNAME, METHODNAME, "Can't to get related SCSIProtocolEndpoint, "
					+"unable to restore FCPort accessedVia relationship");
					
				}
			}
		}else{
			logger.logp(Level.WARNING, CLASSNAME, METHODNAME, "PermanentAddress is null, "
					+"unable to restore FCPort accessedVia relationship");
		}
	
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASSNAME, METHODNAME);
		}
	
	}

	/**
	 * Changed and removed resources are ignored; only additions trigger a repair.
	 */
	public void resourcesChanged(ResourceInstance[] oldRIs, ResourceInstance[] newRIs)
	{}

	public void resourcesRemoved(ResourceInstance[] ris)
	{}
}
