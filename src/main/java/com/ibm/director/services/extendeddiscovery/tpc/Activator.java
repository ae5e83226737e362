/*
 * Ties the bundle's life cycle to six OSGi service trackers and keeps the current instance of each
 * tracked service in a field for the rest of the package to use. start stores the bundle context
 * and the static instance, then opens one tracker per service interface, each with this object as
 * its customizer. Every arrival and departure therefore flows through addingService and
 * removedService, which fill and clear the matching field. When a resource caching service
 * arrives, a topology repair listener is registered with it for FCPort resources, and it is
 * deregistered when that service goes away. The getters return the cached field or fall back to
 * asking the tracker, so start must have run before any of them is called.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.tpc.service.ISCDeviceService;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingListener;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.IDiscoveryService;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import com.ibm.usmi.services.manageableelement.IManageableElementService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
@Copyright("\n\nLicensed Materials - Property of Acme\n\n" +
	"(C) Copyright Acme Inc. 1999, 2013"  + 
	" All Rights Reserved." +
	"\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" + 
	"Acme Inc." +
	"\n\n\n")
public class Activator extends Plugin implements ServiceTrackerCustomizer {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.director.services.extendeddiscovery.tpc"; //$NON-NLS-1$

	// Start code block for tracing
	// ------------------------------------------------------
	private static final String CLASSNAME = Activator.class.getName();
	/**
	 * Package name, used as the logger name; the listener and port classes name their loggers with
	 * the same string, so they all share one logger.
	 */
	private static final String PKG = Activator.class.getPackage().getName();
	// End code block for tracing
	// ------------------------------------------------------

	// The shared instance
	private static Activator plugin;
	/**
	 * Set in start before any tracker opens, because addingService and removedService use it to
	 * get and release the service objects.
	 */
	private BundleContext theContext = null;

	private static Logger logger = Logger.getLogger(PKG);
	
	/**
	 * Each service field below is paired with the tracker that fills it: addingService writes the
	 * field, removedService clears it, and the getter falls back to the tracker while the field is
	 * null.
	 */
	private ResourceCachingService resourceCachingService = null;
	private ServiceTracker resourceCachingServiceTracker = null;
	
	private ISVCCLIService isvcliService = null;
	private ServiceTracker isvcliServiceTracker = null;

	private ISCDeviceService deviceService = null;
	private ServiceTracker deviceServiceTracker = null;

	private IManageableElementService meService;
	private ServiceTracker meServiceTracker = null;
	
	private IDiscoveryService discoveryService = null;
	private ServiceTracker  discoveryServiceTracker = null;

	private IDiscoveryIntegratorService disIntService = null;
	private ServiceTracker  disIntServiceTracker = null;
	/**
	 * Kept so that removedService can deregister the same listener instance that registerListeners
	 * created; it is replaced each time a resource caching service arrives.
	 */
	private ResourceCachingListener m_TopologyRepairListener    = null;
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// Start code block for tracing
		// ------------------------------------------------------
		String methodName = "start";
		if ( logger.isLoggable(Level.FINER) )
			logger.entering(CLASSNAME, "start");
		// End code block for tracing
		// ------------------------------------------------------		
		super.start(context);
		// Must be assigned before the trackers open, because open can call addingService at once
		// for services already registered, and that method reads theContext.
		theContext = context;
		// Published for getDefault only after super.start has returned without throwing.
		plugin = this;
		
		// Tracking by interface name with this as customizer sends each matching service through
		// addingService; all six trackers share that one callback, which tells the services apart
		// by type.
		this.deviceServiceTracker = new ServiceTracker(context, ISCDeviceService.class.getName(), this);
		this.deviceServiceTracker.open();
		
		this.discoveryServiceTracker = new ServiceTracker(context, IDiscoveryService.class.getName(), this);
		this.discoveryServiceTracker.open();

		this.resourceCachingServiceTracker = new ServiceTracker(context, ResourceCachingService.class.getName(), this);
		this.resourceCachingServiceTracker.open();
		
		this.meServiceTracker = new ServiceTracker(context, IManageableElementService.class.getName(), this);
		this.meServiceTracker.open();
		
		this.isvcliServiceTracker = new ServiceTracker(context, ISVCCLIService.class.getName(), this);
		this.isvcliServiceTracker.open();
		
		this.disIntServiceTracker = new ServiceTracker(context, IDiscoveryIntegratorService.class.getName(), this);
		this.disIntServiceTracker.open();

		// Start code block for tracing
		// ------------------------------------------------------
		if ( logger.isLoggable(Level.FINER) )
			logger.exiting(CLASSNAME, "start");			
		// End code block for tracing
		// ------------------------------------------------------	
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Start code block for tracing
		// ------------------------------------------------------
		String methodName = "stop";
		if ( logger.isLoggable(Level.FINER) )
			logger.entering(CLASSNAME,"stop");			
		// End code block for tracing
		// ------------------------------------------------------					
		plugin = null;
		// Closing a tracker calls removedService for each service it still tracks, so the fields
		// are cleared, the caching listener is deregistered and the services are released before
		// super.stop runs. The null checks cover a start that threw before every tracker was
		// created.
		if (this.deviceServiceTracker != null) this.deviceServiceTracker.close();
		if (this.discoveryServiceTracker != null) this.discoveryServiceTracker.close();
		if (this.resourceCachingServiceTracker != null) this.resourceCachingServiceTracker.close();
		if (this.meServiceTracker != null) this.meServiceTracker.close();
		if (this.isvcliServiceTracker != null) this.isvcliServiceTracker.close();
		if (this.disIntServiceTracker != null) this.disIntServiceTracker.close();
		super.stop(context);
		// Start code block for tracing
		// ------------------------------------------------------
		if ( logger.isLoggable(Level.FINER) )
			logger.exiting(CLASSNAME,"stop");			
		// End code block for tracing
		// ------------------------------------------------------		
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start has run and again after stop.
		return plugin;
	}

	/**
	 * Returns the bundle context
	 * 
	 * @return the bundle context
	 */
	public BundleContext getBundleContext() {
		return theContext;
	}
	
	/**
	 * Returns the field set by addingService. If the field is null, asks the tracker, which yields
	 * the highest-ranked tracked service or null when none is tracked, and caches that answer.
	 * Calling this before start throws NullPointerException because the tracker has not been
	 * created yet.
	 */
	public ISVCCLIService getIsvcliService() {
		if (this.isvcliService == null)
			this.isvcliService = (ISVCCLIService) this.isvcliServiceTracker.getService();
		return isvcliService;
	}

	/**
	 * Same lazy lookup as getIsvcliService; the result can still be null when no such service is
	 * registered.
	 */
	public ResourceCachingService getResourceCachingService() {
		if (this.resourceCachingService == null)
			this.resourceCachingService = (ResourceCachingService) this.resourceCachingServiceTracker.getService();
		return resourceCachingService;
	}
 
	public IDiscoveryService getDiscoveryService() {
		if (this.discoveryService == null)
			this.discoveryService = (IDiscoveryService) this.discoveryServiceTracker.getService();
		return discoveryService;
	}
	
	public IManageableElementService getElementService() {
		if (this.meService == null)
			this.meService = (IManageableElementService)this.meServiceTracker.getService();
		return meService;
	}
	
	public ISCDeviceService getSCDeviceService() {
		if (this.deviceService == null)
			this.deviceService = (ISCDeviceService)this.deviceServiceTracker.getService();
		return deviceService;
	}

	public IDiscoveryIntegratorService getDiscoveryIntegratorService() {
		if (this.disIntService == null)
			this.disIntService = (IDiscoveryIntegratorService) this.disIntServiceTracker.getService();
		return disIntService;
	}
	
	/**
	 * Called by each tracker when a matching service appears, and the object returned is what the
	 * tracker keeps. If getService yields null because the service went away in the meantime, no
	 * field changes and the null return tells the tracker not to track it.
	 */
	public Object addingService(ServiceReference servRef) {
		final String METHOD = "addingService";
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "addingService");	
		//.End code block for tracing................................................................

		Object service = this.theContext.getService(servRef);

		// The type checks run in order and the first match wins, so a service that implements
		// several of these interfaces fills only the first matching field. Only the caching
		// service triggers listener registration.
		if (service instanceof ResourceCachingService) {
			this.resourceCachingService = (ResourceCachingService) service;
			registerListeners(this.resourceCachingService);
		} else if (service instanceof ISVCCLIService)
			this.isvcliService = (ISVCCLIService) service;
		else if (service instanceof IDiscoveryService)
			this.discoveryService = (IDiscoveryService) service;
		else if (service instanceof IManageableElementService)
			this.meService = (IManageableElementService) service;
		else if (service instanceof IDiscoveryIntegratorService)
			this.disIntService = (IDiscoveryIntegratorService) service;
		else if (service instanceof ISCDeviceService)
			this.deviceService = (ISCDeviceService) service;
		
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME,"addingService");	
		//.End code block for tracing................................................................
		return service;
	}
	
	/**
	 * Property changes are ignored, so the cached fields keep their current service.
	 */
	public void modifiedService(ServiceReference servRef, Object service) {

	}
	
	/**
	 * Called by a tracker when a tracked service goes away or the tracker closes; clears the field
	 * of the matching type so that the getters fall back to the tracker.
	 */
	public void removedService(ServiceReference servRef, Object service) {
		final String METHOD = "removedService";
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "removedService");	
		//.End code block for tracing................................................................
		
		if (service instanceof ResourceCachingService) {
			try {
				// Skips deregistration when either the caching service or the listener is not
				// held.
				if ((this.resourceCachingService != null) && (m_TopologyRepairListener != null))
					resourceCachingService.deregisterListener(m_TopologyRepairListener);
			} catch (ResourceCachingException e) {
				// A failed deregistration is only logged; the field is still cleared and the
				// service is released below.
				logger.logp(Level.WARNING, CLASSNAME, METHOD, e.getLocalizedMessage());
			}
			this.resourceCachingService = null;
		} else if (service instanceof IDiscoveryService)
			this.discoveryService = null;
		else if (service instanceof IManageableElementService)
			this.meService = null;
		else if (service instanceof ISVCCLIService)
			this.isvcliService = null;
		else if (service instanceof IDiscoveryIntegratorService)
			this.disIntService = null;
		else if (service instanceof ISCDeviceService)
			this.deviceService = null;
		
		// Balances the getService call in addingService, because this customizer acquired the
		// service object itself.
		this.theContext.ungetService(servRef);
		
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "removedService");	
		//.End code block for tracing................................................................
	}
	
	/**
	 * Creates a new topology repair listener, stores it for later deregistration and registers it
	 * with the given cache service under criteria that select FCPort resources.
	 */
	private void registerListeners(ResourceCachingService resourceCachingService) {
		final String METHOD = "registerListeners";
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, "registerListeners");	
		//.End code block for tracing................................................................

		m_TopologyRepairListener = new TopologyRepairListener();
		try {

			//register fcport add listener with cache service.
			ResourceListCriteria fcPortCriteria = new ResourceListCriteria("FCPort");
			
            if (logger.isLoggable(Level.FINE))
            	logger.logp(Level.FINE,CLASSNAME,METHOD,"Registering FCPort resource create listener.");
            
			// The listener is stored before this call, so if registration throws, removedService
			// will still try to deregister it.
			resourceCachingService.registerListener(m_TopologyRepairListener , fcPortCriteria, 1);

		} catch (ResourceCachingException e) {
				// A registration failure is logged but not rethrown, so the caching service stays
				// tracked without the listener.
				logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception TPC extended discovery topology repair listener", e);
		}
		//.Start code block for tracing. ............................................................
		if ( logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, "registerListeners");	
		//.End code block for tracing................................................................
	}
}
