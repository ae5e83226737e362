/*
 * Checks the module's run on a single StorageSubsystem. Setup adds the Farm, with its access point
 * localhost:9550 and credentials, and host1 with FCPort 10000000C9A1B2C3. Each test adds a
 * subsystem the way the host knows it before inventory. Some tests first edit the database or add
 * SSH access points or a platform. Each then runs the module on a StorageEndpoint and reads
 * properties and relationships from the cache.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Discovery of one storage subsystem, outside the SVC family and in it (the command line of example/svc). */
class SubsystemDiscoveryTest {
	private DiscoveryFixture f;

	@BeforeEach
	void start() throws Exception {
		f = new DiscoveryFixture();
		f.host.addFarm(DiscoveryFixture.ACCESS_INFO, "admin", "secret", null);
		f.host.addServer("host1", "10000000C9A1B2C3");
	}

	@AfterEach
	void stop() throws Exception {
		f.stop();
	}

	/**
	 * one() throws AssertionError when no resource of that type and name exists.
	 */
	private String property(String type, String name, String property) throws Exception {
		return f.one(type, name).getProperty(property).getValue();
	}

	private void assertComplete() {
		ResourceCollectionStatus done = f.completed.get(0);
		assertEquals(100, done.getOverallPercentComplete());
		// The failure message carries the surfaced messages, so a wrong status shows what the run
		// reported.
		assertEquals(5, done.getOverallStatus(), "surfaced " + done.getSurfacedMessages());
	}

	@Test
	void subsystemOutsideTheSvcFamily() throws Exception {
		f.addSubsystem("2810.7800123+0");
		f.discoverSubsystem("2810.7800123+0");
		assertComplete();
		assertEquals("2810", property("StorageSubsystem", "2810.7800123+0", "MachineType"));
		assertEquals(Set.of("S1P1"), f.names("StoragePool"));
		assertEquals("21474836480", property("StoragePool", "S1P1", "Capacity"));
		assertEquals("10", property("StoragePool", "S1P1", "RaidLevel"));
		assertEquals(Set.of("S1P1 contains 1:Disk:1:1", "S1P1 contains 1:Disk:1:2"), f.relationships("contains", "StoragePool", "DiskDrive"));
		assertEquals(Set.of("S1V1 allocatedFrom S1P1", "S1V2 allocatedFrom S1P1"), f.relationships("allocatedFrom", null, null));
		assertEquals(Set.of("2810.7800123+0 contains 5001738000CB0140"), f.relationships("contains", "StorageSubsystem", "FCPort"));
		assertEquals(Set.of("192.0.2.11"), Set.of(f.all("IPProtocolEndpoint")[0].getProperty("IPv4Address").getValue()));
		assertEquals(Set.of("S1V1 mappedTo 10000000C9A1B2C3", "S1V2 mappedTo 500507680110A001", "S1V2 mappedTo 500507680120A001"),
				f.relationships("mappedTo", null, null));
		// host1 Uses only S1V1, the one volume mapped to host1's port. S1V2 is mapped to two other
		// ports only.
		assertEquals(Set.of("host1 Uses S1V1"), f.relationships("Uses", null, null));
		assertEquals("XIV", f.all("Group")[0].getProperty("GroupID").getValue());
		assertEquals(0, f.relationships("performs", null, null).size());
	}

	@Test
	void loopbackAddressOfASubsystemIsLeftOut() throws Exception {
		f.sql("UPDATE API.SUBSYSTEM SET IP_ADDRESS='192.0.2.11,127.0.0.1' WHERE SUBSYSTEM_ID=1");
		f.addSubsystem("2810.7800123+0");
		f.discoverSubsystem("2810.7800123+0");
		assertEquals("192.0.2.11", property("StorageSubsystem", "2810.7800123+0", "PrimaryHostName"));
		assertEquals(1, f.all("IPProtocolEndpoint").length);
	}

	@Test
	void sanVolumeControllerBasesItsManagedDiskOnTheBackEndVolumeAddedLater() throws Exception {
		// The SSH access point must be in the cache before the run. The subsystem is then
		// accessedVia both that point and the storage server's point.
		f.host.addSshAccessPoint("192.0.2.21");
		f.addSubsystem("2145.virt01+0");
		f.discoverSubsystem("2145.virt01+0");
		assertComplete();
		assertEquals("DH8", property("StorageSubsystem", "2145.virt01+0", "Model"));
		assertEquals("75A1234", property("StorageSubsystem", "2145.virt01+0", "SerialNumber"));
		assertEquals("virt-cluster", property("StorageSubsystem", "2145.virt01+0", "NodeName"));
		assertEquals("10", property("StoragePool", "S2P1", "RaidLevel"));
		// The line ends in a space, so the target of performs has an empty name.
		assertEquals(Set.of("2145.virt01+0 performs "), f.relationships("performs", null, null));
		assertEquals(Set.of("2145.virt01+0 accessedVia http://192.0.2.21:22/", "2145.virt01+0 accessedVia localhost:9550"),
				f.relationships("accessedVia", "StorageSubsystem", null));
		assertEquals(Set.of("host1 Uses S2V1"), f.relationships("Uses", null, null));
		assertEquals(Set.of(), f.relationships("basedOn", null, null));

		// mdisk0 is basedOn nothing until the run for 2810.7800123+0 adds the back-end volume
		// S1V2.
		f.addSubsystem("2810.7800123+0");
		f.discoverSubsystem("2810.7800123+0");
		assertEquals(Set.of("mdisk0 basedOn S1V2"), f.relationships("basedOn", null, null));
	}

	@Test
	void otherSvcFamilyMemberGetsItsPhysicalDisksOnceOverTwoRuns() throws Exception {
		f.host.addSshAccessPoint("192.0.2.31");
		f.host.addStoragePlatform("chassis", "78B5678", "192.0.2.31");
		f.addSubsystem("4939.flex01+0");
		f.discoverSubsystem("4939.flex01+0");
		// A second run on the same subsystem must not add more: the counts stay at 1 SystemRole, 1
		// Group and 3 DiskDrives.
		f.discoverSubsystem("4939.flex01+0");
		assertComplete();
		assertEquals("flex-cluster", property("StorageSubsystem", "4939.flex01+0", "NodeName"));
		assertEquals("1", property("StoragePlatform", "chassis", "EnclosureID"));
		assertEquals(Set.of("4939.flex01+0 contains chassis"), f.relationships("contains", null, "StoragePlatform"));
		assertEquals(1, f.all("SystemRole").length);
		assertEquals(1, f.all("Group").length);
		assertEquals(3, f.all("DiskDrive").length);
		for (ResourceInstance disk : f.all("DiskDrive")) {
			String name = disk.getProperty("Name").getValue();
			if (name.equals("mdisk1"))
				continue;
			// mdisk1 is skipped. disk0 expects DeviceType 3 in slot 1, and each other disk expects
			// 15 in slot 2, all in enclosure 1.
			assertEquals(name.equals("disk0") ? "3" : "15", disk.getProperty("DeviceType").getValue());
			assertEquals("1", disk.getProperty("EnclosureID").getValue());
			assertEquals(name.equals("disk0") ? "1" : "2", disk.getProperty("SlotID").getValue());
		}
	}

	@Test
	void poolTakesABareRaidLevelOfItsExtents() throws Exception {
		// Sets RAID_LEVEL '5' on every extent of POOL_ID 31, and pool S3P1 then reports "5".
		f.sql("UPDATE TPC.T_RES_STORAGE_EXTENT SET RAID_LEVEL='5' WHERE POOL_ID=31");
		f.addSubsystem("4939.flex01+0");
		f.discoverSubsystem("4939.flex01+0");
		assertEquals("5", property("StoragePool", "S3P1", "RaidLevel"));
	}

	@Test
	void svcFamilyMemberWithoutSshAccessPointSaysSoAndEnds() throws Exception {
		// No SSH access point is added here. The run still ends complete, surfaces the message
		// during progress, and leaves mdisk1 as the only DiskDrive.
		f.addSubsystem("4939.flex01+0");
		f.discoverSubsystem("4939.flex01+0");
		assertComplete();
		boolean said = false;
		for (ResourceCollectionStatus s : f.progress)
			said |= s.getSurfacedMessages().contains("Information on your physical disk will not be collected as no flash-copy session is available.");
		assertTrue(said);
		assertEquals(Set.of("mdisk1"), f.names("DiskDrive"));
	}
}
