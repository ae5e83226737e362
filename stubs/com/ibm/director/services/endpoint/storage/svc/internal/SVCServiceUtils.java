// Stand-in for the host's SVC service helpers (storage endpoint services).
package com.ibm.director.services.endpoint.storage.svc.internal;

import com.ibm.director.services.endpoint.storage.svc.SVCCLIService;

import java.nio.file.Files;
import java.util.Arrays;

public class SVCServiceUtils {
	/** Whether the device behind the SSH access info answers. */
	public static boolean isSSHConnectionOK(String accessInfo) {
		return Files.isDirectory(SVCCLIService.deviceFolder(accessInfo));
	}

	/** The addresses in ascending text order. */
	public static String[] sortIPs(String[] ips) {
		String[] sorted = ips.clone();
		Arrays.sort(sorted);
		return sorted;
	}
}
