// Stand-in for the host's manageable element service interface (an OSGi service).
package com.ibm.usmi.services.manageableelement;

import java.util.List;

public interface IManageableElementService {
	List<IManageableElement> getByGUID(String guid);
}
