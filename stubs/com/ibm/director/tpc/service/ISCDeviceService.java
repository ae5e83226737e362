// Stand-in for the host's storage device-type service interface (an OSGi service).
package com.ibm.director.tpc.service;

public interface ISCDeviceService {
	SCDeviceType getTypeByVersion(String apiVersion, String machineType, String[] modelAndDisplayName);

	SCDeviceGroup getDeviceGroup(SCDeviceType type);
}
