// Stand-in for the host's resource instance (systems-management host resource model): a resource with its properties.
package com.ibm.sysmgmt.resource.collection;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceInstance extends ResourceReference {
	/** Keyed by the lower-case property name: the host compares property names ignoring case. */
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
	private boolean existence = true;

	public ResourceInstance(String resourceName, String resourceId, String resourceType) {
		super(resourceName, resourceId, resourceType);
	}

	public ResourceReference getResourceReference() {
		return this;
	}

	public Property getProperty(String name) {
		return properties.get(name.toLowerCase());
	}

	public void setProperty(Property p) throws ResourceCollectionException {
		properties.put(p.getName().toLowerCase(), p);
	}

	public Property[] getProperties() {
		return properties.values().toArray(new Property[0]);
	}

	public void setProperties(Property[] props) throws ResourceCollectionException {
		for (Property p : props)
			setProperty(p);
	}

	public boolean getExistence() {
		return existence;
	}

	public void setExistence(boolean existence) {
		this.existence = existence;
	}
}
