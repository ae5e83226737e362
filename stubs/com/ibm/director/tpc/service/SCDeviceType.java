// Stand-in for the host's storage device types (storage device-type service).
package com.ibm.director.tpc.service;

public enum SCDeviceType {
	HDS, FLEX_V7000, FLASHSYSTEM_V840, SAN_VOLUME_CONTROLLER, SVC_BFN, XIV
}
