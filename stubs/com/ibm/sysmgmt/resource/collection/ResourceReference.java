// Stand-in for the host's resource reference (systems-management host resource model): identifies a resource by id and type.
package com.ibm.sysmgmt.resource.collection;

public class ResourceReference {
	private String resourceName;
	private String resourceId;
	private String resourceType;

	public ResourceReference(String resourceName, String resourceId, String resourceType) {
		this.resourceName = resourceName;
		this.resourceId = resourceId;
		this.resourceType = resourceType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceId() {
		return resourceId;
	}

	/** Set by the resource cache when it adds a resource that has no id yet. */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	/** Equal when both name the same resource id; a reference without an id equals only itself. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		return resourceId != null && o instanceof ResourceReference && resourceId.equals(((ResourceReference) o).resourceId);
	}

	@Override
	public int hashCode() {
		return resourceId != null ? resourceId.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return resourceType + "[" + resourceId + "," + resourceName + "]";
	}
}
