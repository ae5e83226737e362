/*
 * Cache listener that links a fixed switch port to other SwitchPort resources, matched by name, as
 * new resources are reported. For each added resource it reads the Name property and asks the
 * cache service for SwitchPort references with exactly that Name. When exactly one matches, it
 * builds a connectedTo relationship from the match to the listener's own port. All relationships
 * from one notification go to the cache in a single call, and the other callbacks do nothing.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingListener;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n" +
	"(C) Copyright Acme Inc. 2013"  + 
	" All Rights Reserved." +
	"\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" + 
	"Acme Inc." +
	"\n\n\n")
public class SwitchPortListener implements ResourceCachingListener
{
	private static Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
	private static String CLASSNAME  = SwitchPortListener.class.getName();	
	
	private ResourceCachingService myCacheSvc = null;
	/**
	 * Target of every relationship this listener creates.
	 */
	private ResourceInstance mySwitchPort = null;
	
	public SwitchPortListener(ResourceCachingService cacheSvc, ResourceInstance switchPort)
	{
		myCacheSvc = cacheSvc;
		mySwitchPort = switchPort;
	}

	/*This method is invoked by cache svc to notify the creation of
	ResourceInstances.  For each new resource, the SwitchPort with the
	same Name is looked up and a connectedTo relationship instance from
	that SwitchPort to this listener's switch port is created.*/	
	public void resourcesAdded(ResourceInstance[] resources) 
	{
		final String METHOD = "resourcesAdded";
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "resourcesAdded");	
		//.End code block for tracing................................................................
		List<RelationshipInstance> connectedToRels = new ArrayList<RelationshipInstance>();
		for (int i = 0; i < resources.length; i++)
		{
			// Reset on each pass, so a failed lookup leaves null instead of reusing the result for
			// the previous resource.
			ResourceReference[] portRefs = null;
			//Find the port that is connected to this new switch port node.
			String wwn = (String)resources[i].getProperty("Name").getValueObject();
			// The filter wraps the Name value in single quotes, so a Name of abc gives Name='abc'.
			// A resource without a Name property throws NullPointerException on the line above.
			ResourceListCriteria criteria = new ResourceListCriteria("SwitchPort", null, "Name='"+wwn+"'");

			try
			{
				portRefs = myCacheSvc.getResourceReferences(criteria);
			}
			catch(ResourceCachingException rce)
			{
				// A lookup failure is only logged; portRefs stays null and this resource is
				// skipped.
				logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception retriving SwitchPort ResourceInstance: " + rce.getLocalizedMessage());
			}
			
			// No match and several matches are both skipped, so an ambiguous name creates no link.
			if ((portRefs != null) && (  portRefs.length == 1 ))
			{		
				RelationshipInstance relInst = new RelationshipInstance(null, "connectedTo");
				// The found port is the source and this listener's port is the target.
				relInst.setSourceReference(portRefs[0]);
				relInst.setTargetReference(mySwitchPort);
				connectedToRels.add(relInst);		
			}			
		}
		
		if (!connectedToRels.isEmpty())
		{			
			RelationshipInstance[] relInsts = connectedToRels.toArray(new RelationshipInstance[connectedToRels.size()]);
			try
			{
				// All links from this notification are added at once; if the call fails, the whole
				// batch is logged and dropped.
				myCacheSvc.addRelationships(relInsts);
			}
			catch(ResourceCachingException rce)
			{
				logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception adding connectedTo relationship instance bet. SwitchPort: " + rce.getLocalizedMessage());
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
