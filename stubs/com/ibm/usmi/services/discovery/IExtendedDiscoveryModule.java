// Stand-in for the host's extended discovery module interface (host discovery service), which the plug-in implements.
package com.ibm.usmi.services.discovery;

import com.ibm.usmi.services.manageableelement.IManageableElement;

public interface IExtendedDiscoveryModule {
	String discover(IManageableElement mep, ExtendedDiscoveryModuleAttributes attrs, IExtendedDiscoveryStatusListener listener);

	ExtendedDiscoveryModuleDefinition getModuleDefinition();

	void cancel(String discoveryIdentifier);
}
