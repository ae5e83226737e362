// Stand-in for the host's resource cache listener interface (systems-management host resource caching service).
package com.ibm.sysmgmt.resource.caching;

import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;

public interface ResourceCachingListener {
	void resourcesAdded(ResourceInstance[] resources);

	void resourcesChanged(ResourceInstance[] oldResources, ResourceInstance[] newResources);

	void resourcesRemoved(ResourceInstance[] resources);

	void relationshipsAdded(RelationshipInstance[] relationships);

	void relationshipsChanged(RelationshipInstance[] oldRelationships, RelationshipInstance[] newRelationships);

	void relationshipsRemoved(RelationshipInstance[] relationships);
}
