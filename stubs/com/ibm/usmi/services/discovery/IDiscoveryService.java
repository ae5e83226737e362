// Stand-in for the host's discovery service interface (an OSGi service the plug-in only tracks).
package com.ibm.usmi.services.discovery;

public interface IDiscoveryService {
}
