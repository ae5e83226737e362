// Stand-in for the host's inventory timeout advice: a timeout level for the number of devices the storage server manages.
package com.ibm.director.services.etpc.datasource.common;

import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;

public class InventoryTimeOutHelper {
	/** Devices that the default timeout, and each level above it, covers. */
	private static final int DEVICES_PER_LEVEL = 100;
	private static final InventoryTimeOutHelper instance = new InventoryTimeOutHelper();

	public static InventoryTimeOutHelper getInstance() {
		return instance;
	}

	/** 0 while the subsystems and switches fit the default timeout, else the level they need, at most 4. */
	public int suggestTimeoutLevel(IFabricManagerService fabricProxy, IDiskManagerService diskProxy) {
		try {
			int devices = diskProxy.getStorageSubsystems(null).length;
			for (String fabric : fabricProxy.getFabrics(null))
				devices += fabricProxy.getSwitches(fabric, null).length;
			return Math.min(4, devices / DEVICES_PER_LEVEL);
		} catch (TPCRemoteException e) {
			return 0;
		}
	}
}
