// Stand-in for the host's entry to the storage server's client API: parses access info and hands out the service proxies (systems-management host).
package com.ibm.director.tpc.common;

import com.ibm.director.services.etpc.datasource.common.ResourceDBUtils;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;

public class TpcInit {
	/** "host:port" or "[v6]:port" to {host, port}; null without a port. */
	public static String[] getIPAddressAndPort(String accessInfo) {
		int colon = accessInfo == null ? -1 : accessInfo.lastIndexOf(':');
		if (colon < 0) {
			return null;
		}
		String host = accessInfo.substring(0, colon);
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		return new String[] { host, accessInfo.substring(colon + 1) };
	}

	public static IDiskManagerService getDiskProxy(String uid, String pwd, String accessInfo) {
		return new StorageServer(ResourceDBUtils.getTpcDatabbaseName(accessInfo), "API.PORT");
	}

	public static IFabricManagerService getFabricProxy(String uid, String pwd, String accessInfo) {
		return new StorageServer(ResourceDBUtils.getTpcDatabbaseName(accessInfo), "API.SWITCH_PORT");
	}
}
