/*
 * Checks the module's run on a Farm against the example's database. Each test gets a new
 * DiscoveryFixture, which starts its own framework and reloads the script. The test adds a Farm
 * with credentials and runs the module on the Farm's ManageableEndpoint. It then checks the
 * completion statuses the fixture collected and the cache, read as sorted names and "source type
 * target" lines. The tests vary the setup: a group name, removed credentials, a wrong database
 * name, and a database row deleted between two runs.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.director.services.storage.common.CredentialUtil;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Discovery of a Farm: the storage server's subsystems and fabrics into the cache. */
class FarmDiscoveryTest {
	private DiscoveryFixture f;

	@BeforeEach
	void start() throws Exception {
		f = new DiscoveryFixture();
	}

	/**
	 * Stops the framework after each test, so no test inherits another test's plug-in or cache.
	 */
	@AfterEach
	void stop() throws Exception {
		f.stop();
	}

	private void discoverFarm(String groupName) throws Exception {
		ResourceInstance farm = f.host.addFarm(DiscoveryFixture.ACCESS_INFO, "admin", "secret", groupName);
		f.discover(new ManageableEndpoint(f.host.cache, farm.getResourceReference()));
	}

	/**
	 * Compares against a List, so both the order and the count of the criteria's resource types
	 * are checked.
	 */
	@Test
	void moduleDefinitionNamesFarmSubsystemAndSwitch() {
		List<String> types = new ArrayList<String>();
		for (ResourceListCriteria c : f.module.getModuleDefinition().getCriteria().getResourceListCriteria())
			types.add(c.getResourceType());
		assertEquals(List.of("Farm", "StorageSubsystem", "Switch"), types);
	}

	@Test
	void farmDiscoveryInventoriesEverySubsystemAndFabric() throws Exception {
		discoverFarm(null);

		ResourceCollectionStatus done = f.completed.get(0);
		assertEquals(1, f.completed.size());
		assertEquals(100, done.getOverallPercentComplete());
		assertEquals(5, done.getOverallStatus());
		// Progress must never go down and never pass 100, for example 10, 40, 40, 100.
		int last = 0;
		for (ResourceCollectionStatus s : f.progress) {
			assertTrue(s.getOverallPercentComplete() >= last && s.getOverallPercentComplete() <= 100, "progress " + f.progress);
			last = s.getOverallPercentComplete();
		}

		// Subsystem names carry a "+0" suffix, and the Fabric is named with a "fabric:" prefix
		// before its WWN.
		assertEquals(Set.of("2810.7800123+0", "2145.virt01+0", "4939.flex01+0"), f.names("StorageSubsystem"));
		assertEquals(3, f.relationships("federates", "Farm", "StorageSubsystem").size());
		assertEquals(Set.of("S1P1", "S2P1", "S3P1"), f.names("StoragePool"));
		assertEquals(Set.of("S1V1", "S1V2", "S2V1", "S3V1"), f.names("StorageVolume"));
		assertEquals(Set.of("1:Disk:1:1", "1:Disk:1:2", "mdisk0", "mdisk1"), f.names("DiskDrive"));
		assertTrue(f.relationships("contains", "StorageSubsystem", "FCPort").contains("2145.virt01+0 contains 500507680110A001"));
		assertTrue(f.relationships("allocatedFrom", null, null).contains("S1V1 allocatedFrom S1P1"));
		assertEquals(Set.of("mdisk0 basedOn S1V2"), f.relationships("basedOn", null, null));

		assertEquals(Set.of("fabric:1000000533A0F001"), f.names("Fabric"));
		assertEquals(Set.of("fabric:1000000533A0F001 contains 1000000533A00001", "fabric:1000000533A0F001 contains 1000000533B00001"),
				f.relationships("contains", "Fabric", "Switch"));
		assertEquals(2, f.relationships("federates", "Farm", "Switch").size());
		assertEquals(Set.of("2001000533A00001", "2002000533A00001", "2001000533B00001"), f.names("SwitchPort"));
		assertTrue(f.relationships("connectedTo", "SwitchPort", "SwitchPort").contains("2001000533A00001 connectedTo 2001000533B00001"));
		// The FCPort and the SCSIProtocolEndpoint it is accessedVia share the name
		// 10000000C9A1B2C3.
		assertEquals(Set.of("10000000C9A1B2C3 accessedVia 10000000C9A1B2C3"), f.relationships("accessedVia", "FCPort", "SCSIProtocolEndpoint"));
		assertEquals(Set.of("1000000533A0F001:Z_HOST1 memberOf 1000000533A0F001:ZS_PROD", "1000000533A0F001:Z_TEST1 memberOf 1000000533A0F001:ZS_TEST"),
				f.relationships("memberOf", "Zone", "ZoneSet"));
		assertEquals(Set.of("10000000C9A1B2C3", "2002000533A00001", "2001000533B00001"), f.names("ZoneMember"));
	}

	/**
	 * With the group ProdGroup, getSubsystemsInSRG holds subsystem names and getFabricsInSRG holds
	 * the bare fabric WWN, without the "fabric:" prefix. Only that one subsystem reaches the
	 * cache.
	 */
	@Test
	void groupKeepsOnlyItsSubsystemsAndFabrics() throws Exception {
		discoverFarm("ProdGroup");
		assertEquals(Set.of("2810.7800123+0"), f.module.getSubsystemsInSRG());
		assertEquals(Set.of("1000000533A0F001"), f.module.getFabricsInSRG());
		assertEquals(Set.of("2810.7800123+0"), f.names("StorageSubsystem"));
		assertEquals(5, f.completed.get(0).getOverallStatus());
	}

	/**
	 * Uses access point localhost:9551 and removes the credentials addFarm has just stored. The
	 * run still reports 100 percent, ends with status 11 and adds no subsystem.
	 */
	@Test
	void withoutCredentialsNothingIsInventoried() throws Exception {
		ResourceInstance farm = f.host.addFarm("localhost:9551", "admin", "secret", null);
		CredentialUtil.removeCredentials("localhost:9551", 1);
		f.discover(new ManageableEndpoint(f.host.cache, farm.getResourceReference()));
		assertEquals(11, f.completed.get(0).getOverallStatus());
		assertEquals(100, f.completed.get(0).getOverallPercentComplete());
		assertEquals(0, f.all("StorageSubsystem").length);
	}

	/**
	 * Cleared in finally so later tests see the default database name, which the fixture's
	 * constructor also clears. Exactly one completion, with status 3, is reported.
	 */
	@Test
	void withoutDatabaseTheDiscoveryFailsAndStops() throws Exception {
		System.setProperty("storage.db.name", "NO-SUCH-DB");
		try {
			discoverFarm(null);
		} finally {
			System.clearProperty("storage.db.name");
		}
		assertEquals(1, f.completed.size());
		assertEquals(3, f.completed.get(0).getOverallStatus());
		assertEquals(0, f.all("StorageSubsystem").length);
	}

	/**
	 * Deleting SUBSYSTEM_ID=3 removes 4939.flex01+0 and its pool S3P1 on the second run. The
	 * second run reuses the Farm already in the cache, not a new one. The three SwitchPorts stay.
	 */
	@Test
	void secondRunRemovesWhatTheServerNoLongerHas() throws Exception {
		discoverFarm(null);
		f.sql("DELETE FROM API.SUBSYSTEM WHERE SUBSYSTEM_ID=3");
		ResourceInstance farm = f.all("Farm")[0];
		f.discover(new ManageableEndpoint(f.host.cache, farm.getResourceReference()));
		assertEquals(5, f.completed.get(0).getOverallStatus());
		assertEquals(Set.of("2810.7800123+0", "2145.virt01+0"), f.names("StorageSubsystem"));
		assertEquals(Set.of("S1P1", "S2P1"), f.names("StoragePool"));
		assertEquals(3, f.names("SwitchPort").size());
	}
}
