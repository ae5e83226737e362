// Stand-in for the host's relationship instance (systems-management host resource model): a typed link from a source to a target resource.
package com.ibm.sysmgmt.resource.collection;

import java.util.LinkedHashMap;
import java.util.Map;

public class RelationshipInstance {
	private String relationshipId;
	private final String relationshipType;
	private ResourceReference source;
	private ResourceReference target;
	private boolean existence = true;
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public RelationshipInstance(String relationshipId, String relationshipType) {
		this.relationshipId = relationshipId;
		this.relationshipType = relationshipType;
	}

	public String getRelationshipId() {
		return relationshipId;
	}

	/** Set by the resource cache when it stores the relationship. */
	public void setRelationshipId(String relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public ResourceReference getSourceReference() {
		return source;
	}

	public void setSourceReference(ResourceReference source) {
		this.source = source;
	}

	public ResourceReference getTargetReference() {
		return target;
	}

	public void setTargetReference(ResourceReference target) {
		this.target = target;
	}

	public boolean getExistence() {
		return existence;
	}

	public void setExistence(boolean existence) {
		this.existence = existence;
	}

	public Property[] getProperties() {
		return properties.values().toArray(new Property[0]);
	}

	public void setProperty(Property p) throws ResourceCollectionException {
		properties.put(p.getName().toLowerCase(), p);
	}

	@Override
	public String toString() {
		return source + " " + relationshipType + " " + target;
	}
}
