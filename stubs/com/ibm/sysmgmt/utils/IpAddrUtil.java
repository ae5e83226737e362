// Stand-in for the host's IP address helper (systems-management host utilities).
package com.ibm.sysmgmt.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddrUtil {
	/** The address in its normal text form, or null when it cannot be managed (loopback, link-local, any-local or unknown). */
	public static String getManageableIPAddress(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress())
				return null;
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
