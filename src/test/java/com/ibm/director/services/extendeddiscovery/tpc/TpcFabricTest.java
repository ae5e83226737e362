/*
 * Rebuilds the test database and opens a fabric service proxy before each test. Each test then
 * runs TpcFabric.retrieveTPCConfiguration and checks the maps and per-id getters it fills. A
 * TpcFabric built with no arguments reads every detectable fabric, while one built with a fabric
 * id and a switch id reads only those. Each call is expected to return 0. Zone sets and zones are
 * keyed by fabric id and name joined with a colon, as in F1:ZS1, while fabrics, switches and ports
 * use plain ids.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.director.tpc.common.TpcInit;
import com.ibm.tpc.fabric.api.IFabricManagerService;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TpcFabric.retrieveTPCConfiguration through the fabric service, read as the module reads it. */
class TpcFabricTest {
	private IFabricManagerService fabric;

	@BeforeEach
	void load() throws Exception {
		TpcFixture.load();
		fabric = TpcInit.getFabricProxy("user", "secret", TpcFixture.ACCESS_INFO);
	}

	@Test
	void allDetectableFabrics() {
		TpcFabric info = new TpcFabric();
		// The user, password and access info are passed again here along with the proxy.
		assertEquals(0, info.retrieveTPCConfiguration("user", "secret", TpcFixture.ACCESS_INFO, fabric));
		assertEquals(Set.of("F1", "F2"), info.getFabricIds());
		assertEquals(1, info.getFabric_VIEW_ID("F1"));
		assertEquals(0, info.getFabricZoning("F2"));
		// switchMappings and computerMappings are fields read directly. The computer C1 sits under
		// the literal key fabric, not under a fabric id.
		assertEquals(Map.of("F1", Set.of("SA", "SB"), "F2", Set.of("SC")), info.switchMappings);
		assertEquals(Map.of("fabric", Set.of("C1")), info.computerMappings);

		// switches, their ports and the ports connected to them
		assertEquals(11, info.getSwitch_VIEW_ID("SA"));
		assertEquals("192.0.2.11", info.getSwitchIPAd("SA"));
		// SA gives swA and SB gives labB, while SC gives its own id.
		assertEquals("swA", info.getSwitchNickName("SA"));
		assertEquals("labB", info.getSwitchNickName("SB"));
		assertEquals("SC", info.getSwitchNickName("SC"));
		// The WWPN array is turned into a set, so the order of the ports does not matter.
		assertEquals(Set.of("SAP1", "SAP2"), Set.of(info.getSwitchPortWWPN("SA")));
		assertEquals(112, info.getPort_VIEW_ID("SAP2"));
		assertEquals("SAP2", info.getPortName("SAP2"));
		assertEquals("2", info.getPortNumber("SAP2"));
		assertEquals(15, info.getPortType("SAP2"));
		assertEquals(2000L, info.getPortSpeed("SAP2"));
		assertEquals("Error", info.getPortOpStatus("SBP1"));
		// SAP1 and SBP1 each name the other as remote port, and SAP2 names HOST1. SCP1 gives null
		// rather than an empty array.
		assertArrayEquals(new String[] { "SBP1" }, info.getRemotePortWWN("SAP1"));
		assertArrayEquals(new String[] { "SAP1" }, info.getRemotePortWWN("SBP1"));
		assertArrayEquals(new String[] { "HOST1" }, info.getRemotePortWWN("SAP2"));
		assertNull(info.getRemotePortWWN("SCP1"));
		// The getters ending in an underscore answer for HOST1, which is not in any switch's port
		// list.
		assertEquals("HOST1", info.getPortName_("HOST1"));
		assertEquals(10, info.getPort_Type_("HOST1"));
		assertEquals(4000L, info.getPortSpeed_("HOST1"));
		// SAP2 counts as connected to the fabric, while HOST1 does not.
		assertTrue(info.isPortConnectedToFabric("SAP2"));
		assertFalse(info.isPortConnectedToFabric("HOST1"));

		// zone sets, zones and zone members
		assertEquals(Map.of("F1", Set.of("ZS1", "ZS2"), "F2", Set.of()), info.fabricMappings);
		assertEquals("ZS1", info.getZoneSetName("F1:ZS1"));
		// The flag comes back as an int: 1 for ZS1 and 0 for ZS2.
		assertEquals(1, info.getZoneSetAvtive("F1:ZS1"));
		assertEquals(0, info.getZoneSetAvtive("F1:ZS2"));
		assertEquals(32, info.getZoneSet_VIEW_ID("F1:ZS2"));
		assertEquals(Map.of("F1:ZS1", Set.of("Z1"), "F1:ZS2", Set.of("Z2")), info.zoneSetMappings);
		assertEquals("Z1", info.getZoneName("F1:Z1"));
		assertEquals(41, info.getZone_VIEW_ID("F1:Z1"));
		assertEquals(1, info.getZoneActive("F1:Z1"));
		assertEquals(0, info.getZoneActive("F1:Z2"));
		assertEquals(3, info.getZoneType("F1:Z2"));
		assertEquals(Map.of("F1:Z1", Set.of("HOST1", "SAP2"), "F1:Z2", Set.of("SBP1")), info.zoneMappings);
	}

	@Test
	void fabricWithoutDetectableValueIsLeftOutAlone() throws Exception {
		// F3 gets a null DETECTABLE. The call still returns 0, and the result still holds only F1
		// and F2.
		TpcFixture.load("UPDATE API.FABRIC SET DETECTABLE=NULL WHERE ID='F3'");
		TpcFabric info = new TpcFabric();
		assertEquals(0, info.retrieveTPCConfiguration("user", "secret", TpcFixture.ACCESS_INFO, fabric));
		assertEquals(Set.of("F1", "F2"), info.getFabricIds());
	}

	@Test
	void oneFabricAndOneSwitch() {
		// The arguments are a fabric id, then a switch id. SB's ports are not read, so its WWPN
		// lookup gives null.
		TpcFabric info = new TpcFabric("F1", "SA");
		assertEquals(0, info.retrieveTPCConfiguration("user", "secret", TpcFixture.ACCESS_INFO, fabric));
		assertEquals(Set.of("F1"), info.getFabricIds());
		assertEquals(Map.of("F1", Set.of("SA")), info.switchMappings);
		assertEquals(Set.of("SAP1", "SAP2"), Set.of(info.getSwitchPortWWPN("SA")));
		assertNull(info.getSwitchPortWWPN("SB"));
		// Both zone sets of the chosen fabric are still read.
		assertEquals(Map.of("F1", Set.of("ZS1", "ZS2")), info.fabricMappings);
	}
}
