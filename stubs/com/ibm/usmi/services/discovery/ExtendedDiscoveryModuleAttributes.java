// Stand-in for the host's discovery request attributes (host discovery service): what the host asks a module to collect.
package com.ibm.usmi.services.discovery;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;

public class ExtendedDiscoveryModuleAttributes {
	private final ResourceCollectionCriteria selectedCriteria;

	public ExtendedDiscoveryModuleAttributes(ResourceCollectionCriteria selectedCriteria) {
		this.selectedCriteria = selectedCriteria;
	}

	public ResourceCollectionCriteria getSelectedCriteria() {
		return selectedCriteria;
	}
}
