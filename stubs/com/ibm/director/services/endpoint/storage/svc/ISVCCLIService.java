// Stand-in for the host's SVC command-line service interface (storage endpoint services, an OSGi service).
package com.ibm.director.services.endpoint.storage.svc;

import java.util.List;

public interface ISVCCLIService {
	ISVCCLIJob executeCLI(String accessInfo, String command);

	ISVCCLIJob executeCLI(String accessInfo, List<String> commands, SVCConnToken token, boolean flag);
}
