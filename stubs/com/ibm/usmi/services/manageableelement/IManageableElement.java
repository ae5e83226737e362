// Stand-in for the host's manageable element interface (host manageable element service).
package com.ibm.usmi.services.manageableelement;

import com.ibm.sysmgmt.resource.collection.Property;

import java.util.Locale;

public interface IManageableElement {
	String getGUID();

	String getResourceType();

	Property getProperty(String name, Locale locale);

	void delete();
}
