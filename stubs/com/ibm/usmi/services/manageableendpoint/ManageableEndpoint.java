// Stand-in for the host's manageable endpoint: a cached resource (Farm, Switch, ...) as the host's discovery hands it to a module.
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;

import java.util.Locale;

public class ManageableEndpoint implements IManageableEndpoint {
	protected final ResourceCachingService cache;
	protected final ResourceReference ref;

	public ManageableEndpoint(ResourceCachingService cache, ResourceReference ref) {
		this.cache = cache;
		this.ref = ref;
	}

	public String getGUID() {
		return ref.getResourceId();
	}

	public String getResourceType() {
		return ref.getResourceType();
	}

	/** The property as the cache holds it now; null when it or the resource is gone. */
	public Property getProperty(String name, Locale locale) {
		try {
			ResourceInstance ri = cache.getResource(ref);
			return ri == null ? null : ri.getProperty(name);
		} catch (ResourceCachingException e) {
			return null;
		}
	}

	public void delete() {
		try {
			cache.removeResource(ref);
		} catch (ResourceCachingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lite query: the endpoint is still in the cache (status 5) or not (status 3). */
	public void query(int level, String guid, IExtendedDiscoveryStatusListener listener) {
		ResourceCollectionStatus status = new ResourceCollectionStatus();
		status.setOverallPercentComplete(100);
		status.setOverallStatus(cacheHolds() ? 5 : 3);
		listener.discoveryProgressUpdate(guid, status);
	}

	private boolean cacheHolds() {
		try {
			return cache.getResource(ref) != null;
		} catch (ResourceCachingException e) {
			return false;
		}
	}
}
