/*
 * Rebuilds the test database through TpcFixture, opens a disk service proxy with TpcInit, and
 * checks what each reader class returns for fixed ids. Each reader is built from the proxy and a
 * scope: subsystem ids, or the id of a subsystem or pool. It then answers per-id getters from what
 * it read. TpcFixture.load drops every object and reruns the script before each test, so a
 * statement passed to it, such as the server version change, affects only that test.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.director.tpc.common.TpcInit;
import com.ibm.tpc.disk.api.IDiskManagerService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TpcSubsystem, TpcPool, TpcVolume, TpcPhysicalVolume and TPCPort read through the disk service. */
class TpcDiskTest {
	/**
	 * Compared directly with getChangedDate. For getUpdateDate and getUpdateTimeStamp it is
	 * wrapped as a Date built from its epoch milliseconds.
	 */
	private static final Timestamp TIME = Timestamp.valueOf("2024-01-02 03:04:05");
	private IDiskManagerService disk;

	@BeforeEach
	void load() throws Exception {
		// Running this before every test keeps the server version update in
		// poolsBeforeThinProvisioning from reaching other tests.
		TpcFixture.load();
		disk = TpcInit.getDiskProxy("user", "secret", TpcFixture.ACCESS_INFO);
	}

	@Test
	void allSubsystemsPreferUserProvidedName() throws Exception {
		// A null id array reads every subsystem. The ids carry a +0 suffix, and each getter takes
		// the full id.
		TpcSubsystem s = new TpcSubsystem(disk, null);
		assertEquals(Set.of("A+0", "B+0"), s.getSubsystemIds());
		assertEquals("userA", s.getDisplayName("A+0"));
		// The view id comes back as an int, and getSubsystemID gives the same number as text.
		assertEquals(7, s.getStoragesubsystem_VIEW_ID("A+0"));
		assertEquals("7", s.getSubsystemID("A+0"));
		assertEquals("A+0", s.getTPCEntityID("A+0"));
		assertEquals("A", s.getMachineName("A+0"));
		assertEquals("VA", s.getManufacturer("A+0"));
		assertEquals("2145", s.getMachineType("A+0"));
		assertEquals("MA", s.getModel("A+0"));
		assertEquals("SNA", s.getSerialNumber("A+0"));
		assertEquals("7.1", s.getSoftwareVersion("A+0"));
		assertEquals("aliasA", s.getNameAlias("A+0"));
		assertEquals(TIME, s.getChangedDate("A+0"));
		// The two addresses come back in this order. B, which has none, gives an empty array
		// rather than null.
		assertArrayEquals(new String[] { "192.0.2.1", "192.0.2.2" }, s.getIPAddresses("A+0"));
	}

	@Test
	void oneSubsystemFallsBackToDisplayName() throws Exception {
		// Passing one id limits the reader to that subsystem, and its display name dispB is used.
		TpcSubsystem s = new TpcSubsystem(disk, new String[] { "B+0" });
		assertEquals(Set.of("B+0"), s.getSubsystemIds());
		assertEquals("dispB", s.getDisplayName("B+0"));
		// Fields that B lacks come back as null, not as empty text or a default date.
		assertNull(s.getNameAlias("B+0"));
		assertNull(s.getChangedDate("B+0"));
		assertEquals(0, s.getIPAddresses("B+0").length);
	}

	@Test
	void detectablePoolsWithThinProvisioning() throws Exception {
		TpcPool p = new TpcPool(disk, "A+0");
		assertEquals(Set.of("PA1", "PA2"), p.getPoolIds());
		// Thin provisioning is true for PA1 and false for PA2 at the loaded server version.
		assertTrue(p.isThinProvision("PA1"));
		assertFalse(p.isThinProvision("PA2"));
		assertEquals(71, p.getPoolID("PA1"));
		assertEquals(71, p.getPool_VIEW_ID("PA1"));
		assertEquals("pool a1", p.getDisplayName("PA1"));
		assertEquals("pa1", p.getMachineName("PA1"));
		assertEquals((short) 2, p.getElementType("PA1"));
		// Total capacity is compared as a double, while available capacity and largest slice are
		// longs of 600 each.
		assertEquals(1000.0, p.getCapacity("PA1"));
		assertEquals(600L, p.getAvailableCapacity("PA1"));
		assertEquals(600L, p.getLargestSlice("PA1"));
		assertEquals("raid5", p.getRaidLevel("PA1"));
		// A pool with no RAID level gives null.
		assertNull(p.getRaidLevel("PA2"));
		assertEquals(3, p.getOperationalState("PA2"));
		assertEquals("ia1", p.getInstanceID("PA1"));
		assertFalse(p.getPrimordial("PA1"));
		assertTrue(p.getPrimordial("PA2"));
	}

	@Test
	void poolsBeforeThinProvisioning() throws Exception {
		// With the server version set to 5.2.0, the pool data has no IS_SE_POOL key.
		// isThinProvision then gives false for PA1, which is true at the loaded version.
		TpcFixture.load("UPDATE API.SERVER SET VERSION='5.2.0'");
		TpcPool p = new TpcPool(disk, "A+0");
		assertFalse(p.getTpcPoolData().get("PA1").containsKey("IS_SE_POOL"));
		assertFalse(p.isThinProvision("PA1"));
	}

	@Test
	void detectableVolumes() throws Exception {
		// Volumes are read per pool. PA2 holds none and gives an empty set.
		TpcVolume v = new TpcVolume(disk, "PA1");
		assertEquals(Set.of("VA1", "VA2"), v.getVolumeIds());
		assertEquals(711, v.getVolume_VIEW_ID("VA1"));
		assertEquals((short) 1, v.getDataRedundancy("VA1"));
		assertEquals((short) 2, v.getPackageRedundancy("VA1"));
		assertEquals(3, v.getDeltaReservation("VA1"));
		assertEquals(512L, v.getBlockSize("VA1"));
		assertEquals(100L, v.getConsumableBlocks("VA1"));
		assertEquals(120L, v.getNumberOfBlocks("VA1"));
		// Matches block size times consumable blocks, 512 × 100 = 51200. Using the 120 total
		// blocks would give 61440.
		assertEquals(51200L, v.getCapacity("VA1"));
		assertEquals(50L, v.getUsedSpace("VA1"));
		assertEquals("vol a1", v.getDisplayName("VA1"));
		assertEquals("elem a1", v.getElementName("VA1"));
		assertEquals("va1", v.getMachineName("VA1"));
		assertEquals("S1", v.getSerialNumber("VA1"));
		// The volume number comes back as text.
		assertEquals("5", v.getVolumeNumber("VA1"));
		assertTrue(new TpcVolume(disk, "PA2").getVolumeIds().isEmpty());
	}

	@Test
	void volumeDeviceIdForms() throws Exception {
		// Without LUN conversion the device id is VPD1 for VA1 and U/x for VA2.
		TpcVolume plain = new TpcVolume(disk, "PA1");
		assertEquals("VPD1", plain.getDeviceID("VA1"));
		assertEquals("U/x", plain.getDeviceID("VA2"));
		// Turning on LUN conversion alone leaves both ids unchanged.
		TpcVolume converted = new TpcVolume(disk, "PA1", true);
		assertTrue(converted.isNeedLunConversion());
		assertEquals("VPD1", converted.getDeviceID("VA1"));
		assertEquals("U/x", converted.getDeviceID("VA2"));
		// With the fourth argument as well, VA1's id becomes U/00ff. With only the fourth argument
		// it becomes U/255.
		TpcVolume hds = new TpcVolume(disk, "PA1", true, true);
		assertEquals("U/00ff", hds.getDeviceID("VA1"));
		assertEquals("U/255", new TpcVolume(disk, "PA1", false, true).getDeviceID("VA1"));
	}

	@Test
	void physicalVolumes() throws Exception {
		TpcPhysicalVolume d = new TpcPhysicalVolume(disk, "A+0");
		assertEquals(Set.of("DA1"), d.getVolumeIds());
		assertEquals("4", d.getDeviceID("DA1"));
		assertEquals("n4", d.getName("DA1"));
		// The machine name repeats the name, while the display name is a separate value.
		assertEquals("n4", d.getMachineName("DA1"));
		assertEquals("d4", d.getDisplayName("DA1"));
		assertEquals("VD", d.getVendorID("DA1"));
		assertEquals("MD", d.getModel("DA1"));
		assertEquals("SD", d.getSerialNumber("DA1"));
		assertEquals("FW", d.getVersion("DA1"));
		assertEquals((short) 15, d.getDiskType("DA1"));
		// The two capacities are separate values whose ratio is 512: 1073741824 / 2097152.
		assertEquals(2097152L, d.getCapacity("DA1"));
		assertEquals(1073741824L, d.getCapacityInBytes("DA1"));
		assertEquals(new Date(TIME.getTime()), d.getUpdateDate("DA1"));
		// getAttribute returns column values by name: the subsystem entity id as text and SPEED as
		// an integer.
		assertEquals("A+0", d.getAttribute("DA1", "TPCSubsystemEntityID"));
		assertEquals(10000, d.getAttribute("DA1", "SPEED"));
		assertTrue(new TpcPhysicalVolume(disk, "B+0").getVolumeIds().isEmpty());
	}

	@Test
	void ports() throws Exception {
		// Ports are read per subsystem, and B+0 gives an empty set.
		TPCPort p = new TPCPort(disk, "A+0");
		assertEquals(Set.of("WA1"), p.getPortIds());
		assertEquals("port a1", p.getDisplayName("WA1"));
		assertEquals("wa1", p.getName("WA1"));
		// The port number comes back as text, while type, node id and status are ints.
		assertEquals("3", p.getPortNumber("WA1"));
		assertEquals(7101, p.getPort_VIEW_ID("WA1"));
		assertEquals(10, p.getPortType("WA1"));
		assertEquals(1, p.getNodeId("WA1"));
		assertEquals(2, p.getOperationalStatus("WA1"));
		assertEquals(new Date(TIME.getTime()), p.getUpdateTimeStamp("WA1"));
		assertEquals("na1", p.getNetworkAddresses("WA1"));
		// Held as a long, since 4000000000 is larger than any int.
		assertEquals(4000000000L, p.getPortSpeed("WA1"));
		assertEquals("url1", p.getHostURL("WA1"));
		assertEquals((short) 2, p.getEnabledState("WA1"));
		assertTrue(new TPCPort(disk, "B+0").getPortIds().isEmpty());
	}
}
