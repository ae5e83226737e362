// Stand-in for the host's relationship list (systems-management host resource model): the relationships of one type in a collection.
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

public class RelationshipList {
	final List<RelationshipInstance> relationships = new ArrayList<RelationshipInstance>();

	public RelationshipInstance[] getRelationships() {
		return relationships.toArray(new RelationshipInstance[0]);
	}
}
