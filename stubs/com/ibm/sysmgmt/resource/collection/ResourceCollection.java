// Stand-in for the host's resource collection (systems-management host resource model): a batch of resources and relationships to apply to the cache.
package com.ibm.sysmgmt.resource.collection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceCollection {
	private final Map<String, ResourceList> resourceLists = new LinkedHashMap<String, ResourceList>();
	private final Map<String, RelationshipList> relationshipLists = new LinkedHashMap<String, RelationshipList>();

	/** Adding the same instance again has no effect. */
	public void addResourceInstance(String resourceType, ResourceInstance ri) {
		List<ResourceInstance> list = resourceLists.computeIfAbsent(resourceType, t -> new ResourceList()).resources;
		for (ResourceInstance r : list)
			if (r == ri)
				return;
		list.add(ri);
	}

	public void addRelationshipInstance(String relationshipType, RelationshipInstance rel) {
		relationshipLists.computeIfAbsent(relationshipType, t -> new RelationshipList()).relationships.add(rel);
	}

	public ResourceList[] getResourceLists() {
		return resourceLists.values().toArray(new ResourceList[0]);
	}

	public RelationshipList[] getRelationshipLists() {
		return relationshipLists.values().toArray(new RelationshipList[0]);
	}
}
