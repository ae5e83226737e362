// The host's part for the example and the tests: an in-process OSGi framework with the stand-in host services and the plug-in started on it.
package host;

import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.services.extendeddiscovery.tpc.Activator;
import com.ibm.director.tpc.service.ISCDeviceService;
import com.ibm.sysmgmt.resource.caching.InMemoryResourceCachingService;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.usmi.services.discovery.IDiscoveryService;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import com.ibm.usmi.services.manageableelement.IManageableElementService;

import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Host {
	public final InMemoryResourceCachingService cache = new InMemoryResourceCachingService();
	public final Activator activator = new Activator();
	private Framework framework;

	/** Starts the framework, registers the host services on the system bundle's context and starts the plug-in. */
	public void start() throws Exception {
		FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
		framework = factory.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/equinox",
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(ResourceCachingService.class, cache, null);
		context.registerService(ISCDeviceService.class, new ISCDeviceService() {}, null);
		context.registerService(IDiscoveryService.class, new IDiscoveryService() {}, null);
		context.registerService(IManageableElementService.class, new IManageableElementService() {}, null);
		context.registerService(ISVCCLIService.class, new ISVCCLIService() {}, null);
		context.registerService(IDiscoveryIntegratorService.class, new IDiscoveryIntegratorService() {}, null);
		activator.start(context);
	}

	/** Stops the plug-in, then the framework, whose threads would keep the JVM alive. */
	public void stop() throws Exception {
		try {
			activator.stop(framework.getBundleContext());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
