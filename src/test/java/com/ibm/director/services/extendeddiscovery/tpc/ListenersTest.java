/*
 * Checks the plug-in's behaviour against a cache the tests fill by hand. Each test starts its own
 * Host, adds bare resources with add, and reads the relationships that the plug-in's listeners, or
 * listeners the test registers, create. The last test checks the plug-in's ResourceDBUtils lookups
 * by OID and serial number against Switch and StorageSubsystem resources.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;

import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plug-in's start and stop, its cache listeners and lookups, on the framework and host services the example starts. */
class ListenersTest {
	private Host host;

	@BeforeEach
	void start() throws Exception {
		host = new Host();
		host.start();
	}

	/**
	 * Stops only while a plug-in is running, because the first test stops the host itself.
	 */
	@AfterEach
	void stop() throws Exception {
		if (Activator.getDefault() != null)
			host.stop();
	}

	/**
	 * The props are name/value pairs, each stored with type code 1. An odd count makes props[i +
	 * 1] run past the array.
	 */
	private ResourceInstance add(String type, String name, String... props) throws Exception {
		ResourceInstance ri = new ResourceInstance(name, null, type);
		for (int i = 0; i < props.length; i += 2)
			ri.setProperty(new Property(props[i], props[i + 1], 1));
		ResourceCollection c = new ResourceCollection();
		c.addResourceInstance(type, ri);
		host.cache.updateResourceCollection(c);
		return ri;
	}

	/**
	 * Names come back in the cache's order, and the assertArrayEquals checks below depend on that
	 * order.
	 */
	private String[] related(ResourceInstance ri, String rel, String type) throws Exception {
		ResourceInstance[] found = host.cache.getRelatedResources(ri, rel, type);
		String[] names = new String[found.length];
		for (int i = 0; i < found.length; i++)
			names[i] = found[i].getResourceName();
		return names;
	}

	@Test
	void startTracksTheHostServicesAndRepairsTopologyUntilStopped() throws Exception {
		Activator plugin = Activator.getDefault();
		assertNotNull(plugin.getResourceCachingService());
		assertNotNull(plugin.getSCDeviceService());
		assertNotNull(plugin.getDiscoveryService());
		assertNotNull(plugin.getElementService());
		assertNotNull(plugin.getIsvcliService());
		assertNotNull(plugin.getDiscoveryIntegratorService());

		// The endpoint's Name embeds 10000000C9A1B2C3, which is p1's PermanentAddress. p2 has no
		// PermanentAddress and gets no relationship.
		add("SCSIProtocolEndpoint", "pe1", "Name", "SCSI:10000000C9A1B2C3:1");
		ResourceInstance port = add("FCPort", "p1", "PermanentAddress", "10000000C9A1B2C3");
		ResourceInstance bare = add("FCPort", "p2");
		assertArrayEquals(new String[] { "pe1" }, related(port, "accessedVia", "SCSIProtocolEndpoint"));
		assertArrayEquals(new String[0], related(bare, "accessedVia", null));

		// After stop, p3 carries the same address but gets no accessedVia, because the plug-in's
		// listener is gone.
		host.stop();
		assertNull(Activator.getDefault());
		ResourceInstance late = add("FCPort", "p3", "PermanentAddress", "10000000C9A1B2C3");
		assertArrayEquals(new String[0], related(late, "accessedVia", null));
	}

	@Test
	void storageVolumeListenerBasesItsDriveOnAnAddedVolume() throws Exception {
		ResourceInstance drive = add("DiskDrive", "d1");
		// The criteria match only DeviceID 600507680C1, so the volume "other" with 600507680C2
		// does not fire the listener. The relationship is then checked from both ends.
		host.cache.registerListener(new StorageVolumeListener(host.cache, drive),
				new ResourceListCriteria("StorageVolume", null, "DeviceID='600507680C1'"), 1);
		add("StorageVolume", "other", "DeviceID", "600507680C2");
		ResourceInstance volume = add("StorageVolume", "v1", "DeviceID", "600507680C1");
		assertArrayEquals(new String[] { "v1" }, related(drive, "basedOn", null));
		assertEquals("d1", related(volume, "basedOn", "DiskDrive")[0]);
	}

	@Test
	void switchPortListenerConnectsOnlyToTheOnePortOfThatName() throws Exception {
		ResourceInstance mine = add("SwitchPort", "sp0", "Name", "2000000000000000");
		// Empty criteria match every type, which is why the FCPort below reaches the listener at
		// all.
		host.cache.registerListener(new SwitchPortListener(host.cache, mine), new ResourceListCriteria(), 1);
		add("SwitchPort", "sp1", "Name", "2000000000000001");
		assertArrayEquals(new String[] { "sp1" }, related(mine, "connectedTo", "SwitchPort"));

		// No SwitchPort has the Name of an added FCPort.
		add("FCPort", "fc1", "Name", "1000000000000009");
		assertArrayEquals(new String[] { "sp1" }, related(mine, "connectedTo", null));

		// Two ports of one Name: the second one added finds two and connects neither.
		add("SwitchPort", "sp2", "Name", "2000000000000002");
		add("SwitchPort", "sp3", "Name", "2000000000000002");
		// sp3 stays unconnected, while sp2 was connected when it was the only port with that name.
		assertArrayEquals(new String[] { "sp1", "sp2" }, related(mine, "connectedTo", "SwitchPort"));
	}

	/**
	 * Each wanted value is a suffix or substring of a decoy: OID 12 inside 112, serial SW12 beside
	 * SW9120, and 12 inside 9120. Only an exact comparison returns the second resource of each
	 * pair. The OID lookups return a long.
	 */
	@Test
	void cacheLookupsByOidAndSerialNumberTakeTheExactMatch() throws Exception {
		add("Switch", "s1", "OID", "112", "SerialNumber", "SW9120");
		add("Switch", "s2", "OID", "12", "SerialNumber", "SW12");
		add("StorageSubsystem", "a1", "OID", "112", "SerialNumber", "9120");
		add("StorageSubsystem", "a2", "OID", "12", "SerialNumber", "12");
		assertEquals("SW12", ResourceDBUtils.getSwitchSNByOID("12"));
		assertEquals("12", ResourceDBUtils.getStorageSNByOID("12"));
		assertEquals(12L, ResourceDBUtils.getSwitchOIDBySN("SW12"));
		assertEquals(12L, ResourceDBUtils.getSubsystemOIDBySN("12"));
	}
}
