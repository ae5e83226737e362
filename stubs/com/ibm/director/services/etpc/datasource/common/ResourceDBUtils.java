// Stand-in for the host's lookup of the storage server's database name (systems-management host, etpc data source).
package com.ibm.director.services.etpc.datasource.common;

public class ResourceDBUtils {
	/** The name comes from the setting tpc.db.name (default TPCDB), for every access point. */
	public static String getTpcDatabbaseName(String accessInfo) {
		return System.getProperty("tpc.db.name", "TPCDB");
	}
}
