package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule
{
    //************************************************************************************************
    // PRIVATE DATA
    //************************************************************************************************

    // Debugging

    private static final Logger logger               = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    /**
     * Passed as the source class to every logp call, so log records name this class even when the
     * logger is shared by the package.
     */
    private static final String CLASSNAME            = TpcExtendedDiscoveryModule.class.getName();

    // Resource access point for the TPC server

    private              ResourceInstance tpcrsap    = null;
    private              String farmOid              = null;

    private ResourceCollection fabricCollection = null;

      int    counter    = 0;
    private int     switchInFarm = 0;

       final short TPC_E_PORT_DEF = 14;
       final short TPC_F_PORT_DEF = 15;
       final short TPC_G_PORT_DEF = 18;
       final short TPC_N_PORT_DEF = 10;
    private static final short ZONE_MEMBER_CONNECTIVITY_TYPE_WWN = 0;

    private String discoveryID;

    // Access point classes and the status listener

    private static final String TPCACCESSCLASS   = "com.ibm.director.services.endpoint.tpc.tpcsap";
    private static final String SSH_RSAP_CLASS     = "com.ibm.usmi.systems.accesspoint.ssh.sshsap";
    private              IExtendedDiscoveryStatusListener myListener;

    // The criteria used to find the resource collections to scan for the connectivities

    private ResourceCollectionCriteria  criteria;

    // TPC DB Constants 
    private static final short STORAGE_EXTENT = 18;

    // RSAP source tokens property
    private static final String  SOURCETOKENS_PROP_NAME   = "SourceTokens";

    // 5 minutes
    private static final long FIVE_MINUTES    = 300000L;
  
    private static final String SRG_NAME_LABEL = "TPCSRGNAME";
    private static final String DB_PORT_LABEL  = "TPCDBPORT";

    public static final String LSDRIVE_DISKTYPE_HDD_KEYWORD = "hdd";
    public static final String LSDRIVE_DISKTYPE_SDD         = "sas_ssd";
    /**
     * The decimal values match the hex forms in the trailing comments: 3 is 0x0003, 15 is 0x000F
     * and 1 is 0x0001.
     */
    public static final short USMI_DISK_TYPE_SAS            = 3; //0x0003
    public static final short USMI_DISK_TYPE_SSD            = 15;//0x000F
    public static final short USMI_DISK_TYPE_UNKNOWN        = 1; //0x0001;

    private static final String V7000_MDISK_NAME_PREFIX      = "mdisk";
    private static final String V7000_PHYSICALDISK_NAME_PREFIX   = "disk";

    private static final String LSENCLOSURESLOT_ID           = "drive_id";
    private static final String LSENCLOSURESLOT_ENCLOSUREID  = "enclosure_id";
    private static final String LSDRIVE_DISKTYPE             = "tech_type";
    private static final String LSENCLOSURESLOT_SLOTID       = "slot_id";

    private static final String COMMAND_LSDRIVE                = "lsdrive";
    private static final String LSDRIVE_ID                     = "id";
  
    private static final String COMMAND_LSENCLOSURESLOT        = "lsenclosureslot";
    private static final String LSENCLOSURESLOT_PRESENT_YES_VALUE            = "yes";
    private static final String LSENCLOSURESLOT_PRESENT                      = "drive_present";

    private String groupName = null;
  
    /**
     * Hash sets keep each name once, so adding a duplicate name has no effect.
     */
    private Set<String> StorageInGroup = new HashSet<String>();
    private Set<String> FabricInGroup  = new HashSet<String>();

    private Set<String> StoragePopulation = new HashSet<String>();
    private Set<String> FabricPopulation  = new HashSet<String>();

    // Number of instances to be created before an early RC flush
    private static final int RC_FLUSH_THRESHOLD = 5000;

    private HashMap<String,Object> RAID_ATTR = new HashMap<String,Object>();

    private HashMap<String, Object> BaseOnVolumeID = new HashMap<String, Object>();

    private HashMap<String, Object> BackEndDiskDriveID = new HashMap<String, Object>();

    private HashMap<String, Object> BackEndVolumeID = new HashMap<String, Object>();

    private HashMap<String, Object> SVC_mDisk_BackEndVolume = new HashMap<String, Object>();

    private HashMap<String, String[]> SVC_StoragePools = new HashMap<String, String[]>();

    private HashMap<String, String[]> SVC_Pool_ExtentIDs = new HashMap<String, String[]>();

    private HashMap<String, Object> SVC_Pool_RAID = new HashMap<String, Object>();

    // JDBC connection to the TPC DB2 database
    private Connection connection = null;

    // TPC data server ports
    private static final String TPC_DATA_SERVER_PORT    = "50000";

    /**
     * Alternative data server ports besides the default 50000.
     */
    private static final String TPC_DATA_SERVER_PORT_50001 = "50001";

    private static final String TPC_DATA_SERVER_PORT_50010 = "50010";

    // DB2 Driver Name
    private static final String DB2_JDBC_DRIVER_NAME    = "com.ibm.db2.jcc.DB2Driver";

    // JDBC Connection String prefix
    private static final String JDBC_DB2_URL_PREFIX    = "jdbc:db2://";

    /**
     * If this text is formatted with java.text.MessageFormat, {0} takes the subsystem id and each
     * doubled single quote becomes one quote, so the filter reads DETECTABLE='True'.
     */
    private String TPC_DB_DISKDRIVE_QUERY =
                "SELECT DISK_ID, DEVICE_ID, SPACE,DISPLAY_NAME FROM TPCREPORT.DISKDRIVE WHERE SUBSYSTEM_ID={0} AND DETECTABLE=''True''";

    /**
     * Here {0} sits inside quotes, so the instance id is compared as a string literal.
     */
    private String TPC_DB_POOL_DD_QUERY = "SELECT A.* FROM TPCREPORT.STORAGEEXTENT A, TPCREPORT.STORAGEPOOL B WHERE A.POOL_ID=B.POOL_ID AND INSTANCE_ID=''{0}''";

    private String TPC_DB_SVC_DISKDRIVE_QUERY =
                "SELECT B.DEVICE_ID, B.SPACE, B.STORAGE_EXTENT_ID, B.ELEMENT_NAME FROM TPCREPORT.BACKENDDISK B, TPCREPORT.STORAGESUBSYSTEM S where B.SUBSYSTEM_ID=S.SUBSYSTEM_ID AND B.SUBSYSTEM_ID={0}";

    /**
     * TOTAL_CAPACITY counts 512-byte blocks, so multiplying gives bytes; for example 2,097,152
     * blocks give 1,073,741,824 bytes. The alias SPACE keeps the column name the same as in the
     * other disk drive queries.
     */
    private String TPC_DB_TB_DISKDRIVE_QUERY = 
            "SELECT B.DEVICE_ID, B.TOTAL_CAPACITY*512 AS SPACE, B.STORAGE_EXTENT_ID, B.ELEMENT_NAME FROM TPC.T_RES_STORAGE_EXTENT B, TPCREPORT.STORAGESUBSYSTEM S where B.SUBSYSTEM_ID=S.SUBSYSTEM_ID AND B.SUBSYSTEM_ID={0}";

    /**
     * Unlike the instance id query above, {0} is unquoted, so the pool id must already be numeric
     * text.
     */
    private String TPC_DB_SVC_POOL_DD_QUERY = "SELECT A.DEVICE_ID, A.POOL_ID, A.DISPLAY_NAME, A.STORAGE_EXTENT_ID, A.SUBSYSTEM_ID  FROM TPCREPORT.BACKENDDISK A WHERE A.POOL_ID={0}";

    private static final int BLOCK_SIZE_512 = 512;

    /**
     * A separate lock object, so code that synchronizes on this instance does not contend with
     * inventory progress updates.
     */
    private Object inventorySynchronizationObject = new Object();
    private int inventoryProgress = 0;
    private boolean isSingleSwitchInventory = false;

    /**
     * Taken from the running JVM, so text joined with it differs between Windows and Unix hosts.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    private static final String V7000_DESCRIPTION = "V7000_DESC";

    private static final String MIXED_RAID = "Mixed";

    private static final String NO_RAID = "Unknown";

    private static final String TIPS_SLOW_AND_TIMEOUT = "it maybe slow and timeout...";

    private static final String NAME_LOCKED_V7K = "IBM Flex System V7000";

    private Queue<String> surface_err_messages = new LinkedList<String>();

    /**
     * Sixteen zero hex digits, the width of a 64-bit WWN written without separators.
     */
    private static final String INVALID_FCPORT_ALL_ZERO = "0000000000000000";

    private static final int    SSH_RSAP_PORT                 = 22;

    private static final String HDS_THIN_PROVISION_SUFFIX = " (Thin Provisioned)";

    private static final String PREFIX_DALLAS          = "FlashSystem V840";

    // Load the DB2 JDBC driver once for the class
    static
    {
        try
        {
            if (logger.isLoggable(Level.FINEST))
            {
                logger.logp(Level.FINEST, CLASSNAME, "Static Block", "Reached in static part of DBConnection");
            }
            // Loading the class by name registers the DB2 driver with DriverManager; this runs
            // once, when this class is first initialized, before any instance can open the
            // connection field.
            Class.forName(DB2_JDBC_DRIVER_NAME).newInstance();
            if (logger.isLoggable(Level.FINEST))
            {
                logger.logp(Level.FINEST, CLASSNAME, "Static Block", "after className");
            }
        }
        catch (Exception e)
        {
            // The failure is logged rather than rethrown, so the class still initializes; later
            // DB2 connection attempts then fail unless the driver is registered some other way.
            logger.logp(Level.SEVERE, CLASSNAME, "Static Block", "TPC Exception: " + e.getLocalizedMessage());
            logger.logp(Level.WARNING, CLASSNAME, "Static Block", "Unable to load database driver");
        }
    }

}
