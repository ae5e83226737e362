// Stand-in for the host's manageable element service interface (an OSGi service).
package com.ibm.usmi.services.manageableelement;

public interface IManageableElementService {
}
