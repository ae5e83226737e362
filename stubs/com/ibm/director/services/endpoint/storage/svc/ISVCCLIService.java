// Stand-in for the host's SVC command-line service interface (storage endpoint services, an OSGi service).
package com.ibm.director.services.endpoint.storage.svc;

public interface ISVCCLIService {
}
