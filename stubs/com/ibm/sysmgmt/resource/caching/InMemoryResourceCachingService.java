// Stand-in for the host's resource cache (systems-management host): one in-memory store of resources and relationships.
package com.ibm.sysmgmt.resource.caching;

import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipFilterClause;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipList;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceList;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resources are keyed by id; an added resource without an id takes the id of the cached resource
 * of the same type and (non-empty) name, or a new one. Relationships are kept once per type,
 * source and target. Answers are copies: a change reaches the cache only through changeResource
 * or a collection.
 */
public class InMemoryResourceCachingService implements ResourceCachingService {
	private final Map<String, ResourceInstance> resources = new LinkedHashMap<String, ResourceInstance>();
	private final Map<String, Relationship> relationships = new LinkedHashMap<String, Relationship>();
	private final Map<ResourceCachingListener, ResourceListCriteria> listeners = new LinkedHashMap<ResourceCachingListener, ResourceListCriteria>();
	private int nextId = 1;

	/** A stored relationship: its ends are the cached resources. */
	private static final class Relationship {
		final String id;
		final String type;
		final ResourceInstance source;
		final ResourceInstance target;
		final Property[] properties;

		Relationship(String id, String type, ResourceInstance source, ResourceInstance target, Property[] properties) {
			this.id = id;
			this.type = type;
			this.source = source;
			this.target = target;
			this.properties = properties;
		}

		boolean has(ResourceInstance end) {
			return source == end || target == end;
		}
	}

	// Events of one call, handed to the listeners when it ends.
	private final List<ResourceInstance> added = new ArrayList<ResourceInstance>();
	private final List<ResourceInstance[]> changed = new ArrayList<ResourceInstance[]>();
	private final List<ResourceInstance> removed = new ArrayList<ResourceInstance>();
	private final List<Relationship> relsAdded = new ArrayList<Relationship>();
	private final List<Relationship> relsRemoved = new ArrayList<Relationship>();

	public synchronized ResourceInstance getResource(ResourceReference ref) {
		ResourceInstance stored = find(ref);
		return stored == null ? null : copy(stored);
	}

	public synchronized ResourceInstance[] getResources(ResourceListCriteria criteria) {
		List<ResourceInstance> result = new ArrayList<ResourceInstance>();
		for (ResourceInstance r : resources.values())
			if (matches(criteria, r))
				result.add(copy(r));
		return result.toArray(new ResourceInstance[0]);
	}

	public synchronized ResourceInstance[] getResources(String resourceType) {
		return getResources(new ResourceListCriteria(resourceType));
	}

	public synchronized ResourceReference[] getResourceReferences(ResourceListCriteria criteria) {
		List<ResourceReference> result = new ArrayList<ResourceReference>();
		for (ResourceInstance r : getResources(criteria))
			result.add(reference(r));
		return result.toArray(new ResourceReference[0]);
	}

	public synchronized ResourceInstance[] getRelatedResources(ResourceReference src, String relType, String targetType) {
		List<ResourceInstance> result = new ArrayList<ResourceInstance>();
		ResourceInstance from = find(src);
		for (Relationship rel : relationships.values()) {
			if (from == null || !rel.type.equals(relType) || !rel.has(from))
				continue;
			ResourceInstance other = rel.source == from ? rel.target : rel.source;
			if (targetType == null || targetType.isEmpty() || targetType.equals(other.getResourceType()))
				result.add(copy(other));
		}
		return result.toArray(new ResourceInstance[0]);
	}

	public synchronized ResourceReference[] getRelatedReferences(ResourceReference src, String relType, String targetType) {
		List<ResourceReference> result = new ArrayList<ResourceReference>();
		for (ResourceInstance r : getRelatedResources(src, relType, targetType))
			result.add(reference(r));
		return result.toArray(new ResourceReference[0]);
	}

	public synchronized RelationshipInstance[] getRelationships(RelationshipListCriteria criteria) {
		List<RelationshipInstance> result = new ArrayList<RelationshipInstance>();
		for (Relationship rel : relationships.values())
			for (RelationshipFilter f : criteria.getRelationshipFilters())
				if (rel.type.equals(f.getRelationshipType())
						&& (f.getSourceResourceFilter() == null || matches(f.getSourceResourceFilter(), rel.source))
						&& (f.getTargetResourceFilter() == null || matches(f.getTargetResourceFilter(), rel.target))) {
					result.add(instance(rel));
					break;
				}
		return result.toArray(new RelationshipInstance[0]);
	}

	public synchronized RelationshipInstance[] getRelationships(String relType, String sourceType, String targetType) {
		List<RelationshipInstance> result = new ArrayList<RelationshipInstance>();
		for (Relationship rel : relationships.values())
			if ((relType == null || rel.type.equals(relType)) && (sourceType == null || sourceType.equals(rel.source.getResourceType()))
					&& (targetType == null || targetType.equals(rel.target.getResourceType())))
				result.add(instance(rel));
		return result.toArray(new RelationshipInstance[0]);
	}

	public synchronized void changeResource(ResourceInstance ri) throws ResourceCachingException {
		if (find(ri) == null)
			throw new ResourceCachingException("No cached resource " + ri);
		put(ri);
		fire();
	}

	public synchronized void removeResource(ResourceReference ref) {
		remove(find(ref));
		fire();
	}

	public synchronized void removeResources(ResourceReference[] refs) {
		for (ResourceReference ref : refs)
			remove(find(ref));
		fire();
	}

	public synchronized void removeRelationship(String relationshipId) {
		Relationship rel = relationships.remove(relationshipId);
		if (rel != null)
			relsRemoved.add(rel);
		fire();
	}

	public synchronized void addRelationships(RelationshipInstance[] rels) {
		for (RelationshipInstance rel : rels)
			put(rel);
		fire();
	}

	/** Adds or updates what exists in the collection and removes what is marked as not existing, resources first. */
	public synchronized void updateResourceCollection(ResourceCollection collection) {
		for (ResourceList list : collection.getResourceLists())
			for (ResourceInstance ri : list.getResources())
				if (ri.getExistence())
					put(ri);
				else
					remove(find(ri));
		for (RelationshipList list : collection.getRelationshipLists())
			for (RelationshipInstance rel : list.getRelationships())
				if (rel.getExistence())
					put(rel);
				else {
					Relationship stored = find(rel);
					if (stored != null)
						relsRemoved.add(relationships.remove(stored.id));
				}
		fire();
	}

	public synchronized void registerListener(ResourceCachingListener listener, ResourceListCriteria criteria, int eventMask) {
		listeners.put(listener, criteria);
	}

	public synchronized void deregisterListener(ResourceCachingListener listener) {
		listeners.remove(listener);
	}

	private ResourceInstance find(ResourceReference ref) {
		if (ref == null)
			return null;
		if (ref.getResourceId() != null)
			return resources.get(ref.getResourceId());
		String name = ref.getResourceName();
		if (name == null || name.isEmpty())
			return null;
		for (ResourceInstance r : resources.values())
			if (r.getResourceType().equals(ref.getResourceType()) && name.equals(r.getResourceName()))
				return r;
		return null;
	}

	private Relationship find(RelationshipInstance rel) {
		ResourceInstance source = find(rel.getSourceReference());
		ResourceInstance target = find(rel.getTargetReference());
		for (Relationship stored : relationships.values())
			if (stored.type.equals(rel.getRelationshipType()) && stored.source == source && stored.target == target)
				return stored;
		return null;
	}

	/** Adds the resource or merges its properties into the cached one; the caller's instance takes the cached id. */
	private void put(ResourceInstance ri) {
		ResourceInstance stored = find(ri);
		if (stored == null) {
			if (ri.getResourceId() == null)
				ri.setResourceId(String.valueOf(nextId++));
			stored = new ResourceInstance(ri.getResourceName(), ri.getResourceId(), ri.getResourceType());
			resources.put(stored.getResourceId(), stored);
			setProperties(stored, ri.getProperties());
			added.add(stored);
		} else {
			ri.setResourceId(stored.getResourceId());
			ResourceInstance old = copy(stored);
			setProperties(stored, ri.getProperties());
			changed.add(new ResourceInstance[] { old, stored });
		}
	}

	/** Adds the relationship between two cached resources once; one whose ends are not cached is dropped. */
	private void put(RelationshipInstance rel) {
		ResourceInstance source = find(rel.getSourceReference());
		ResourceInstance target = find(rel.getTargetReference());
		if (source == null || target == null)
			return;
		Relationship stored = find(rel);
		String id = stored != null ? stored.id : String.valueOf(nextId++);
		Relationship fresh = new Relationship(id, rel.getRelationshipType(), source, target, rel.getProperties());
		relationships.put(id, fresh);
		rel.setRelationshipId(id);
		if (stored == null)
			relsAdded.add(fresh);
	}

	private void remove(ResourceInstance stored) {
		if (stored == null || resources.remove(stored.getResourceId()) == null)
			return;
		removed.add(stored);
		for (Relationship rel : new ArrayList<Relationship>(relationships.values()))
			if (rel.has(stored))
				relsRemoved.add(relationships.remove(rel.id));
	}

	/** Hands this call's events to each listener whose criteria match the resource (or an end of the relationship). */
	private void fire() {
		List<ResourceInstance> added = new ArrayList<ResourceInstance>(this.added);
		List<ResourceInstance[]> changed = new ArrayList<ResourceInstance[]>(this.changed);
		List<ResourceInstance> removed = new ArrayList<ResourceInstance>(this.removed);
		List<Relationship> relsAdded = new ArrayList<Relationship>(this.relsAdded);
		List<Relationship> relsRemoved = new ArrayList<Relationship>(this.relsRemoved);
		this.added.clear();
		this.changed.clear();
		this.removed.clear();
		this.relsAdded.clear();
		this.relsRemoved.clear();
		for (Map.Entry<ResourceCachingListener, ResourceListCriteria> e : new ArrayList<Map.Entry<ResourceCachingListener, ResourceListCriteria>>(listeners.entrySet())) {
			ResourceCachingListener l = e.getKey();
			ResourceListCriteria c = e.getValue();
			List<ResourceInstance> olds = new ArrayList<ResourceInstance>(), news = new ArrayList<ResourceInstance>();
			for (ResourceInstance[] pair : changed)
				if (matches(c, pair[1])) {
					olds.add(pair[0]);
					news.add(copy(pair[1]));
				}
			if (!olds.isEmpty())
				l.resourcesChanged(olds.toArray(new ResourceInstance[0]), news.toArray(new ResourceInstance[0]));
			ResourceInstance[] list = matching(c, added);
			if (list.length > 0)
				l.resourcesAdded(list);
			list = matching(c, removed);
			if (list.length > 0)
				l.resourcesRemoved(list);
			RelationshipInstance[] rels = matchingRels(c, relsAdded);
			if (rels.length > 0)
				l.relationshipsAdded(rels);
			rels = matchingRels(c, relsRemoved);
			if (rels.length > 0)
				l.relationshipsRemoved(rels);
		}
	}

	private ResourceInstance[] matching(ResourceListCriteria c, List<ResourceInstance> list) {
		List<ResourceInstance> result = new ArrayList<ResourceInstance>();
		for (ResourceInstance r : list)
			if (matches(c, r))
				result.add(copy(r));
		return result.toArray(new ResourceInstance[0]);
	}

	private RelationshipInstance[] matchingRels(ResourceListCriteria c, List<Relationship> list) {
		List<RelationshipInstance> result = new ArrayList<RelationshipInstance>();
		for (Relationship rel : list)
			if (matches(c, rel.source) || matches(c, rel.target))
				result.add(instance(rel));
		return result.toArray(new RelationshipInstance[0]);
	}

	/** A resource matches criteria of its type when it matches any of their filters, or when they have none. */
	private boolean matches(ResourceListCriteria c, ResourceInstance r) {
		if (c.getResourceType() != null && !c.getResourceType().equals(r.getResourceType()))
			return false;
		ResourceFilter[] filters = c.getResourceFilters();
		for (ResourceFilter f : filters)
			if (matches(f, r))
				return true;
		return filters.length == 0;
	}

	/** Type, id and filter string must match, and each clause must hold through one of its relationship filters. */
	private boolean matches(ResourceFilter f, ResourceInstance r) {
		if ((f.getResourceType() != null && !f.getResourceType().equals(r.getResourceType()))
				|| (f.isById() && !r.getResourceId().equals(f.getResourceId()))
				|| (f.getFilterString() != null && !new Expression(f.getFilterString(), r).or()))
			return false;
		for (RelationshipFilterClause clause : f.getRelationshipFilterClauses()) {
			boolean holds = false;
			for (RelationshipFilter rf : clause.getRelationshipFilters())
				holds |= matches(rf, r);
			if (!holds)
				return false;
		}
		return true;
	}

	/** With a source filter, r is the target of such a relationship; with a target filter, its source; else either end. */
	private boolean matches(RelationshipFilter rf, ResourceInstance r) {
		ResourceInstance self = resources.get(r.getResourceId());
		for (Relationship rel : relationships.values()) {
			if (!rel.type.equals(rf.getRelationshipType()) || !rel.has(self))
				continue;
			if (rf.getSourceResourceFilter() != null) {
				if (rel.target == self && matches(rf.getSourceResourceFilter(), rel.source))
					return true;
			} else if (rf.getTargetResourceFilter() != null) {
				if (rel.source == self && matches(rf.getTargetResourceFilter(), rel.target))
					return true;
			} else
				return true;
		}
		return false;
	}

	/** Evaluates the filter strings the plug-in writes: Prop='v', Prop contains 'v', Prop array-contains 'v', joined by and/or with parentheses. */
	private static final class Expression {
		private static final Pattern TOKEN = Pattern.compile("\\(|\\)|=|'[^']*'|[^\\s()=']+");
		private final List<String> tokens = new ArrayList<String>();
		private final ResourceInstance r;
		private int pos;

		Expression(String text, ResourceInstance r) {
			this.r = r;
			Matcher m = TOKEN.matcher(text);
			while (m.find())
				tokens.add(m.group());
		}

		private boolean next(String word) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		boolean or() {
			boolean v = and();
			while (next("or"))
				v = and() | v;
			return v;
		}

		private boolean and() {
			boolean v = term();
			while (next("and"))
				v = term() & v;
			return v;
		}

		private boolean term() {
			if (next("(")) {
				boolean v = or();
				next(")");
				return v;
			}
			Property p = r.getProperty(tokens.get(pos++));
			String op = tokens.get(pos++);
			String quoted = tokens.get(pos++);
			String value = quoted.substring(1, quoted.length() - 1);
			if (p == null || p.getValueObject() == null)
				return false;
			if (op.equalsIgnoreCase("contains"))
				return p.getValue().contains(value);
			if (op.equalsIgnoreCase("array-contains") && p.getValueObject() instanceof String[])
				return List.of((String[]) p.getValueObject()).contains(value);
			return value.equals(p.getValue());
		}
	}

	private static ResourceReference reference(ResourceInstance r) {
		return new ResourceReference(r.getResourceName(), r.getResourceId(), r.getResourceType());
	}

	private static RelationshipInstance instance(Relationship rel) {
		RelationshipInstance ri = new RelationshipInstance(rel.id, rel.type);
		ri.setSourceReference(reference(rel.source));
		ri.setTargetReference(reference(rel.target));
		for (Property p : rel.properties)
			try {
				ri.setProperty(p);
			} catch (ResourceCollectionException e) {
				throw new IllegalStateException(e);
			}
		return ri;
	}

	private static ResourceInstance copy(ResourceInstance r) {
		ResourceInstance c = new ResourceInstance(r.getResourceName(), r.getResourceId(), r.getResourceType());
		setProperties(c, r.getProperties());
		return c;
	}

	private static void setProperties(ResourceInstance r, Property[] props) {
		try {
			r.setProperties(props);
		} catch (ResourceCollectionException e) {
			throw new IllegalStateException(e);
		}
	}
}
