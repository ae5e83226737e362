// Stand-in for the host's device mapping service (storage common services): user and password of an access point, from the credential store.
package com.ibm.director.services.storage.common.devices;

import com.ibm.director.services.storage.common.CredentialUtil;

public class DeviceMappingService {
	private static final DeviceMappingService instance = new DeviceMappingService();

	public static DeviceMappingService getInstance() {
		return instance;
	}

	public String getUsername(String accessInfo) {
		return CredentialUtil.getCredentials(accessInfo, 1).get("CRED_UID");
	}

	public char[] getPassword(String accessInfo) {
		String password = CredentialUtil.getCredentials(accessInfo, 1).get("CRED_PWD");
		return password == null ? null : password.toCharArray();
	}
}
