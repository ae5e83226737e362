// Stand-in for the storage server behind its client API: answers every disk and fabric call from the server's database (storage server).
package com.ibm.director.tpc.common;

import com.ibm.tpc.common.api.APIVersion;
import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.CIMOMConnectionStatus;
import com.ibm.tpc.common.api.InvalidParameterException;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of schema API per kind of object, keyed by the API's id (column ID, or the name for
 * zone sets and zones); the other columns are the attributes. Children find their parent through
 * the server's numeric ids (SUBSYSTEM_ID, POOL_ID, FABRIC_ID, SWITCH_ID, ZSET_ID, ZONE_ID). Jobs
 * finish at once with success (status 1).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StorageServer implements IDiskManagerService, IFabricManagerService {
	private static final String ZONES = "API.ZONE X JOIN API.ZONE_SET Z ON X.ZSET_ID=Z.ZSET_ID JOIN API.FABRIC F ON Z.FABRIC_ID=F.FABRIC_ID WHERE F.ID=? AND X.ACTIVE>=?";
	private static final String ZONE_SETS = "API.ZONE_SET X JOIN API.FABRIC F ON X.FABRIC_ID=F.FABRIC_ID WHERE F.ID=? AND X.ACTIVE>=?";

	private final String url;
	/** The disk service reads the subsystems' ports, the fabric service the fabric's ports. */
	private final String portTable;

	StorageServer(String database, String portTable) {
		this.url = "jdbc:h2:mem:" + database + ";MODE=DB2;DB_CLOSE_DELAY=-1";
		this.portTable = portTable;
	}

	/** The rows as maps of the named columns (all when names is null) that are not NULL. */
	private List<HashMap<String, Object>> select(String sql, String[] names, Object... args) throws TPCRemoteException {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		List<String> wanted = names == null ? null : Arrays.asList(names);
		try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			ResultSet rs = s.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value != null && (wanted == null || wanted.contains(md.getColumnLabel(i)))) {
						row.put(md.getColumnLabel(i), md.getColumnType(i) == Types.SMALLINT ? ((Number) value).shortValue() : value);
					}
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new TPCRemoteException(e.getMessage());
		}
		return rows;
	}

	/** Column ID of a query whose main table is X; each filter entry adds "AND X.key = value". */
	private String[] ids(String sql, Map filter, Object... args) throws TPCRemoteException {
		List<Object> all = new ArrayList<Object>(Arrays.asList(args));
		if (filter != null) {
			for (Object key : filter.keySet()) {
				sql += " AND X." + key + "=?";
				all.add(filter.get(key));
			}
		}
		List<String> ids = new ArrayList<String>();
		for (HashMap<String, Object> row : select(sql, null, all.toArray())) {
			ids.add(row.get("ID").toString());
		}
		return ids.toArray(new String[0]);
	}

	/** One map per id, in order; the id is bound after args. An unknown id is an invalid parameter. */
	private HashMap<String, Object>[] attributes(String sql, String[] ids, String[] names, Object... args) throws TPCRemoteException {
		HashMap<String, Object>[] maps = new HashMap[ids.length];
		Object[] all = Arrays.copyOf(args, args.length + 1);
		for (int i = 0; i < ids.length; i++) {
			all[args.length] = ids[i];
			List<HashMap<String, Object>> rows = select(sql, names, all);
			if (rows.isEmpty()) {
				throw new InvalidParameterException("Unknown id " + ids[i]);
			}
			maps[i] = rows.get(0);
		}
		return maps;
	}

	private static TPCAsyncResult finished() {
		return new TPCAsyncResult("job" + System.nanoTime(), 1);
	}

	public TPCAsyncResult getJobStatus(String jobId) {
		return new TPCAsyncResult(jobId, 1);
	}

	// ---- disk service

	public APIVersion getAPIVersion() throws TPCRemoteException {
		return new APIVersion((String) select("SELECT VERSION FROM API.SERVER", null).get(0).get("VERSION"));
	}

	// The subsystem ids and the probe type are ignored and nothing is probed; the real storage
	// server probes the named subsystems, where this stub only hands back a job that has already
	// succeeded.
	public TPCAsyncResult probeStorageSubsystems(String[] subsystemIds, int type) {
		return finished();
	}

	public String[] getStorageSubsystems(HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.SUBSYSTEM X WHERE 1=1", filter);
	}

	public HashMap<String, Object>[] getStorageSubsystemAttributes(String[] subsystemIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.SUBSYSTEM WHERE ID=?", subsystemIds, attrNames);
	}

	public String[] getStoragePoolsForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.POOL X JOIN API.SUBSYSTEM S ON X.SUBSYSTEM_ID=S.SUBSYSTEM_ID WHERE S.ID=?", filter, subsystemId);
	}

	public HashMap<String, Object>[] getStoragePoolAttributes(String[] poolIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.POOL WHERE ID=?", poolIds, attrNames);
	}

	/** From 0 to the pool's available space. */
	public long[] getDefaultSupportedVolumeSizeRange(String poolId) throws TPCRemoteException {
		Object max = attributes("SELECT TOTAL_AVAILABLE_SPACE FROM API.POOL WHERE ID=?", new String[] { poolId }, null)[0].get("TOTAL_AVAILABLE_SPACE");
		return new long[] { 0, ((Number) max).longValue() };
	}

	public String[] getStorageVolumesForPool(String poolId, HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.VOLUME X JOIN API.POOL P ON X.POOL_ID=P.POOL_ID WHERE P.ID=?", filter, poolId);
	}

	public HashMap<String, Object>[] getStorageVolumeAttributes(String[] volumeIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.VOLUME WHERE ID=?", volumeIds, attrNames);
	}

	public String[] getPhysicalVolumesForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.PHYSICAL_VOLUME X JOIN API.SUBSYSTEM S ON X.SUBSYSTEM_ID=S.SUBSYSTEM_ID WHERE S.ID=?", filter, subsystemId);
	}

	public HashMap<String, Object>[] getPhysicalVolumeAttributes(String[] physicalVolumeIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.PHYSICAL_VOLUME WHERE ID=?", physicalVolumeIds, attrNames);
	}

	public String[] getPortsForSubsystem(String subsystemId, HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.PORT X JOIN API.SUBSYSTEM S ON X.SUBSYSTEM_ID=S.SUBSYSTEM_ID WHERE S.ID=?", filter, subsystemId);
	}

	public HashMap<String, Object>[] getPortAttributes(String[] portIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM " + portTable + " WHERE ID=?", portIds, attrNames);
	}

	public HashMap[] getStorageVolumeAssignments(String[] volumeIds, HashMap filters) throws TPCRemoteException {
		HashMap[] maps = new HashMap[volumeIds.length];
		for (int i = 0; i < volumeIds.length; i++) {
			maps[i] = new HashMap<String, String>();
			for (String wwpn : ids("SELECT X.WWPN AS ID FROM API.VOLUME_ASSIGNMENT X WHERE X.VOLUME=?", filters, volumeIds[i])) {
				maps[i].put(wwpn, volumeIds[i]);
			}
		}
		return maps;
	}

	// ---- fabric service

	public TPCAsyncResult probeFabrics(String[] fabricIds) {
		// The fabric ids are ignored and no fabric is probed, unlike the real server; the returned
		// job already reports success.
		return finished();
	}

	public CIMOM[] getCIMOMs() throws TPCRemoteException {
		List<CIMOM> cimoms = new ArrayList<CIMOM>();
		for (String url : ids("SELECT X.SERVICE_URL AS ID FROM API.CIMOM X WHERE 1=1", null)) {
			cimoms.add(new CIMOM(url));
		}
		return cimoms.toArray(new CIMOM[0]);
	}

	public List getCIMOMtoDevices(String serviceUrl) throws TPCRemoteException {
		List<String[]> devices = new ArrayList<String[]>();
		for (HashMap<String, Object> row : select("SELECT DEVICE_TYPE, DEVICE_ID FROM API.CIMOM_DEVICE WHERE SERVICE_URL=?", null, serviceUrl)) {
			devices.add(new String[] { (String) row.get("DEVICE_TYPE"), (String) row.get("DEVICE_ID") });
		}
		return devices;
	}

	// Every CIMOM gets SUCCESS without any connection being tried, so a CIMOM that the real server
	// could not reach still passes here.
	public CIMOMConnectionStatus[] testCIMOMConnection(CIMOM[] cimoms) {
		CIMOMConnectionStatus[] statuses = new CIMOMConnectionStatus[cimoms.length];
		Arrays.fill(statuses, CIMOMConnectionStatus.SUCCESS);
		return statuses;
	}

	// No device is discovered from the given service URLs, which are ignored; the CIMOM_DEVICE
	// table stands for what a real discovery would find.
	public TPCAsyncResult discoverDevicesFromCIMOM(String[] serviceUrls) {
		return finished();
	}

	public TPCAsyncResult waitForJobToComplete(String jobId) {
		return getJobStatus(jobId);
	}

	public String[] getFabrics(HashMap<String, Object> filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.FABRIC X WHERE 1=1", filter);
	}

	public HashMap<String, Object>[] getFabricAttributes(String[] fabricIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.FABRIC WHERE ID=?", fabricIds, attrNames);
	}

	public String[] getSwitches(String fabricId, HashMap filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.SWITCH X JOIN API.FABRIC F ON X.FABRIC_ID=F.FABRIC_ID WHERE F.ID=?", filter, fabricId);
	}

	public HashMap<String, Object>[] getSwitchAttributes(String[] switchIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.SWITCH WHERE ID=?", switchIds, attrNames);
	}

	public String[] getPortsForSwitch(String switchId, HashMap filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.SWITCH_PORT X JOIN API.SWITCH S ON X.SWITCH_ID=S.SWITCH_ID WHERE S.ID=?", filter, switchId);
	}

	public String[] getPortsConnectedTo(String portWwn) throws TPCRemoteException {
		return ids("SELECT PORT2 AS ID FROM API.PORT_CONNECTION WHERE PORT1=? UNION SELECT PORT1 FROM API.PORT_CONNECTION WHERE PORT2=?", null, portWwn, portWwn);
	}

	/** With active, only the active zone set; otherwise every zone set defined in the fabric. */
	public String[] getZoneSets(String fabricId, boolean active) throws TPCRemoteException {
		return ids("SELECT X.ZSET_NAME AS ID FROM " + ZONE_SETS, null, fabricId, active ? 1 : 0);
	}

	public HashMap<String, Object>[] getZoneSetAttributes(String fabricId, String[] zoneSetNames, boolean active, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT X.* FROM " + ZONE_SETS + " AND X.ZSET_NAME=?", zoneSetNames, attrNames, fabricId, active ? 1 : 0);
	}

	public String[] getZones(String fabricId, String zoneSetName, boolean active) throws TPCRemoteException {
		return ids("SELECT X.NAME AS ID FROM " + ZONES + " AND Z.ZSET_NAME=?", null, fabricId, active ? 1 : 0, zoneSetName);
	}

	public HashMap<String, Object>[] getZoneAttributes(String fabricId, String[] zoneNames, boolean active, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT X.* FROM " + ZONES + " AND X.NAME=?", zoneNames, attrNames, fabricId, active ? 1 : 0);
	}

	public boolean verifyZone(String fabricId, String zoneName) throws TPCRemoteException {
		return !select("SELECT X.ZONE_ID FROM " + ZONES + " AND X.NAME=?", null, fabricId, 0, zoneName).isEmpty();
	}

	public String[] getPortsInZone(String fabricId, String zoneName, boolean active) throws TPCRemoteException {
		return ids("SELECT M.NAME AS ID FROM API.ZONE_MEMBER M, " + ZONES + " AND M.ZONE_ID=X.ZONE_ID AND X.NAME=?", null, fabricId, active ? 1 : 0, zoneName);
	}

	public HashMap[] getZoneMembers(String fabricId, String zoneName, boolean active) throws TPCRemoteException {
		return select("SELECT M.NAME, M.TYPE, M.VENDOR_TYPE FROM API.ZONE_MEMBER M, " + ZONES + " AND M.ZONE_ID=X.ZONE_ID AND X.NAME=?", null, fabricId, active ? 1 : 0, zoneName).toArray(new HashMap[0]);
	}

	public String[] getComputerInFabric(String fabricId) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.COMPUTER X JOIN API.FABRIC F ON X.FABRIC_ID=F.FABRIC_ID WHERE F.ID=?", null, fabricId);
	}

	public String[] getComputers(HashMap filter) throws TPCRemoteException {
		return ids("SELECT X.ID FROM API.COMPUTER X WHERE 1=1", filter);
	}

	public HashMap<String, Object>[] getComputerAttributes(String[] computerIds, String[] attrNames) throws TPCRemoteException {
		return attributes("SELECT * FROM API.COMPUTER WHERE ID=?", computerIds, attrNames);
	}
}
