// Stand-in for the host's storage device-type service interface (an OSGi service).
package com.ibm.director.tpc.service;

public interface ISCDeviceService {
}
