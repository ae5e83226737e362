// Stand-in for the host's resource caching service interface (systems-management host, an OSGi service).
package com.ibm.sysmgmt.resource.caching;

import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceReference;

public interface ResourceCachingService {
	ResourceInstance getResource(ResourceReference ref) throws ResourceCachingException;

	ResourceInstance[] getResources(ResourceListCriteria criteria) throws ResourceCachingException;

	ResourceInstance[] getResources(String resourceType) throws ResourceCachingException;

	ResourceReference[] getResourceReferences(ResourceListCriteria criteria) throws ResourceCachingException;

	/** The resources at the other end of relType relationships, whichever end src is; null or "" targetType means any. */
	ResourceInstance[] getRelatedResources(ResourceReference src, String relType, String targetType) throws ResourceCachingException;

	ResourceReference[] getRelatedReferences(ResourceReference src, String relType, String targetType) throws ResourceCachingException;

	RelationshipInstance[] getRelationships(RelationshipListCriteria criteria) throws ResourceCachingException;

	/** The relationships of the type between resources of the two types; null means any. */
	RelationshipInstance[] getRelationships(String relType, String sourceType, String targetType) throws ResourceCachingException;

	void changeResource(ResourceInstance ri) throws ResourceCachingException;

	void removeResource(ResourceReference ref) throws ResourceCachingException;

	void removeResources(ResourceReference[] refs) throws ResourceCachingException;

	void removeRelationship(String relationshipId) throws ResourceCachingException;

	void addRelationships(RelationshipInstance[] rels) throws ResourceCachingException;

	void updateResourceCollection(ResourceCollection collection) throws ResourceCachingException;

	void registerListener(ResourceCachingListener listener, ResourceListCriteria criteria, int eventMask) throws ResourceCachingException;

	void deregisterListener(ResourceCachingListener listener) throws ResourceCachingException;
}
