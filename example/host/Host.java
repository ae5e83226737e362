// The host's part for the example and the tests: an in-process OSGi framework with the stand-in host services and the plug-in started on it.
package host;

import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.services.endpoint.storage.svc.SVCCLIService;
import com.ibm.director.services.etpc.datasource.common.ResourceDBUtils;
import com.ibm.director.services.extendeddiscovery.tpc.Activator;
import com.ibm.director.services.storage.common.CredentialUtil;
import com.ibm.director.tpc.service.ISCDeviceService;
import com.ibm.director.tpc.service.SCDeviceService;
import com.ibm.sysmgmt.resource.caching.InMemoryResourceCachingService;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.usmi.services.discovery.IDiscoveryService;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegrator;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import com.ibm.usmi.services.manageableelement.IManageableElementService;
import com.ibm.usmi.services.manageableelement.ManageableElementService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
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
		context.registerService(ISCDeviceService.class, new SCDeviceService(), null);
		context.registerService(IDiscoveryService.class, new IDiscoveryService() {}, null);
		context.registerService(IManageableElementService.class, new ManageableElementService(cache), null);
		context.registerService(ISVCCLIService.class, new SVCCLIService(), null);
		context.registerService(IDiscoveryIntegratorService.class, new DiscoveryIntegrator(cache), null);
		activator.start(context);
	}

	/** Loads the storage server's database (the one that setting storage.db.name names) from an SQL script. */
	public static void loadStorageServer(String script) throws Exception {
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		String url = "jdbc:db2://localhost:50000/" + ResourceDBUtils.getTpcDatabbaseName(null);
		try (Connection c = DriverManager.getConnection(url, "db2admin", ""); Statement s = c.createStatement();
				PreparedStatement run = c.prepareStatement("RUNSCRIPT FROM ?")) {
			s.execute("DROP ALL OBJECTS");
			run.setString(1, script);
			run.execute();
		}
	}

	/**
	 * Puts a Farm (with its OID, and TPCSRGNAME when a group name is given) and the storage
	 * server's access point into the cache, the Farm accessedVia the access point and the access
	 * point hosting the Farm, and the server's credentials into the credential store.
	 */
	public ResourceInstance addFarm(String accessInfo, String uid, String pwd, String groupName)
			throws ResourceCollectionException, ResourceCachingException {
		ResourceInstance farm = new ResourceInstance("Farm " + accessInfo, null, "Farm");
		farm.setProperty(new Property("Name", "Farm " + accessInfo, 1));
		farm.setProperty(new Property("OID", "1001", 1));
		if (groupName != null)
			farm.setProperty(new Property("TPCSRGNAME", groupName, 1));
		ResourceInstance rsap = new ResourceInstance(accessInfo, null, "RemoteServiceAccessPoint");
		rsap.setProperty(new Property("accessClass", "com.ibm.director.services.endpoint.tpc.tpcsap", 1));
		rsap.setProperty(new Property("accessInfo", accessInfo, 1));
		rsap.setProperty(new Property("CommunicationState", Integer.valueOf(2), 7));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("Farm", farm);
		c.addResourceInstance("RemoteServiceAccessPoint", rsap);
		c.addRelationshipInstance("accessedVia", relationship(farm, "accessedVia", rsap));
		c.addRelationshipInstance("hosts", relationship(rsap, "hosts", farm));
		cache.updateResourceCollection(c);
		CredentialUtil.setCredentials(accessInfo, 1, Map.of("CRED_UID", uid, "CRED_PWD", pwd));
		return farm;
	}

	/** Puts the SSH access point of an SVC-family device into the cache, as the host keeps it before it knows the device. */
	public void addSshAccessPoint(String ip) throws ResourceCollectionException, ResourceCachingException {
		String accessInfo = "http://" + ip + ":22/";
		ResourceInstance rsap = new ResourceInstance(accessInfo, null, "RemoteServiceAccessPoint");
		rsap.setProperty(new Property("Name", accessInfo, 1));
		rsap.setProperty(new Property("AccessClass", "com.ibm.usmi.systems.accesspoint.ssh.sshsap", 1));
		rsap.setProperty(new Property("AccessInfo", accessInfo, 1));
		rsap.setProperty(new Property("IPAddress", ip, 1));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("RemoteServiceAccessPoint", rsap);
		cache.updateResourceCollection(c);
	}

	/** Puts a Server and the FCPort it contains into the cache. */
	public void addServer(String name, String wwpn) throws ResourceCollectionException, ResourceCachingException {
		ResourceInstance server = new ResourceInstance(name, null, "Server");
		server.setProperty(new Property("Name", name, 1));
		ResourceInstance port = new ResourceInstance(wwpn, null, "FCPort");
		port.setProperty(new Property("Name", wwpn, 1));
		port.setProperty(new Property("PermanentAddress", wwpn, 1));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("Server", server);
		c.addResourceInstance("FCPort", port);
		c.addRelationshipInstance("contains", relationship(server, "contains", port));
		cache.updateResourceCollection(c);
	}

	/** Puts a chassis StoragePlatform, with its management addresses and serial number, into the cache. */
	public void addStoragePlatform(String name, String serialNumber, String... managementIPs) throws ResourceCollectionException, ResourceCachingException {
		ResourceInstance platform = new ResourceInstance(name, null, "StoragePlatform");
		platform.setProperty(new Property("Name", name, 1));
		platform.setProperty(new Property("SerialNumber", serialNumber, 1));
		platform.setProperty(new Property("ManagementIPs", managementIPs, 20));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("StoragePlatform", platform);
		cache.updateResourceCollection(c);
	}

	/** A relationship of the type from the source to the target, for a collection. */
	public static RelationshipInstance relationship(ResourceInstance source, String type, ResourceInstance target) {
		RelationshipInstance rel = new RelationshipInstance(null, type);
		rel.setSourceReference(source);
		rel.setTargetReference(target);
		return rel;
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
