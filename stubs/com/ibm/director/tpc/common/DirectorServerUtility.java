// Stand-in for the host's server utilities: high-availability settings and stack trace logging (systems-management host).
package com.ibm.director.tpc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectorServerUtility {
	/** The setting server.ha.enabled; off unless set to true. */
	public static boolean isHAEnabled() {
		return Boolean.getBoolean("server.ha.enabled");
	}

	/** The setting server.ha.floatingIPs, comma-separated; empty unless set. */
	public static List<String> getFloatingIPs() {
		String ips = System.getProperty("server.ha.floatingIPs", "");
		return ips.isEmpty() ? new ArrayList<String>() : Arrays.asList(ips.split(","));
	}

	public static void logStackTrace(Logger logger, Level level, Throwable t) {
		logger.log(level, t.toString(), t);
	}
}
