/*
 * Cache listener that links one disk drive resource to the resources reported as added. It creates
 * a basedOn relationship from the drive to each added resource, in the cache service that was
 * given at construction. Only resourcesAdded does any work, and the other callbacks ignore their
 * events, so removed or changed resources leave existing relationships untouched.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingListener;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n" +
	"(C) Copyright Acme Inc. 1999, 2013"  + 
	" All Rights Reserved." +
	"\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" + 
	"Acme Inc." +
	"\n\n\n")
public class StorageVolumeListener implements ResourceCachingListener
{
	/**
	 * Same logger name as the rest of the package, so tracing for this class follows the package's
	 * log level.
	 */
	private static Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
	private static String CLASSNAME  = StorageVolumeListener.class.getName();	
	
	private ResourceCachingService myCacheSvc = null;
	/**
	 * Source of every relationship this listener creates; it must be non-null by the time
	 * resources with references arrive.
	 */
	private ResourceInstance myDiskDrive = null;
	
	public StorageVolumeListener(ResourceCachingService cacheSvc, ResourceInstance diskDrive)
	{
		myCacheSvc = cacheSvc;
		myDiskDrive = diskDrive;
	}

	/**
	 * Collects one relationship for each added resource, then adds them all in a single cache
	 * call; an empty array leads to no cache call.
	 */
	public void resourcesAdded(ResourceInstance[] resources) 
	{
		final String METHOD = "resourcesAdded";
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "resourcesAdded");	
		//.End code block for tracing................................................................
		List<RelationshipInstance> BasedOnRels = new ArrayList<RelationshipInstance>();
		for (int i = 0; i < resources.length; i++)
		{
			ResourceReference volumeRef = resources[i].getResourceReference();
			
			// Reads DeviceID only when FINE logging is on, and only when the property is present,
			// which avoids dereferencing a missing property.
			if(logger.isLoggable(Level.FINE))
			{
				Property deviceIDProp = resources[i].getProperty("DeviceID");
				if (deviceIDProp!=null)
				{
				String deviceID = (String)resources[i].getProperty("DeviceID").getValueObject();
				logger.logp(Level.FINE, CLASSNAME, METHOD, "StorageVolumeListener::deviceID: "+deviceID);
				}				
			}
			
			// A resource without a reference cannot be a relationship target, so it is skipped.
			if(volumeRef != null)
			{		
				RelationshipInstance relInst = new RelationshipInstance(null, "basedOn");
				// The direction runs from drive to resource: the disk drive is the source and the
				// added resource is the target.
				relInst.setSourceReference(myDiskDrive.getResourceReference());
				relInst.setTargetReference(volumeRef);			
				BasedOnRels.add(relInst);		
			}			
		}

		//Add all basedOn relationships in one invocation.
		if (!BasedOnRels.isEmpty())
		{			
			RelationshipInstance[] relInsts = BasedOnRels.toArray(new RelationshipInstance[BasedOnRels.size()]);
			try
			{
				// One call for the whole batch, so three added resources send three relationships
				// together.
				myCacheSvc.addRelationships(relInsts);
			}
			catch(ResourceCachingException rce)
			{
				// If the batch fails, no relationship is retried; the failure is only logged.
				logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception adding connectedTo relationship instance bet. StorageVolume and DiskDrive: " + rce.getLocalizedMessage());
			}
		}			
		
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "resourcesAdded");	
		//.End code block for tracing................................................................
	}

	public void resourcesChanged(ResourceInstance[] oldResources,
			ResourceInstance[] newResources) {
	}
	
	public void resourcesRemoved(ResourceInstance[] resources) {
	}
	
	public void relationshipsAdded(RelationshipInstance[] relationships) {
	}

	public void relationshipsChanged(RelationshipInstance[] oldRelationships,
			RelationshipInstance[] newRelationships) {
	}

	public void relationshipsRemoved(RelationshipInstance[] relationships) {

	}	
}
