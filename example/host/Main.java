// The example start: runs the plug-in inside an in-process OSGi framework with the stand-in host services.
package host;

import com.ibm.director.services.extendeddiscovery.tpc.Activator;

public class Main {
	public static void main(String[] args) throws Exception {
		Host host = new Host();
		try {
			host.start();
			Activator plugin = Activator.getDefault();
			System.out.println("Plug-in " + Activator.PLUGIN_ID + " started; services held:");
			System.out.println("  ResourceCachingService      " + plugin.getResourceCachingService());
			System.out.println("  ISCDeviceService            " + plugin.getSCDeviceService());
			System.out.println("  IDiscoveryService           " + plugin.getDiscoveryService());
			System.out.println("  IManageableElementService   " + plugin.getElementService());
			System.out.println("  ISVCCLIService              " + plugin.getIsvcliService());
			System.out.println("  IDiscoveryIntegratorService " + plugin.getDiscoveryIntegratorService());
		} finally {
			host.stop();
			System.out.println("Plug-in stopped.");
		}
	}
}
