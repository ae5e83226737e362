// Stand-in for the host's manageable element service: the cached resource of a GUID as an endpoint.
package com.ibm.usmi.services.manageableelement;

import com.ibm.director.services.endpoint.storage.mep.StorageEndpoint;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import java.util.ArrayList;
import java.util.List;

public class ManageableElementService implements IManageableElementService {
	private final ResourceCachingService cache;

	public ManageableElementService(ResourceCachingService cache) {
		this.cache = cache;
	}

	/** One element for a cached resource (a storage endpoint for a StorageSubsystem), none otherwise. */
	public List<IManageableElement> getByGUID(String guid) {
		List<IManageableElement> result = new ArrayList<IManageableElement>();
		try {
			ResourceInstance ri = cache.getResource(new ResourceReference(null, guid, null));
			if (ri != null)
				result.add("StorageSubsystem".equals(ri.getResourceType()) ? new StorageEndpoint(cache, ri.getResourceReference())
						: new ManageableEndpoint(cache, ri.getResourceReference()));
		} catch (ResourceCachingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
