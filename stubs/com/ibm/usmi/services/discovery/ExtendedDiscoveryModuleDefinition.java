// Stand-in for the host's discovery module definition (host discovery service): what a module discovers and under which name.
package com.ibm.usmi.services.discovery;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;

public class ExtendedDiscoveryModuleDefinition {
	public static final int DISCOVERY_MODULE = 1;

	private final String id;
	private final ResourceCollectionCriteria criteria;
	private final String[] collectionTypes;
	private final String name;

	public ExtendedDiscoveryModuleDefinition(String id, ResourceCollectionCriteria criteria, String[] collectionTypes, String name, int kind) {
		this.id = id;
		this.criteria = criteria;
		this.collectionTypes = collectionTypes;
		this.name = name;
	}

	public ResourceCollectionCriteria getCriteria() {
		return criteria;
	}

	@Override
	public String toString() {
		StringBuilder types = new StringBuilder();
		for (ResourceListCriteria c : criteria.getResourceListCriteria())
			types.append(types.length() == 0 ? "" : ", ").append(c.getResourceType());
		return name + " (" + String.join(", ", collectionTypes) + "): " + types;
	}
}
