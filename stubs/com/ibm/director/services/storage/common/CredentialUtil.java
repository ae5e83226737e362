// Stand-in for the host's credential store (storage common services): credentials kept in memory by access info and credential type.
package com.ibm.director.services.storage.common;

import java.util.HashMap;
import java.util.Map;

public class CredentialUtil {
	private static final Map<String, Map<String, String>> store = new HashMap<String, Map<String, String>>();

	/** Kind 1 holds CRED_UID and CRED_PWD, kind 2 CRED_UID, CRED_KEYFILE and CRED_PASSPHRASE; null when none are stored. */
	public static synchronized Map<String, String> getCredentials(String accessInfo, int kind) {
		return store.get(kind + ":" + accessInfo);
	}

	public static synchronized void setCredentials(String accessInfo, int kind, Map<String, String> credentials) {
		store.put(kind + ":" + accessInfo, credentials);
	}
}
