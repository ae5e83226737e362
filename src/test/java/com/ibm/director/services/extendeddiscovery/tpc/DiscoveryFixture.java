package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.mep.StorageEndpoint;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.manageableelement.IManageableElement;

import host.Host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The plug-in started on the example's host, the example's storage server loaded, and the module run as the host runs it. */
class DiscoveryFixture implements IExtendedDiscoveryStatusListener {
	static final String ACCESS_INFO = "localhost:9550";

	final Host host = new Host();
	final TpcExtendedDiscoveryModule module = new TpcExtendedDiscoveryModule();
	final List<ResourceCollectionStatus> progress = new ArrayList<ResourceCollectionStatus>();
	final List<ResourceCollectionStatus> completed = new ArrayList<ResourceCollectionStatus>();

	DiscoveryFixture() throws Exception {
		TpcFixture.quiet();
		System.clearProperty("storage.db.name");
		host.start();
		Host.loadStorageServer("example/tpc.sql");
	}

	/**
	 * Puts a subsystem into the cache as the host knows it before its first inventory: its Name
	 * and TPCID source token, accessed via the storage server's access point (which addFarm put
	 * there).
	 */
	ResourceInstance addSubsystem(String name) throws Exception {
		ResourceInstance subsystem = new ResourceInstance(name, null, "StorageSubsystem");
		subsystem.setProperty(new Property("Name", name, 1));
		subsystem.setProperty(new Property("SourceTokens", new String[] { "TPCID=" + name }, 20));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("StorageSubsystem", subsystem);
		c.addRelationshipInstance("accessedVia", Host.relationship(subsystem, "accessedVia", all("RemoteServiceAccessPoint")[0]));
		host.cache.updateResourceCollection(c);
		return subsystem;
	}

	void discoverSubsystem(String name) throws Exception {
		discover(new StorageEndpoint(host.cache, one("StorageSubsystem", name).getResourceReference()));
	}

	/** Runs statements on the storage server's database. */
	void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:db2://localhost:50000/TPCDB", "db2admin", ""); Statement s = c.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	void discover(IManageableElement element) {
		progress.clear();
		completed.clear();
		module.discover(element, new ExtendedDiscoveryModuleAttributes(module.getModuleDefinition().getCriteria()), this);
	}

	public void discoveryProgressUpdate(String discoveryId, ResourceCollectionStatus status) {
		progress.add(status);
	}

	public void discoveryComplete(String discoveryId, ResourceCollectionStatus status) {
		completed.add(status);
	}

	ResourceInstance[] all(String type) throws Exception {
		return host.cache.getResources(type);
	}

	/** The names of the resources of a type, sorted. */
	TreeSet<String> names(String type) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		for (ResourceInstance ri : all(type))
			names.add(ri.getResourceName());
		return names;
	}

	ResourceInstance one(String type, String name) throws Exception {
		for (ResourceInstance ri : all(type))
			if (name.equals(ri.getResourceName()))
				return ri;
		throw new AssertionError("no " + type + " " + name);
	}

	/** Relationships as "source-name type target-name" lines, sorted, for a relationship type. */
	TreeSet<String> relationships(String type, String sourceType, String targetType) throws Exception {
		TreeSet<String> lines = new TreeSet<String>();
		for (RelationshipInstance rel : host.cache.getRelationships(type, sourceType, targetType))
			lines.add(rel.getSourceReference().getResourceName() + " " + type + " " + rel.getTargetReference().getResourceName());
		return lines;
	}

	void stop() throws Exception {
		host.stop();
	}
}
