// The example start: the host's part, running the plug-in's discovery inside an in-process OSGi framework with the stand-in host services.
package host;

import com.ibm.director.services.endpoint.storage.mep.StorageEndpoint;
import com.ibm.director.services.extendeddiscovery.tpc.Activator;
import com.ibm.director.services.extendeddiscovery.tpc.TpcExtendedDiscoveryModule;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Arguments: the storage server's SQL script (default example/tpc.sql). Settings: storage.accessInfo
 * (the storage server's access point, default localhost:9550), storage.group (a storage resource
 * group to keep to, default none).
 */
public class Main {
	/** Held so that its level stays: the plug-in's INFO trace would drown what the example prints. */
	private static final Logger PLUGIN_LOGGER = Logger.getLogger(Activator.PLUGIN_ID);

	/**
	 * Sets the plug-in's logger level before the host starts, so the plug-in's trace is already
	 * quiet while it starts. The steps then run in a fixed order. Host.start registers the
	 * services and starts the plug-in. The database is loaded before the Farm is added. The Farm
	 * run fills the cache with the StorageSubsystem and Switch resources that the two loops below
	 * iterate over.
	 */
	public static void main(String[] args) throws Exception {
		PLUGIN_LOGGER.setLevel(Level.WARNING);
		Host host = new Host();
		try {
			host.start();
			// Read only after host.start(). ListenersTest shows getDefault() returns null once the
			// host has been stopped.
			Activator plugin = Activator.getDefault();
			System.out.println("Plug-in " + Activator.PLUGIN_ID + " started; services held:");
			System.out.println("  ResourceCachingService      " + plugin.getResourceCachingService());
			System.out.println("  ISCDeviceService            " + plugin.getSCDeviceService());
			System.out.println("  IDiscoveryService           " + plugin.getDiscoveryService());
			System.out.println("  IManageableElementService   " + plugin.getElementService());
			System.out.println("  ISVCCLIService              " + plugin.getIsvcliService());
			System.out.println("  IDiscoveryIntegratorService " + plugin.getDiscoveryIntegratorService());

			// Host.loadStorageServer drops every object first, so each run starts from the script
			// alone, not from an earlier run's data.
			Host.loadStorageServer(args.length > 0 ? args[0] : "example/tpc.sql");
			// When storage.group is unset, getProperty returns null and addFarm leaves TPCSRGNAME
			// off the Farm.
			ResourceInstance farm = host.addFarm(System.getProperty("storage.accessInfo", "localhost:9550"), "admin", "secret",
					System.getProperty("storage.group"));

			TpcExtendedDiscoveryModule module = new TpcExtendedDiscoveryModule();
			System.out.println("Module definition: " + module.getModuleDefinition());
			// One attributes object, built from the module's own criteria, is reused for the Farm,
			// subsystem and switch runs.
			ExtendedDiscoveryModuleAttributes attrs = new ExtendedDiscoveryModuleAttributes(module.getModuleDefinition().getCriteria());
			IExtendedDiscoveryStatusListener listener = new IExtendedDiscoveryStatusListener() {
				public void discoveryProgressUpdate(String discoveryId, ResourceCollectionStatus status) {
					System.out.println("  progress: " + status);
				}

				public void discoveryComplete(String discoveryId, ResourceCollectionStatus status) {
					System.out.println("  complete: " + status);
				}
			};
			host.addSshAccessPoint("192.0.2.21");
			host.addSshAccessPoint("192.0.2.31");
			host.addStoragePlatform("flex chassis 1", "78B5678", "192.0.2.31");
			host.addServer("host1", "10000000C9A1B2C3");
			System.out.println("Discovery of the Farm:");
			module.discover(new ManageableEndpoint(host.cache, farm.getResourceReference()), attrs, listener);

			// Iterates over the subsystems the Farm run put into the cache. Each one is discovered
			// again through a StorageEndpoint and diffed against a snapshot taken just before its
			// run.
			for (ResourceInstance subsystem : host.cache.getResources("StorageSubsystem")) {
				System.out.println("Discovery of the storage subsystem " + subsystem.getResourceName() + ":");
				Set<String> before = snapshot(host);
				module.discover(new StorageEndpoint(host.cache, subsystem.getResourceReference()), attrs, listener);
				printChanges(before, snapshot(host));
			}
			// Only the switch whose WWN is 1000000533A00001 is discovered on its own. Any other
			// switch the Farm run added is left as that run put it.
			for (ResourceInstance sw : host.cache.getResources(new ResourceListCriteria("Switch", null, "WWN='1000000533A00001'"))) {
				System.out.println("Discovery of the switch " + sw.getResourceName() + ":");
				Set<String> before = snapshot(host);
				module.discover(new ManageableEndpoint(host.cache, sw.getResourceReference()), attrs, listener);
				printChanges(before, snapshot(host));
			}
			printCache(host);
		} finally {
			// Runs even when a step above throws, so the framework is stopped in every case.
			host.stop();
			System.out.println("Plug-in stopped.");
		}
	}

	/**
	 * Passing null for all three filters to getRelationships lists every relationship in the
	 * cache.
	 */
	private static void printCache(Host host) throws Exception {
		System.out.println("Resources in the cache:");
		for (ResourceInstance ri : host.cache.getResources(new ResourceListCriteria()))
			System.out.println("  " + describe(ri));
		System.out.println("Relationships in the cache:");
		for (RelationshipInstance rel : host.cache.getRelationships(null, null, null))
			System.out.println("  " + rel);
	}

	/** A resource's type, name, id and properties (but its source tokens) on one line. */
	private static String describe(ResourceInstance ri) {
		// The SourceTokens property is left out of the line, so a change to that property alone
		// does not show up in printChanges.
		StringBuilder line = new StringBuilder(ri.getResourceType() + " " + ri.getResourceName() + " [" + ri.getResourceId() + "]");
		for (Property p : ri.getProperties())
			if (!p.getName().equals("SourceTokens"))
				line.append(" ").append(p);
		return line.toString();
	}

	/** The cache's resources and relationships, a line each. */
	private static Set<String> snapshot(Host host) throws Exception {
		// LinkedHashSet keeps the cache's order for printing. Identical lines collapse into one.
		Set<String> lines = new LinkedHashSet<String>();
		for (ResourceInstance ri : host.cache.getResources(new ResourceListCriteria()))
			lines.add(describe(ri));
		for (RelationshipInstance rel : host.cache.getRelationships(null, null, null))
			lines.add(rel.toString());
		return lines;
	}

	/** What a run changed in the cache: lines that went (-) and lines that came (+). */
	private static void printChanges(Set<String> before, Set<String> after) {
		// A resource whose property changed appears twice. Its old line is printed with "-" and
		// its new line with "+", because whole lines are compared.
		System.out.println(before.equals(after) ? "No change in the cache." : "Changes in the cache:");
		for (String line : before)
			if (!after.contains(line))
				System.out.println("  - " + line);
		for (String line : after)
			if (!before.contains(line))
				System.out.println("  + " + line);
	}
}
