// Stand-in for the host's storage device families (storage device-type service).
package com.ibm.director.tpc.service;

public enum SCDeviceGroup {
	SVC, XIV, HDS
}
