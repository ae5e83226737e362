// Stand-in for the host's resource list (systems-management host resource model): the resources of one type in a collection.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class ResourceList {
	final List<ResourceInstance> resources = new ArrayList<ResourceInstance>();

	public ResourceInstance[] getResources() {
		return resources.toArray(new ResourceInstance[0]);
	}
}
