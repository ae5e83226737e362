// Stand-in for the host's storage device-type service: tells a device's type from its machine type.
package com.ibm.director.tpc.service;

import java.util.Map;

public class SCDeviceService implements ISCDeviceService {
	private static final Map<String, SCDeviceType> TYPES = Map.of("2145", SCDeviceType.SAN_VOLUME_CONTROLLER,
			"4939", SCDeviceType.FLEX_V7000, "9846", SCDeviceType.FLASHSYSTEM_V840, "9848", SCDeviceType.FLASHSYSTEM_V840,
			"2810", SCDeviceType.XIV, "2812", SCDeviceType.XIV);

	/** The type of the machine type, or null for a machine type the service does not know. */
	public SCDeviceType getTypeByVersion(String apiVersion, String machineType, String[] modelAndDisplayName) {
		return machineType == null ? null : TYPES.get(machineType.trim());
	}

	public SCDeviceGroup getDeviceGroup(SCDeviceType type) {
		if (type == null)
			return null;
		switch (type) {
		case XIV:
			return SCDeviceGroup.XIV;
		case HDS:
			return SCDeviceGroup.HDS;
		default:
			return SCDeviceGroup.SVC;
		}
	}
}
