// Stand-in for the host's credential store (storage common services): credentials kept in memory by access info and credential type.
package com.ibm.director.services.storage.common;

import java.util.HashMap;
import java.util.Map;

public class CredentialUtil {
	private static final Map<String, Map<String, String>> store = new HashMap<String, Map<String, String>>();

	/** Kind 1 holds CRED_UID and CRED_PWD, kind 2 CRED_UID, CRED_KEYFILE and CRED_PASSPHRASE; empty when none are stored. */
	public static synchronized Map<String, String> getCredentials(String accessInfo, int kind) {
		return store.getOrDefault(kind + ":" + accessInfo, Map.of());
	}

	public static synchronized void setCredentials(String accessInfo, int kind, Map<String, String> credentials) {
		store.put(kind + ":" + accessInfo, credentials);
	}

	public static synchronized boolean removeCredentials(String accessInfo, int kind) {
		return store.remove(kind + ":" + accessInfo) != null;
	}

	/** Saves an SSH key credential (kind 2). */
	public static synchronized boolean saveCredential(String accessInfo, String uid, String keyFile, String passphrase) {
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("CRED_UID", uid);
		credentials.put("CRED_KEYFILE", keyFile);
		credentials.put("CRED_PASSPHRASE", passphrase);
		setCredentials(accessInfo, 2, credentials);
		return true;
	}
}
