// Stand-in for the host's manageable endpoint interface (host manageable element service).
package com.ibm.usmi.services.manageableendpoint;

import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.manageableelement.IManageableElement;

public interface IManageableEndpoint extends IManageableElement {
	void query(int level, String guid, IExtendedDiscoveryStatusListener listener);
}
