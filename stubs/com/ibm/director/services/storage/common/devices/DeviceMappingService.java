// Stand-in for the host's device mapping service (storage common services): user and password of an access point, from the credential store.
package com.ibm.director.services.storage.common.devices;

import com.ibm.director.services.storage.common.CredentialUtil;

import java.util.Map;

public class DeviceMappingService {
	private static final DeviceMappingService instance = new DeviceMappingService();

	public static DeviceMappingService getInstance() {
		return instance;
	}

	public String getUsername(String accessInfo) {
		Map<String, String> credentials = CredentialUtil.getCredentials(accessInfo, 1);
		return credentials == null ? null : credentials.get("CRED_UID");
	}

	public char[] getPassword(String accessInfo) {
		Map<String, String> credentials = CredentialUtil.getCredentials(accessInfo, 1);
		return credentials == null || credentials.get("CRED_PWD") == null ? null : credentials.get("CRED_PWD").toCharArray();
	}
}
