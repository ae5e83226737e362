package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

    /* Logging configuration objects */
    private final static Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    private final static String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

    /**
     * These maps accumulate across calls and are never cleared here. A repeated key overwrites the
     * earlier value, and a key that yields nothing leaves any earlier entry in place. The first
     * four maps are keyed by back-end storage extent ID, SVC_StoragePools by subsystem ID, and the
     * last two by pool ID.
     */
    private HashMap<String, Object> RAID_ATTR = new HashMap<String, Object>();
    private HashMap<String, Object> BaseOnVolumeID = new HashMap<String, Object>();
    private HashMap<String, Object> BackEndDiskDriveID = new HashMap<String, Object>();
    private HashMap<String, Object> BackEndVolumeID = new HashMap<String, Object>();
    private HashMap<String, String[]> SVC_StoragePools = new HashMap<String, String[]>();
    private HashMap<String, String[]> SVC_Pool_ExtentIDs = new HashMap<String, String[]>();
    private HashMap<String, Object> SVC_Pool_RAID = new HashMap<String, Object>();

    /**
     * Must be set to an open connection before any query method runs, since each one calls
     * prepareStatement on it directly.
     */
    private Connection connection = null;

    /**
     * This method runs "SELECT VOL.SERIAL_NUMBER, VOL.DISPLAY_NAME, VOL.RAID_LEVEL, VOL.UNIQUE_ID, VOL.NAME, BACKEND.ELEMENT_NAME,
     * BACKEND.STORAGE_EXTENT_ID FROM TPCREPORT.STORAGEVOLUME VOL, TPCREPORT.BACKENDDISK BACKEND WHERE
     * VOL.BACKEND_DISK_ID=BACKEND.STORAGE_EXTENT_ID AND BACKEND.SUBSYSTEM_ID=?" against the TPC database for the given subsystem.</br>
     * For each back-end disk (keyed by its storage extent ID) it saves the RAID level to RAID_ATTR, the volume unique ID to
     * BaseOnVolumeID, the back-end element name to BackEndDiskDriveID, and the volume name (or the serial number when the name is
     * empty) to BackEndVolumeID.
     * 
     * @param SVC_SubsystemID String subsystem ID (internal identifier)
     * @throws SQLException database exception
     */
    private void query_SVC_BEV_RAID(String SVC_SubsystemID) throws SQLException {

        // Method for Trace
        final String METHOD = "query_SVC_BEV_RAID(String SVC_SubsystemID)";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, SVC_SubsystemID);
        }

        // define the SQL script
        // (TPC provide package name here is TPCREPORT)
        String query = "SELECT VOL.SERIAL_NUMBER, VOL.DISPLAY_NAME, VOL.RAID_LEVEL, VOL.UNIQUE_ID, VOL.NAME, "
                + "BACKEND.ELEMENT_NAME, BACKEND.STORAGE_EXTENT_ID "
                + "FROM TPCREPORT.STORAGEVOLUME VOL, TPCREPORT.BACKENDDISK BACKEND "
                + "WHERE VOL.BACKEND_DISK_ID=BACKEND.STORAGE_EXTENT_ID AND BACKEND.SUBSYSTEM_ID=?";

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;

        // Without a statement the result set stays null and the method falls through to the
        // no-result path.
        if (stmt != null) {
            stmt.setString(1, SVC_SubsystemID);

            // init the embedded SQL ResultSet
            resultSet = stmt.executeQuery();
        }

        if (resultSet != null) {
            while (resultSet.next()) {
                String uniqueID = resultSet.getString("UNIQUE_ID");
                if (uniqueID != null && uniqueID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::uniqueID: " + uniqueID);
                    }
                }

                String vDisplayName = resultSet.getString("DISPLAY_NAME");
                if (vDisplayName != null && vDisplayName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::vDisplayName: " + vDisplayName);
                    }
                }

                String mDisplayName = resultSet.getString("ELEMENT_NAME");
                if (mDisplayName != null && mDisplayName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::mDisplayName: " + mDisplayName);
                    }
                }

                String RAID_level = resultSet.getString("RAID_LEVEL");
                if (RAID_level != null && RAID_level.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID():: RAID Level: "
                                + RAID_level);
                    }
                }

                String Storage_Extent_ID = resultSet.getString("STORAGE_EXTENT_ID");
                if (Storage_Extent_ID != null && Storage_Extent_ID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD,
                                "querySVC_BEV_RAID()::Storage_Extend_ID: " + Storage_Extent_ID);
                    }
                }

                String volumeName = resultSet.getString("NAME");

                if (volumeName != null && volumeName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::volumeName: " + volumeName);
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::volumeName: " + volumeName);
                    }
                }

                String serial_number = resultSet.getString("SERIAL_NUMBER");

                if (serial_number != null && serial_number.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::serial_number: " + serial_number);
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "querySVC_BEV_RAID()::serial_number: " + serial_number);
                    }
                }

                // record the back-end disk information by storage extent ID
                RAID_ATTR.put(Storage_Extent_ID, RAID_level);

                BaseOnVolumeID.put(Storage_Extent_ID, uniqueID);
                BackEndDiskDriveID.put(Storage_Extent_ID, mDisplayName);
                // The volume name is preferred and the serial number is the fallback. If both are
                // empty, no entry is written, so an earlier value for this extent stays.
                if (volumeName != null && volumeName.length() != 0) {
                    BackEndVolumeID.put(Storage_Extent_ID, volumeName);
                } else if (serial_number != null && serial_number.length() != 0) {
                    BackEndVolumeID.put(Storage_Extent_ID, serial_number);
                }
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "No SVC_BEV_RAID be queryed.");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * This method will run "SELECT A.POOL_ID, A.DISPLAY_NAME, A.INSTANCE_ID FROM TPCREPORT.STORAGEPOOL A WHERE PRIMORDIAL='False' AND
     * A.SUBSYSTEM_ID=?" SQL to get all the pools in a SVC subsystem. </br> And save it to SVC_StoragePools.
     * 
     * @param SVC_SubsystemID String ID of the SVC subsystem to query pools of
     * @throws SQLException database exception
     */
    private void query_SVC_POOLS(final String SVC_SubsystemID) throws SQLException {

        // Method for Trace
        final String METHOD = "query_SVC_POOLS(String SVC_SubsystemID)";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, SVC_SubsystemID);
        }

        // define the SQL script
        // (TPC provide package name here is TPCREPORT)
        String query = "SELECT A.POOL_ID, A.DISPLAY_NAME, A.INSTANCE_ID "
                + "FROM TPCREPORT.STORAGEPOOL A " + "WHERE PRIMORDIAL='False' AND " + "A.SUBSYSTEM_ID=?";

        HashSet<String> Storage_Pools = new HashSet<String>();

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;

        if (stmt != null) {
            stmt.setString(1, SVC_SubsystemID);

            // init the embedded SQL ResultSet
            resultSet = stmt.executeQuery();
        }

        if (resultSet != null) {
            while (resultSet.next()) {
                String poolID = resultSet.getString("POOL_ID");
                if (poolID != null && poolID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_SVC_POOLS()::poolID: " + poolID);
                    }
                    // The set drops duplicate pool IDs, and the array built from it has no defined
                    // order. DISPLAY_NAME is only logged.
                    Storage_Pools.add(poolID);
                }

                String poolDisplayName = resultSet.getString("DISPLAY_NAME");
                if (poolDisplayName != null && poolDisplayName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_SVC_POOLS()::poolDisplayName: "
                                + poolDisplayName);
                    }
                }
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "No SVC_POOLS be queryed in [" + SVC_SubsystemID + "]");
            }
        }

        // record the pools of this subsystem
        if (!Storage_Pools.isEmpty()) {
            String[] Pids = Storage_Pools.toArray(new String[Storage_Pools.size()]);
            SVC_StoragePools.put(SVC_SubsystemID, Pids);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Check pool if have extent ID, reading the extents and their RAID levels from TPC.T_RES_STORAGE_EXTENT, and record the
     * pool's extent IDs and RAID level.
     * 
     * @param SVC_PoolID String ID of the pool to query extents of
     * @throws SQLException database exception
     */
    private void query_TB_Stroage_Extent_ID(String SVC_PoolID) throws SQLException {

        // Method for Trace
        final String METHOD = "query_TB_Stroage_Extent_ID(String SVC_PoolID)";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, SVC_PoolID);
        }

        String query = "SELECT A.POOL_ID, A.DISPLAY_NAME, A.STORAGE_EXTENT_ID, A.RAID_LEVEL "
                + "FROM TPC.T_RES_STORAGE_EXTENT A " + "WHERE A.POOL_ID=?";

        HashSet<String> Storage_Extent_IDs = new HashSet<String>();

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;

        HashSet<String> raidLevelSet = new HashSet<String>();

        if (stmt != null) {
            stmt.setString(1, SVC_PoolID);

            // init the embedded SQL ResultSet
            resultSet = stmt.executeQuery();
        }

        if (resultSet != null) {
            while (resultSet.next()) {
                String poolID = resultSet.getString("POOL_ID");
                if (poolID != null && poolID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID()::poolID: "
                                + poolID);
                    }
                }

                String mDisplayName = resultSet.getString("DISPLAY_NAME");
                if (mDisplayName != null && mDisplayName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID(): mDisplayName: "
                                + mDisplayName);
                    }
                }

                String extentID = resultSet.getString("STORAGE_EXTENT_ID");
                if (extentID != null && extentID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID()::extentID: "
                                + extentID);
                    }
                    // Rows with an empty extent ID still add their RAID level to raidLevelSet.
                    Storage_Extent_IDs.add(extentID);
                }

                String raidLevel = resultSet.getString("RAID_LEVEL");
                if (raidLevel != null && raidLevel.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID()::raidLevel: "
                                + raidLevel);
                    }
                    raidLevelSet.add(raidLevel);
                } else {
                    // A missing level is recorded as "Unknown" so that a pool mixing reported and
                    // unreported levels has two set entries and ends up "Mixed".
                    raidLevelSet.add("Unknown");
                }
            }
        }

        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[test] the pool : " + SVC_PoolID
                + ", extent :" + Storage_Extent_IDs);
        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[test] raid level set : " + raidLevelSet);
        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[test] raid attr : " + RAID_ATTR);

        // record the pool's extents and RAID level
        if (!Storage_Extent_IDs.isEmpty()) {
            // get raid type
            boolean sameRAID = true;
            boolean haveraid = false;
            boolean extendNoRaid = false;
            String[] extentIDs = Storage_Extent_IDs.toArray(new String[Storage_Extent_IDs.size()]);
            String myRAID_value = null;
            // A pool's RAID level is read straight from its extents only when every row reported
            // the same non-empty level. The first four characters are dropped whatever they are,
            // and the rest is trimmed, so "RAID 5" is stored as "5" and "raid10" as "10".
            if ((raidLevelSet.size() == 1) && !raidLevelSet.contains("Unknown")) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID()::raidLevelSet.toArray()[0]: "
                            + raidLevelSet.toArray()[0]);
                }
                String raidStr = (String) raidLevelSet.toArray()[0];

                // strip the leading "raid" prefix to keep only the level
                String level = raidStr.substring("raid".length()).trim();

                SVC_Pool_RAID.put(SVC_PoolID, level);
            } else if (raidLevelSet.size() <= 1) {
                for (int i = 0; i < extentIDs.length; i++) {
                    // A NULL RAID_LEVEL stored by query_SVC_BEV_RAID comes back as null here, just
                    // like an absent key. An empty string counts as a real level.
                    String tmpRAID = (String)RAID_ATTR.get(extentIDs[i]);
                    if (tmpRAID == null) {
                        extendNoRaid = true;
                    } else {
                        haveraid = true;
                        if (myRAID_value == null) {
                            myRAID_value = tmpRAID;
                        } else if (tmpRAID.equalsIgnoreCase(myRAID_value)) {
                            sameRAID = true;
                        } else {
                            sameRAID = false;
                            break;
                        }
                    }
                }
                // No extent had a level: "Unknown". Some had one and some did not: "Mixed". All
                // matched: the first value seen, with its original spelling and no prefix
                // stripped. Otherwise: "Mixed". For example, {"RAID5", "raid5"} gives "RAID5",
                // {"RAID5", none} gives "Mixed" and {none, none} gives "Unknown".
                if (!haveraid) {
                    SVC_Pool_RAID.put(SVC_PoolID, "Unknown");
                } else if (extendNoRaid) {
                    SVC_Pool_RAID.put(SVC_PoolID, "Mixed");
                } else if (sameRAID) {
                    SVC_Pool_RAID.put(SVC_PoolID, myRAID_value);
                } else {
                    SVC_Pool_RAID.put(SVC_PoolID, "Mixed");
                }
            } else {
                SVC_Pool_RAID.put(SVC_PoolID, "Mixed");
            }
            // The extent IDs come from a set, so they are unique and in no defined order.
            SVC_Pool_ExtentIDs.put(SVC_PoolID, extentIDs);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Check pool if have extent ID, reading the back-end disks from TPCREPORT.BACKENDDISK, and record the pool's extent IDs and
     * the RAID level derived from RAID_ATTR.
     * 
     * @param SVC_PoolID String ID of the pool to query extents of
     * @throws SQLException database exception
     */
    private void query_SVC_Storage_Extent_ID(String SVC_PoolID) throws SQLException {

        // Method for Trace
        final String METHOD = "query_SVC_Storage_Extent_ID(String SVC_PoolID)";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, SVC_PoolID);
        }

        String query = "SELECT A.POOL_ID, A.DISPLAY_NAME, A.STORAGE_EXTENT_ID " + "FROM TPCREPORT.BACKENDDISK A "
                + "WHERE A.POOL_ID=?";

        HashSet<String> Storage_Extent_IDs = new HashSet<String>();

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;

        if (stmt != null) {
            stmt.setString(1, SVC_PoolID);

            // init the embedded SQL ResultSet
            resultSet = stmt.executeQuery();
        }

        if (resultSet != null) {
            while (resultSet.next()) {
                String poolID = resultSet.getString("POOL_ID");
                if (poolID != null && poolID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_SVC_Storage_Extent_ID()::poolID: "
                                + poolID);
                    }
                }

                String mDisplayName = resultSet.getString("DISPLAY_NAME");
                if (mDisplayName != null && mDisplayName.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_SVC_Storage_Extent_ID(): mDisplayName: "
                                + mDisplayName);
                    }
                }

                String extentID = resultSet.getString("STORAGE_EXTENT_ID");
                if (extentID != null && extentID.length() != 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "query_SVC_Storage_Extent_ID()::extentID: "
                                + extentID);
                    }
                    // Only non-empty extent IDs are kept. POOL_ID and DISPLAY_NAME are read for
                    // logging only.
                    Storage_Extent_IDs.add(extentID);
                }

            }
        }

        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[test] the pool : " + SVC_PoolID
                + ", extent :" + Storage_Extent_IDs);
        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[test] raid attr : " + RAID_ATTR);

        // record the pool's extents and RAID level
        if (!Storage_Extent_IDs.isEmpty()) {
            // get raid type
            boolean sameRAID = true;
            boolean haveraid = false;
            boolean extendNoRaid = false;
            String[] extentIDs = Storage_Extent_IDs.toArray(new String[Storage_Extent_IDs.size()]);
            String myRAID_value = null;

            // This is the same derivation as the fallback in query_TB_Stroage_Extent_ID, but
            // RAID_ATTR is the only source. Run query_SVC_BEV_RAID for the subsystem beforehand.
            for (int i = 0; i < extentIDs.length; i++) {
                String tmpRAID = (String)RAID_ATTR.get(extentIDs[i]);
                if (tmpRAID == null) {
                    extendNoRaid = true;
                } else {
                    haveraid = true;
                    if (myRAID_value == null) {
                        myRAID_value = tmpRAID;
                    } else if (tmpRAID.equalsIgnoreCase(myRAID_value)) {
                        sameRAID = true;
                    } else {
                        sameRAID = false;
                        break;
                    }
                }
            }
            if (!haveraid) {
                SVC_Pool_RAID.put(SVC_PoolID, "Unknown");
            } else if (extendNoRaid) {
                SVC_Pool_RAID.put(SVC_PoolID, "Mixed");
            } else if (sameRAID) {
                SVC_Pool_RAID.put(SVC_PoolID, myRAID_value);
            } else {
                SVC_Pool_RAID.put(SVC_PoolID, "Mixed");
            }
            // A pool's extent IDs are stored only together with its RAID level, so both maps
            // always hold the same pools.
            SVC_Pool_ExtentIDs.put(SVC_PoolID, extentIDs);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }
}
