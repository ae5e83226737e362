// Stand-in for the host's lookup of the storage server's database name (systems-management host, etpc data source).
package com.ibm.director.services.etpc.datasource.common;

public class ResourceDBUtils {
	/** The name comes from the setting storage.db.name (default TPCDB), for every access point. */
	public static String getTpcDatabbaseName(String accessInfo) {
		return System.getProperty("storage.db.name", "TPCDB");
	}
}
