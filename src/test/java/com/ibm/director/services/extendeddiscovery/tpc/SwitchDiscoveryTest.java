/*
 * Seeds the resource cache with a fabric that contains a switch, runs discovery from that switch's
 * endpoint, and checks the zone sets, zones, ports and links it yields. Each test gets a new
 * DiscoveryFixture from start, and stop releases it. Two tests change the database rows through
 * f.sql before a discovery run, and the expectations follow those rows. One test adds a port to
 * the cache after discovery and expects a link to appear without a second run.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import host.Host;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Discovery of one switch: its CIM agent, its fabric and its ports. */
class SwitchDiscoveryTest {
	/**
	 * Used as both the fabric's resource key and its SystemId. The zone set and zone keys in the
	 * assertions drop the fabric: prefix, as in 1000000533A0F001:ZS_PROD.
	 */
	private static final String FABRIC = "fabric:1000000533A0F001";
	/**
	 * Used as the switch's key, WWN and SystemId alike, and as the source end of every hosts pair
	 * that is asserted.
	 */
	private static final String SWITCH = "1000000533A00001";
	private DiscoveryFixture f;

	/** The switch as a Farm run leaves it: its WWN and SystemId, in its fabric, accessed via the storage server. */
	@BeforeEach
	void start() throws Exception {
		f = new DiscoveryFixture();
		f.host.addFarm(DiscoveryFixture.ACCESS_INFO, "admin", "secret", null);
		// The fabric and the switch each carry their own key as SystemId, and the switch also
		// carries it as WWN.
		ResourceInstance fabric = new ResourceInstance(FABRIC, null, "Fabric");
		fabric.setProperty(new Property("SystemId", FABRIC, 1));
		ResourceInstance sw = new ResourceInstance(SWITCH, null, "Switch");
		sw.setProperty(new Property("WWN", SWITCH, 1));
		sw.setProperty(new Property("SystemId", SWITCH, 1));
		// Both instances and both relationships go into one collection and one cache update, so
		// each relationship refers to instances added in the same call.
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("Fabric", fabric);
		c.addResourceInstance("Switch", sw);
		c.addRelationshipInstance("contains", Host.relationship(fabric, "contains", sw));
		// Takes the first RemoteServiceAccessPoint the fixture holds; index 0 throws if the array
		// is empty.
		c.addRelationshipInstance("accessedVia", Host.relationship(sw, "accessedVia", f.all("RemoteServiceAccessPoint")[0]));
		f.host.cache.updateResourceCollection(c);
	}

	@AfterEach
	void stop() throws Exception {
		// JUnit runs this after failing tests as well, so every fixture is stopped before the next
		// start.
		f.stop();
	}

	/**
	 * Looks up the cached switch by type and key and wraps its reference in a new endpoint on the
	 * same cache, so each call starts a fresh run.
	 */
	private void discoverSwitch() throws Exception {
		f.discover(new ManageableEndpoint(f.host.cache, f.one("Switch", SWITCH).getResourceReference()));
	}

	@Test
	void switchInventoriesItsFabricAndPorts() throws Exception {
		discoverSwitch();
		// Index 0 is the status of the first completed run, and this test makes only one run.
		ResourceCollectionStatus done = f.completed.get(0);
		assertEquals(100, done.getOverallPercentComplete());
		// The surfaced messages go into the failure text, so a wrong status shows what discovery
		// reported.
		assertEquals(5, done.getOverallStatus(), "surfaced " + done.getSurfacedMessages());
		assertEquals(Set.of(FABRIC + " contains 1000000533A0F001:ZS_PROD", FABRIC + " contains 1000000533A0F001:ZS_TEST"),
				f.relationships("contains", "Fabric", "ZoneSet"));
		// Member 2001000533B00001 is expected in zone Z_TEST1 even though it is not among this
		// switch's SwitchPort names asserted next.
		assertEquals(Set.of("10000000C9A1B2C3 memberOf 1000000533A0F001:Z_HOST1", "2002000533A00001 memberOf 1000000533A0F001:Z_HOST1",
				"2001000533B00001 memberOf 1000000533A0F001:Z_TEST1"), f.relationships("memberOf", "ZoneMember", "Zone"));
		assertEquals(Set.of("2001000533A00001", "2002000533A00001"), f.names("SwitchPort"));
		assertEquals(Set.of(SWITCH + " hosts 2001000533A00001", SWITCH + " hosts 2002000533A00001"), f.relationships("hosts", "Switch", "SwitchPort"));
		// Null types match any type at either end. Only the host port is expected to be linked at
		// this point.
		assertEquals(Set.of("10000000C9A1B2C3 connectedTo 2002000533A00001"), f.relationships("connectedTo", null, null));
		assertEquals(Set.of("10000000C9A1B2C3 accessedVia 10000000C9A1B2C3"), f.relationships("accessedVia", "FCPort", null));
	}

	@Test
	void zoneMovedToAnotherZoneSetLeavesTheFirst() throws Exception {
		discoverSwitch();
		// Moves zone 212 into zone set 201 and adds zone 213 with one member in zone set 202.
		// After the second run each zone is expected under exactly one zone set.
		f.sql("UPDATE API.ZONE SET ZSET_ID=201, ACTIVE=1 WHERE ZONE_ID=212", "INSERT INTO API.ZONE VALUES (213, 202, 'Z_TEST2', 2, 1, 0, 'test zone 2')",
				"INSERT INTO API.ZONE_MEMBER VALUES (213, '2001000533B00001', 2, 0)");
		discoverSwitch();
		assertEquals(Set.of("1000000533A0F001:Z_HOST1 memberOf 1000000533A0F001:ZS_PROD", "1000000533A0F001:Z_TEST1 memberOf 1000000533A0F001:ZS_PROD",
				"1000000533A0F001:Z_TEST2 memberOf 1000000533A0F001:ZS_TEST"), f.relationships("memberOf", "Zone", "ZoneSet"));
	}

	@Test
	void peerPortAddedLaterIsConnected() throws Exception {
		discoverSwitch();
		// Named as the port expected to be linked to 2001000533A00001. It is added only after
		// discovery, with no second run.
		ResourceInstance peer = new ResourceInstance("2001000533B00001", null, "SwitchPort");
		peer.setProperty(new Property("Name", "2001000533B00001", 1));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance("SwitchPort", peer);
		// The assertion right after this update expects the connectedTo link to exist already.
		f.host.cache.updateResourceCollection(c);
		assertEquals(Set.of("2001000533B00001 connectedTo 2001000533A00001"), f.relationships("connectedTo", "SwitchPort", null));
	}

	@Test
	void switchThatNoCimAgentListsFails() throws Exception {
		// Removes the switch's device row before the only run. The run is then expected to end
		// with status 3, one surfaced message, and no SwitchPort at all.
		f.sql("DELETE FROM API.CIMOM_DEVICE WHERE DEVICE_ID='1000000533A00001'");
		discoverSwitch();
		assertEquals(3, f.completed.get(0).getOverallStatus());
		assertEquals(List.of("can't found any cimom for the switch."), f.completed.get(0).getSurfacedMessages());
		assertEquals(0, f.all("SwitchPort").length);
	}
}
