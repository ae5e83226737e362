package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.mep.StorageManageableEndpoint;
import com.ibm.director.services.endpoint.storage.svc.ISVCCLIJob;
import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.services.endpoint.storage.svc.SVCConnToken;
import com.ibm.director.services.endpoint.storage.svc.internal.SVCServiceUtils;
import com.ibm.director.services.etpc.datasource.common.InventoryTimeOutHelper;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.services.storage.common.CredentialUtil;
import com.ibm.director.services.storage.common.StorageCommonStringFetcher;
import com.ibm.director.tpc.common.DirectorServerUtility;
import com.ibm.director.tpc.common.TpcInit;
import com.ibm.director.tpc.service.ISCDeviceService;
import com.ibm.director.tpc.service.SCDeviceGroup;
import com.ibm.director.tpc.service.SCDeviceType;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipList;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.RelationshipListStatus;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceList;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceListStatus;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.sysmgmt.utils.IpAddrUtil;
import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.CIMOMConnectionStatus;
import com.ibm.tpc.common.api.IJobMgmtService;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCException;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCRuntimeException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleDefinition;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import com.ibm.usmi.services.discovery.integrator.IDiscoveryIntegratorService;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableelement.IManageableElementService;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovery module that reads storage subsystems from TPC and writes them, with their ports,
 * drives, pools and volumes, into the resource cache.
 * Discovery module that builds DiskDrive instances from TPC physical volume data, enriched with
 * slot and drive details read over SSH CLI.
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule
{
    //************************************************************************************************
    // PRIVATE DATA
    //************************************************************************************************

    // Debugging

    // implementation for logging
    /* Logging configuration objects */
    /**
     * Use this Logger for all log messages from this Class.
     * logger
     */
    private static final Logger logger               = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");
    /**
     * Passed as the source class to every logp call, so log records name this class even when the
     * logger is shared by the package.
     * Used as the source class name for every logp, entering and exiting call in this class.
     * class name
     */
    private static final String CLASSNAME            = TpcExtendedDiscoveryModule.class.getName();

    // Resource access point for the TPC server

    // The Remote-Service-Access-Point instance that you are actively discovering
    // TPC RSAP
    /**
     * When tpcrsap is null, no accessedVia link is made. When farmOid is null, no TOMAP token is
     * made. When connection is null, every TPC database query is skipped.
     * This is the RSAP of the TPC server being processed. Relationships to it are the ones
     * dropped, and its AccessInfo decides whether a StorageSubsystem is reached only through this
     * server.
     * When this stays null, switches get no accessedVia relationship and a warning is logged for
     * each switch instead.
     */
    private              ResourceInstance tpcrsap    = null;
    private              String farmOid              = null;

    // RCS instance
    private ResourceCollection fabricCollection = null;

      int    counter    = 0;
    /**
     * Number of switches with a non-empty IP address across FabricPopulation; it is the divisor
     * for the per-switch progress step.
     */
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
    // SRG population
    // Fabric id from SRG definition
    private Set<String> FabricInGroup  = new HashSet<String>();

    /**
     * This set is replaced on every inventoryAllSubsystems run.
     */
    private Set<String> StoragePopulation = new HashSet<String>();
    /**
     * Fabric IDs processed in this run. Reassigned each run from TPC data, or from the SRG
     * definition when a group name is set.
     */
    // Fabric id will be populated
    private Set<String> FabricPopulation  = new HashSet<String>();

    // Number of instances to be created before an early RC flush
    private static final int RC_FLUSH_THRESHOLD = 5000;

    /**
     * Cleared at the start of each discovery.
     * These maps accumulate across calls and are never cleared here. A repeated key overwrites the
     * earlier value, and a key that yields nothing leaves any earlier entry in place. The first
     * four maps are keyed by back-end storage extent ID, SVC_StoragePools by subsystem ID, and the
     * last two by pool ID.
     */
    private HashMap<String,Object> RAID_ATTR = new HashMap<String,Object>();

    private HashMap<String, Object> BaseOnVolumeID = new HashMap<String, Object>();

    private HashMap<String, Object> BackEndDiskDriveID = new HashMap<String, Object>();

    /**
     * The three maps are instance fields filled by the TPC database queries. They are shared by
     * every subsystem this module inventories.
     */
    // [key=storage extent ID  Items-> value= back end volume name]
    private HashMap<String, Object> BackEndVolumeID = new HashMap<String, Object>();

    // [key=subsystem ID + mdisk ID  Items-> value= back end volume name]
    private HashMap<String, Object> SVC_mDisk_BackEndVolume = new HashMap<String, Object>();

    /**
     * This map is keyed by SVC subsystem ID, and an unknown ID yields null.
     */
    private HashMap<String, String[]> SVC_StoragePools = new HashMap<String, String[]>();

    /**
     * This map is keyed by SVC pool ID, and an unknown ID yields null.
     */
    private HashMap<String, String[]> SVC_Pool_ExtentIDs = new HashMap<String, String[]>();

    // [key=pool ID  Items-> value= RAID level]
    private HashMap<String, Object> SVC_Pool_RAID = new HashMap<String, Object>();

    // JDBC connection to the TPC DB2 database
    // Database
    /**
     * Must be set to an open connection before any query method runs, since each one calls
     * prepareStatement on it directly.
     */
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
     * Bound with the TPC subsystem ID in inventorySubsystem. The two pool queries below are bound
     * there with a pool parameter.
     */
    private String TPC_DB_DISKDRIVE_QUERY = "SELECT DISK_ID, DEVICE_ID, SPACE,DISPLAY_NAME FROM TPCREPORT.DISKDRIVE WHERE SUBSYSTEM_ID=? AND DETECTABLE='True'";

    private String TPC_DB_POOL_DD_QUERY = "SELECT A.* FROM TPCREPORT.STORAGEEXTENT A, TPCREPORT.STORAGEPOOL B WHERE A.POOL_ID=B.POOL_ID AND INSTANCE_ID=?";

    private String TPC_DB_SVC_DISKDRIVE_QUERY =
                "SELECT B.DEVICE_ID, B.SPACE, B.STORAGE_EXTENT_ID, B.ELEMENT_NAME FROM TPCREPORT.BACKENDDISK B, TPCREPORT.STORAGESUBSYSTEM S where B.SUBSYSTEM_ID=S.SUBSYSTEM_ID AND B.SUBSYSTEM_ID={0}";

    /**
     * TOTAL_CAPACITY counts 512-byte blocks, so multiplying gives bytes; for example 2,097,152
     * blocks give 1,073,741,824 bytes. The alias SPACE keeps the column name the same as in the
     * other disk drive queries.
     */
    private String TPC_DB_TB_DISKDRIVE_QUERY = 
            "SELECT B.DEVICE_ID, B.TOTAL_CAPACITY*512 AS SPACE, B.STORAGE_EXTENT_ID, B.ELEMENT_NAME FROM TPC.T_RES_STORAGE_EXTENT B, TPCREPORT.STORAGESUBSYSTEM S where B.SUBSYSTEM_ID=S.SUBSYSTEM_ID AND B.SUBSYSTEM_ID={0}";

    private String TPC_DB_SVC_POOL_DD_QUERY = "SELECT A.DEVICE_ID, A.POOL_ID, A.DISPLAY_NAME, A.STORAGE_EXTENT_ID, A.SUBSYSTEM_ID  FROM TPCREPORT.BACKENDDISK A WHERE A.POOL_ID=?";

    private static final int BLOCK_SIZE_512 = 512;

    // At any point in time, only one thread should be doing inventory of
    // storage subsystems.
    /**
     * A separate lock object, so code that synchronizes on this instance does not contend with
     * inventory progress updates.
     */
    private Object inventorySynchronizationObject = new Object();
    /**
     * Progress already reported, as a percentage; the switches share what is left of 100.
     */
    private int inventoryProgress = 0;
    /**
     * Set only for single-switch inventory and reset at the start of each discovery.
     * True when discoveredResource is a single switch, false when it is the TPC RSAP of a whole
     * farm.
     */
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

    /**
     * Cleared at the start of each discovery, under the inventory lock.
     */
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

  /**
   *
   * @param mep
   *          The manageable endpoint where inventory is originating from
   * @param attrs
   *          ExtendedDiscoveryModuleAttributes attributes
   * @param newListener
   *          Listener for progress
   */

  @Override
  public String discover(IManageableElement mep, ExtendedDiscoveryModuleAttributes attrs,
                         IExtendedDiscoveryStatusListener newListener)
  {
    final String METHOD = "discover";

    // The listener should be notified at the end of discovery or when any Exception occurs.

    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASSNAME, "discover");

    String dbPort = null;

    // Every per-discovery field is cleared and reassigned inside this lock, so two concurrent
    // discoveries cannot mix listener, criteria, progress or RAID maps.
    synchronized (inventorySynchronizationObject) {
      // Reset the group name for this collection
      groupName = null;
      // Clear instance variables
      surface_err_messages.clear();
      RAID_ATTR.clear();
      SVC_Pool_RAID.clear();

      // The ID is the class name plus the current time in milliseconds, so two discoveries started
      // in the same millisecond share an ID.
      discoveryID = CLASSNAME + System.currentTimeMillis();
      myListener = newListener;

      criteria = attrs.getSelectedCriteria();

      // IRcs Handler to the cachingService
      ResourceCachingService cachingService = Activator.getDefault().getResourceCachingService();

      // Progress restarts at zero before the first status update of this discovery.
      inventoryProgress = 0;
      // Initial discovery status
      updateDiscoveryStatus(1, 5);

      // get the group name from the mep
      String guid = mep.getGUID();

      Property groupNamePro = mep.getProperty("TPCSRGNAME", Locale.getDefault());

      if (groupNamePro == null)
      {
    	  if (logger.isLoggable(Level.FINE))
    	      logger.logp(Level.FINE, CLASSNAME, METHOD, "Cannot get group name from mep");
      }
      else
      {
    	  groupName = groupNamePro.getValue();
    	  if (logger.isLoggable(Level.FINE))
		       logger.logp(Level.FINE, CLASSNAME, METHOD, "The group name from mep: " + groupName);

      }
      
      boolean tpcStorageInventory = false;
      isSingleSwitchInventory = false;

      try
      {
        // Find the MEP being inventoried
    	ResourceReference targetReference = null;
    	// The order of these checks matters. A StorageManageableEndpoint is handled as a subsystem
    	// whatever its resource type, and any type other than "Switch" is treated as a Farm. The
    	// chosen path decides which branch below returns early.
    	if (mep instanceof StorageManageableEndpoint) {
    		if (logger.isLoggable(Level.FINE))
    			logger.logp(Level.FINE, CLASSNAME, METHOD, "TPC Subsystem Inventory");
    		tpcStorageInventory = true;
    		targetReference = new ResourceReference(null, guid, "StorageSubsystem");
    	} else if (mep.getResourceType().equals("Switch")) {
    	    if (logger.isLoggable(Level.FINE))
    	        logger.logp(Level.FINE, CLASSNAME, METHOD, "TPC Switch Inventory with the listener: "+ newListener.toString());
    		isSingleSwitchInventory = true;
    		targetReference = new ResourceReference(null, guid, "Switch");
    	} else {
    		targetReference = new ResourceReference(null, guid, "Farm");
    	}
        ResourceInstance targetRI = cachingService.getResource(targetReference);

        String accessInfo = null;
        String tpcUid = null;
        String tpcPwd = null;
        ResourceInstance[] saps = cachingService.getRelatedResources(targetReference, "accessedVia",
                "RemoteServiceAccessPoint");

        //check HA enabled on TPC Server, If HA is enabled, we need to find floating IP
        //under the HA Group
        String floatingIPAddress = null;
        // Only the first floating IP is checked. If HA is enabled but the list is empty,
        // floatingIPAddress stays null and no access point is filtered by IP.
        if(DirectorServerUtility.isHAEnabled()){
        	List<String> floatingIPAddresses = DirectorServerUtility.getFloatingIPs();
        	if(floatingIPAddresses == null || floatingIPAddresses.size() == 0){
        		if(logger.isLoggable(Level.WARNING))
        			logger.logp(Level.WARNING, CLASSNAME, METHOD, "HA Enabled but no floating ip address");
        	}else{
        		//Use the first Floating IP as the Floating IP to check.
        		floatingIPAddress = floatingIPAddresses.get(0);
        		if(floatingIPAddress != null){//if valid floating IP
        			floatingIPAddress = IpAddrUtil.getManageableIPAddress(floatingIPAddress);
        		}
        	}
        }

        // Only the first access point that passes every filter is used, because the loop breaks
        // once credentials are read. A missing CommunicationState or AccessState does not exclude
        // an access point, but a present one must be 2 or "Unlocked".
        for(ResourceInstance sapinstance : saps) {
          String accessclass = null;
          Property accessclassp = sapinstance.getProperty("accessClass");

          if(accessclassp != null)
            accessclass = accessclassp.getValue();

          if(accessclass != null && accessclass.equals("com.ibm.director.services.endpoint.tpc.tpcsap")) {
            Property rsapComState = sapinstance.getProperty("CommunicationState");

            if (rsapComState != null && Integer.parseInt(rsapComState.getValue()) != 2)
              continue;
            
            Property rsapAccessState = sapinstance.getProperty("AccessState");
            //Skip access points whose access state exists and is not unlocked
            if (rsapAccessState != null && !"Unlocked".equalsIgnoreCase(rsapAccessState.getValue()))
                continue;
            
            accessInfo = sapinstance.getProperty("accessInfo").getValue(); // hostname:PortNumber
            
            //If this switch is under a HA group, we must make sure the floating IP we are trying to use is also
            //the same IP in the access info
            if(floatingIPAddress != null && accessInfo != null){
            	String accessInfoIP = null;
            	String[] ipandport = TpcInit.getIPAddressAndPort(accessInfo);
            	if(ipandport != null){
            		accessInfoIP = ipandport[0];
            	}
            	
            	//if floatingIP not found inside access info. Continue search
            	if(accessInfoIP != null && !accessInfoIP.toLowerCase().equals(floatingIPAddress.toLowerCase())){
            		continue;
            	}
            }

            // tpcrsap is kept after the loop because its reference is used to find the hosting
            // Farm and appears in warnings.
            tpcrsap = sapinstance;

            Map<String, String> credMap= CredentialUtil.getCredentials(accessInfo, 1);
            tpcUid = credMap.get("CRED_UID");
            tpcPwd = credMap.get("CRED_PWD");
            
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASSNAME, METHOD, "This TPC inventory credencial userid: " + tpcUid);
            break;
          }
        }

        // Without both a user ID and a password there is nothing to inventory. The status (100,
        // 11) is sent as both a progress update and completion, and the method returns before any
        // database work.
        if (tpcUid == null || tpcPwd == null) {
            if (logger.isLoggable(Level.WARNING))
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "This switch/storage is not discoved by TPC, finish the inventory");
            
            ResourceCollectionStatus status = createStatus(criteria, 100, 11);
            newListener.discoveryProgressUpdate(discoveryID, status);
            newListener.discoveryComplete(discoveryID, status);
            
            if (logger.isLoggable(Level.WARNING))
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "TPC extended discovery complete without inventory: "
                                + "the listener: "+ newListener.toString());
            
            if (logger.isLoggable(Level.FINER))
                logger.exiting(CLASSNAME, METHOD, discoveryID);
            return discoveryID;
        }
        
        // Default dbPort shall be "50000"
        dbPort = TPC_DATA_SERVER_PORT;
        
		// (1) Get the Farm related to the access point
		// (2) Get the TPCDBPort Property
		ResourceInstance[] hostingFarms = cachingService.getRelatedResources(
				tpcrsap.getResourceReference(), "hosts",
				"Farm");
		
		// Use the first related Farm
		if (hostingFarms != null && hostingFarms.length > 0) {
			// Only the first Farm hosting the access point is consulted. Without a TPCDBPORT value
			// the default port "50000" set above is kept.
			ResourceInstance parentFarm = hostingFarms[0];

			Property dbportProp = parentFarm
					.getProperty("TPCDBPORT");
			if (dbportProp != null && dbportProp.getValue() != null) {
				// The Farm MEP has the port value for TPC DB2 
				dbPort = dbportProp.getValue();
				if (logger.isLoggable(Level.FINE)){
					logger.logp(Level.FINE, CLASSNAME, METHOD,
							"The database port value from mep: " + dbPort);
				}
			} else {
				//Farm does not have the TPCDBPort property value set
				//try the default port
				logger.logp(Level.WARNING, CLASSNAME, METHOD,
						"Property TPCDBPORT is not found in Farm mep, will try DB connection using default db2port");
			}
		}
		
		// If the group name is still not set, try to find it on the target resource
		if( (groupName == null || groupName.length() == 0)){
			// This is the fallback for a group name that the endpoint did not supply. An empty or
			// missing name later skips the subsystem and fabric queries.
			Property groupNamePro_ = targetRI.getProperty("TPCSRGNAME");
			if (groupNamePro_ != null)
				groupName = groupNamePro_.getValue();
			else
			{
				if (
						logger.isLoggable(Level.WARNING)) {
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"No SRG group name");
				}
			}
		}

        // createConnection stores its result in the connection field, and null there means the
        // connection could not be made.
        createConnection(accessInfo, tpcUid, tpcPwd, dbPort);

        if (connection == null) {
        	logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error creating DB2 connection, failing discovery.");
        	
            Exception e = new Exception("Error creating DB2 connection.");
            reportFailedDiscovery(discoveryID, newListener, criteria, e);
            return discoveryID;
        } else {
            ResultSet rset = null;
            Statement stmt = null;
            String tpcServer = null;
            Integer tpcId = null;

            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "value of connection in TPC " + connection.toString());

            // Building a query to grab data from TPC_SERVER
            String query = "SELECT TPC_SERVER_ID, SERVER_NAME FROM TPCREPORT.TPC_SERVER WHERE SERVER_TYPE = 'Device Server'";

            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "Value of query:" + query);

            // Errors from this lookup are only logged. Discovery continues with the group queries
            // and inventory below.
            try {
                stmt = connection.createStatement();
                try {
                    rset = stmt.executeQuery(query);

                    if(rset != null) {
                        // Each row overwrites the previous values, so only the last Device Server row
                        // is used. If there are no rows, tpcId stays null when it is passed to
                        // setSourceTokenProperty.
                        while(rset.next()) {
                            // gather the value of device ID and server name
                            // to map device ID to the correct device name
                            tpcServer = rset.getString("SERVER_NAME");

                            if (logger.isLoggable(Level.FINEST))
                                logger.logp(Level.FINEST, CLASSNAME, METHOD, "TPCServer in farm Inventory:" + tpcServer);

                            tpcId = rset.getInt("TPC_SERVER_ID");

                            if (logger.isLoggable(Level.FINEST))
                                logger.logp(Level.FINEST, CLASSNAME, METHOD, "Device ID in Farm Inventory::" + tpcId);
                        }

                        if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "Mapping TPC Device ID --> " + tpcId + " to Device Name --> "
                                                                 + tpcServer);
                    
                        if (hostingFarms != null && hostingFarms.length > 0) {
                            ResourceInstance farm = hostingFarms[0];
                            // The farm is updated in the cache only when it has a non-empty OID.
                            // farmOid is never cleared here, so it keeps the last such value across
                            // discoveries.
                            if(farm.getProperty("OID") != null && ! farm.getProperty("OID").getValue().isEmpty()){
                            	farmOid = farm.getProperty("OID").getValue();
                            	setSourceTokenProperty(tpcId, farm);
                                cachingService.changeResource(farm);
                            }else{
                            	logger.logp(Level.WARNING, CLASSNAME, METHOD, "OID not found in farm instance : " + farm);
                            }
                        } else {
                        	logger.logp(Level.WARNING, CLASSNAME, METHOD, "Farm MEP not found for tpc rsap : " + tpcrsap);
                        }
                    }
                } finally {
                    stmt.close();
                }
            } catch(SQLException e) {
                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Caught SQL Exception:", e);
            } catch(Exception e) {
                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Caught Exception:", e);
            }
        }
        // Query the storage subsystems and fabrics of the group
        setGroupName(groupName);
        // The subsystem and fabric queries need a group name. Without one they are skipped, but
        // inventory still proceeds.
        if (getGroupName() == null || getGroupName().length() == 0) {
        	if (logger.isLoggable(Level.WARNING)) {
        		logger.logp(Level.WARNING, CLASSNAME, METHOD, "No Group Name");
        	}
        } else {
        	try{
        	queryStorageSubsystems();
        	queryFabrics();
        	}catch (SQLException se) {
        		// An SQL error does not stop the inventory.
            	logger.logp(Level.WARNING, CLASSNAME, METHOD, "SQL Exception while querying StorageSubsystem, Fabrics in TPC DB2: " +
            			se.getLocalizedMessage());
                logStackTrace(se);
            }
        }

        // Collect inventory: create the Disk Proxy and the Fabric Proxy
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, "Calling collect inventory");

        IDiskManagerService diskProxy = TpcInit.getDiskProxy(tpcUid, tpcPwd, accessInfo);
        IFabricManagerService fabricProxy = TpcInit.getFabricProxy(tpcUid, tpcPwd, accessInfo);

        // Storage subsystem inventory returns here, so it never gets the timeout advice or the
        // lite query that the Farm path runs.
        if(tpcStorageInventory){
            // Storage subsystem inventory
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASSNAME, METHOD, "Calling InventorySubsystem");

            probeAndInventorySubsystem(targetRI, attrs, accessInfo, tpcUid, tpcPwd);

            reportCompleteDiscovery(discoveryID, myListener, criteria);

            if (logger.isLoggable(Level.FINER))
                logger.exiting(CLASSNAME, METHOD, discoveryID);
            return discoveryID;
        }else if(isSingleSwitchInventory){
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASSNAME, METHOD, "Calling inventoryFabric for single switch");
            //Call switch discover of this Tpc Farm
            String switchId = targetRI.getProperty("WWN").getValue();
            List<CIMOM> cimoms = getCIMOMsForSwitch(fabricProxy, switchId);
            if(cimoms.isEmpty()){
                reportPartialFailure("can't found any cimom for the switch.");
            }else{
                // inventoryFabric runs only if the CIMOM discovery succeeds. Completion is
                // reported either way.
                boolean successful = discoverCimom(fabricProxy, cimoms.isEmpty() ? null : cimoms.get(0));
                if(successful){
                    inventoryFabric(targetRI, attrs, fabricProxy, accessInfo, tpcUid, tpcPwd);
                }
            }

            reportCompleteDiscovery(discoveryID, myListener, criteria);

            if (logger.isLoggable(Level.FINER))
                logger.exiting(CLASSNAME, METHOD, discoveryID);
            return discoveryID;
        }

        // A positive level means the device count may exceed the current timeout setting. The
        // level is shown to the user in the suggested CLI command.
        int suggestTimeoutLevel = InventoryTimeOutHelper.getInstance().suggestTimeoutLevel(fabricProxy, diskProxy);

        if(logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, "Suggest TimeoutLevel when inventory on Farm:" + suggestTimeoutLevel);

        if(suggestTimeoutLevel > 0){
            String TIPS_POTENTIAL_TIMEOUT = "Your current timeout configuration might not be sufficient to collect inventory for the number of devices in your SAN fabric. " +
                    "If inventory collection times out, increase the timeout level, then try the action again. " +
                    "To increase the timeout level, run the following CLI command: \"smcli increasetimeout --level "+suggestTimeoutLevel+"\". " +
                    "If collecting inventory continues to time out, run the CLI command again (incrementing the level value), and try the action again. The maximum level value is 4.";
            updateDiscoveryStatusWithMessage(0, 5, TIPS_POTENTIAL_TIMEOUT);
        }

        inventoryAllSubsystems(targetRI, attrs, accessInfo, tpcUid, tpcPwd);

        // Passing null instead of a switch ID, so that the whole fabric is discovered before the
        // farm-wide fabric inventory.
        List<CIMOM> switchCimoms = getCIMOMsForSwitch(fabricProxy, null);
        discoverFabric(fabricProxy, switchCimoms.toArray(new CIMOM[]{}));
        inventoryFabric(targetRI, attrs, fabricProxy, accessInfo, tpcUid, tpcPwd);

        reportCompleteDiscovery(discoveryID, myListener, criteria);

        // Only the Farm path reaches this cast. Storage and single-switch inventory have already
        // returned.
        IManageableEndpoint farmMEP = (IManageableEndpoint)mep;

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, CLASSNAME
                                                           + " - TPCExtendedDisocvery complete."
                                                           + " Calling lite query."); //$NON-NLS-1$
        // Run a lite query on the farm
        farmMEP.query(2, guid, myListener);
      } catch(DiscoveryIntegratorException discoveryIntegratorException) {
        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "discovery integrator Exception: "
                                                         + discoveryIntegratorException.getLocalizedMessage());

        reportFailedDiscovery(discoveryID, newListener, criteria, discoveryIntegratorException);
      } catch(ResourceCachingException e) {
        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "RCS Exception: "
                                                         + e.getLocalizedMessage());

        reportFailedDiscovery(discoveryID, newListener, criteria, e);
      } catch(ResourceCollectionException e) {
        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "resource collection Exception: "
                                                         + e.getLocalizedMessage());

        reportFailedDiscovery(discoveryID, newListener, criteria, e);
      } catch(TPCRemoteException e) {
        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "TPC Exception: "
                                                         + e.getLocalizedMessage());

        reportFailedDiscovery(discoveryID, newListener, criteria, e);
      }
    }

    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASSNAME, METHOD, discoveryID);

    // Every path returns the same discoveryID. The outcome is delivered through the listener, not
    // through the return value.
    return discoveryID;
  }

  private TPCAsyncResult waitForTPCTask(TPCAsyncResult result, IJobMgmtService jobService) throws TPCRemoteException {
      final String METHOD = "waitForTPCTask";
      if (logger.isLoggable(Level.FINER))
          logger.entering(CLASSNAME, METHOD);

      final int waitTime = 500;  // wait 500ms between status checks
      final long maxElapsedTime = FIVE_MINUTES;
      long elapsedTime = 0;

      // Poll while the task is still running
      while(result != null && result.getStatus() == 2){
          // The limit is reached only by exact equality, so waitTime must divide maxElapsedTime
          // evenly. Here 300000 / 500 gives 600 polls, about five minutes. When the limit is hit,
          // null is returned and the caller gets no final job status.
          if (elapsedTime == maxElapsedTime){
              // 5 minutes have elapsed and TPC still hasnt completed the task
              if (logger.isLoggable(Level.FINER))
                  logger.exiting(CLASSNAME, METHOD, null);
              // NOTE:  we need this function to synchronously wait for task completion
              return null;
          }else{
              try{
                  // If the sleep is interrupted, the interrupt is kept and polling stops with null,
                  // as when the time limit is hit.
                  Thread.sleep(waitTime);
                  elapsedTime += waitTime;
              }catch(InterruptedException iex){
                  logger.logp(Level.SEVERE, CLASSNAME, METHOD, "waitForTPCTask interrupted", iex);
                  Thread.currentThread().interrupt();
                  return null;
              }catch(Exception ex){
                  logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception", ex);
              }
          }
          try{
              //Get the async task status
              if(logger.isLoggable(Level.FINEST))
                  logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC  IJobMgmtService.getJobStatus(tpcResult.getJobId())");
              // The job is looked up again by its ID on every pass. A TPCRemoteException is logged
              // and rethrown, which ends the wait.
              result = jobService.getJobStatus(result.getJobId());
              if(logger.isLoggable(Level.FINEST))
                  logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IJobMgmtService.getJobStatus(tpcResult.getJobId())");
          }catch(TPCRemoteException re){
              logger.logp(Level.SEVERE, CLASSNAME, METHOD, "TPC Exception: "+ re.getLocalizedMessage());
              throw re;
          }
      }

      if (logger.isLoggable(Level.FINER))
          logger.exiting(CLASSNAME, METHOD, result);

      return result;
  }

    // Inventories an extended storage device to the UI server resource database.
    private boolean inventorySubsystem(ResourceInstance subsystemRI, TpcSubsystem tpcSubsystems, String subsystemID, ResourceInstance discoveredFarm, IDiskManagerService diskProxy, ExtendedDiscoveryModuleAttributes attributes) throws TPCRemoteException {

        // Returns true after the subsystem, its drives, ports, pools and volumes have been
        // integrated, and false on a resource collection or caching failure. The exiting trace is
        // written only on success.
        final String METHOD = "inventorySubsystem";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, subsystemID);
        }
        ResourceCollection storageCollection = new ResourceCollection();
        ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
        ISCDeviceService deviceService = Activator.getDefault().getSCDeviceService();

        // List to hold all storage volumes created during inventory of THIS subsystem
        List<ResourceInstance> allSubsystemVolumes = new ArrayList<ResourceInstance>();

        try {

            String manufacturer = tpcSubsystems.getManufacturer(subsystemID);
            String tpcMachineType = tpcSubsystems.getMachineType(subsystemID);
            String tpcModel = tpcSubsystems.getModel(subsystemID);
            String tpcSerialNum = tpcSubsystems.getSerialNumber(subsystemID);
            String tpcDisplayName = tpcSubsystems.getDisplayName(subsystemID);
            String[] tpcStorageIPs = tpcSubsystems.getIPAddresses(subsystemID);

            SCDeviceType deviceType = deviceService.getTypeByVersion(diskProxy.getAPIVersion().getVersion(), tpcMachineType, new String[] { tpcModel, tpcDisplayName });
            SCDeviceGroup deviceGroup = deviceService.getDeviceGroup(deviceType);

            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory]the device info : " + diskProxy.getAPIVersion().getVersion() + "," + tpcMachineType + "," + tpcModel + "," + tpcDisplayName + " ---- the device type :" + deviceType);
            }

            // set device specific properties
            subsystemRI.setProperty(new Property("Manufacturer", manufacturer));
            subsystemRI.setProperty(new Property("MachineType", tpcMachineType));
            subsystemRI.setProperty(new Property("Model", tpcModel));
            subsystemRI.setProperty(new Property("SerialNumber", tpcSerialNum));

            //is a SVC/TB? fix display name, querry lower level data for pool update
            ResourceInstance SSHRSAP = null;
            String nodeName = null;
            // Starts with the TPC machine type and is replaced by the SSH one when available. It
            // is used only in the V840 display name below.
            String machineTypeInfo = tpcMachineType;
            if (deviceGroup == SCDeviceGroup.SVC) {
                String sshMachineType = null;
                String sshModel = null;
                String sshSerial = null;
                // SSHRSAP stays null for devices outside the SVC group. That null is what triggers
                // the no-SSH message below for TB devices.
                SSHRSAP = getSSHRSAP(resourceCachingService, subsystemRI, tpcStorageIPs, storageCollection);

                //check the SSH connection to the SC device and update the SSH access point's CommunicationState accordingly
                if (SSHRSAP != null) {
                    boolean isConnectionOK = SVCServiceUtils.isSSHConnectionOK(SSHRSAP.getProperty("AccessInfo").getValue());
                    if (!isConnectionOK) {
                        try {
                            // A failure to store the new CommunicationState is only logged.
                            // Inventory of the subsystem continues either way.
                            SSHRSAP.setProperty(new Property("CommunicationState", Integer.valueOf(3), 7));
                            resourceCachingService.changeResource(SSHRSAP);
                        } catch (ResourceCollectionException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        } catch (ResourceCachingException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        }
                    } else {
                        try {
                            SSHRSAP.setProperty(new Property("CommunicationState", Integer.valueOf(2), 7));
                            resourceCachingService.changeResource(SSHRSAP);
                        } catch (ResourceCachingException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        } catch (ResourceCollectionException e) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "[STORAGE QUERY]Exception in update ssh rsap " + SSHRSAP, e);
                        }
                    }
                }

                // Called even when SSHRSAP is null. Only the keys present in the returned map
                // overwrite the TPC values set above.
                Map<String, String> sshInfoMap = RefreshMTMSbySSH(resourceCachingService, subsystemRI, SSHRSAP, deviceType);
                if (sshInfoMap != null) {
                    if (sshInfoMap.containsKey("MachineType")) {
                        sshMachineType = sshInfoMap.get("MachineType");
                        machineTypeInfo = sshMachineType;
                        subsystemRI.setProperty(new Property("MachineType", sshMachineType));
                    }
                    if (sshInfoMap.containsKey("Model")) {
                        sshModel = sshInfoMap.get("Model");
                        subsystemRI.setProperty(new Property("Model", sshModel));
                    }
                    if (sshInfoMap.containsKey("SerialNumber")) {
                        sshSerial = sshInfoMap.get("SerialNumber");
                        subsystemRI.setProperty(new Property("SerialNumber", sshSerial));
                    }
                    if (sshInfoMap.containsKey("NodeName")) {
                        nodeName = sshInfoMap.get("NodeName");
                        subsystemRI.setProperty(new Property("NodeName", nodeName));
                    }
                    if (sshMachineType != null) {
                        // deviceType is looked up again from the SSH machine type and model.
                        // deviceGroup keeps the value computed from the TPC data above.
                        deviceType = deviceService.getTypeByVersion(diskProxy.getAPIVersion().getVersion(), sshMachineType, new String[] { sshModel, tpcDisplayName });
                    }
                }
            }

            // must set Existence before we do Associations

            subsystemRI.setExistence(true);
            String tpcSubsystemID = "TPCID=" + subsystemID;
            String tpcNameAliasToken = null;
            String tpcNameAliasValue = tpcSubsystems.getNameAlias(subsystemID);

            List<String> subsystemTokens = new ArrayList<String>();
            subsystemTokens.add(tpcSubsystemID);
            if (tpcNameAliasValue != null) {
                tpcNameAliasToken = "TPCNameAlias=" + tpcNameAliasValue;
                subsystemTokens.add(tpcNameAliasToken);
            }

            // Get TID and FarmOid, and set them in the token
            Integer subsystemTid = tpcSubsystems.getStoragesubsystem_VIEW_ID(subsystemID);

            // The source tokens are rebuilt from scratch into subsystemTokens. When the TID or the
            // farm OID is missing, the property ends up holding only the TPCID and TPCNameAlias
            // tokens, and earlier tokens are not carried over.
            if (subsystemTid != null) {
                if (farmOid != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Set TID " + subsystemTid + " in source token for storage : " + subsystemID);
                    }
                    // Produces "TOMAP=<farmOid>,<tid>". Example: farmOid "F1" and TID 42 give
                    // "TOMAP=F1,42".
                    String tidToken = String.format("%s=%s,%s", "TOMAP", farmOid, subsystemTid);
                    Property sourceTokensProp = subsystemRI.getProperty("SourceTokens");
                    boolean tidTokenFound = false;

                    // Set the source of the link to the TID value
                    // but don't remove existing tokens!
                    if (sourceTokensProp == null || ((String[]) sourceTokensProp.getValueObject()).length < 1) {
                        subsystemTokens.add(tidToken);
                    } else {
                        String[] tmpTokens = (String[]) sourceTokensProp.getValueObject();
                        for (String tmpToken : tmpTokens) {
                            // The trailing comma in the prefix keeps farm "F1" from matching a
                            // token of farm "F10". TOMAP tokens of other farms fall to the branch
                            // below and are kept.
                            if (tmpToken.startsWith("TOMAP=" + farmOid + ",")) {
                                // Found existing TOMAP token for this farm
                                // --> replace it with new token (for correct TID value)
                                tidTokenFound = true;
                                subsystemTokens.add(tidToken);
                            } else if (!tmpToken.equalsIgnoreCase(tpcSubsystemID) && !tmpToken.startsWith("TPCNameAlias=")) {
                                // Don't remove unknown Source Tokens
                                // --> except TPCID (old) and TPCNameAlias (new)
                                subsystemTokens.add(tmpToken);
                            }
                        }
                        // If no token was found for this farm --> add new token
                        if (!tidTokenFound) {
                            subsystemTokens.add(tidToken);
                        }
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Farm oid not found, the TID Source Token is not set");
                }
            } else {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Storage TID not found for storage : " + subsystemID);
            }

            // Set source tokens property (incl. TID token if available)
            subsystemRI.setProperty(new Property("SourceTokens", subsystemTokens.toArray(new String[0]), 20));

            subsystemRI.setProperty(new Property("Name", subsystemID));

            // An existing SystemId is never overwritten.
            if (subsystemRI.getProperty("SystemId") == null) {
                String tpcName = tpcSubsystems.getMachineName(subsystemID);
                subsystemRI.setProperty(new Property("SystemId", tpcName));
            }
            boolean needLunConversion = false;

            //Only HDS with a serial number longer than five characters needs LUN conversion
            if ((deviceType == SCDeviceType.HDS) && (tpcSerialNum.length() > 5)) {
                needLunConversion = true;
                subsystemRI.setProperty(new Property("NeedLunConversion", Boolean.TRUE, 15));
            }

            subsystemRI.setProperty(new Property("SoftwareVersion", tpcSubsystems.getSoftwareVersion(subsystemID)));
            Property displayNameProperty = subsystemRI.getProperty("DisplayName");

            //set the displayName only if it doesn't exist, or the existing displayname equals the subsystem ID or the generic Flex V7000 name
            if ((displayNameProperty == null) || ((displayNameProperty != null) && (displayNameProperty.getDisplayValue() != null) && (displayNameProperty.getDisplayValue().equalsIgnoreCase(subsystemID) || displayNameProperty.getDisplayValue().equalsIgnoreCase("IBM Flex System V7000")))) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "Storage DisplayName:" + tpcDisplayName);
                }

                if (tpcDisplayName != null) {
                    if (deviceType == SCDeviceType.FLASHSYSTEM_V840 && nodeName != null && tpcDisplayName.indexOf(nodeName) != -1) {
                        // Keeps the display name from the first occurrence of nodeName to its end.
                        // Example: display "abc-node1", nodeName "node1" and machine type "MT"
                        // give "FlashSystem V840-MT-node1".
                        String displayName = "FlashSystem V840-" + machineTypeInfo + "-" + tpcDisplayName.substring(tpcDisplayName.indexOf(nodeName));
                        subsystemRI.setProperty(new Property("DisplayName", displayName));
                    } else {
                        subsystemRI.setProperty(new Property("DisplayName", tpcDisplayName));
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Get Null Storage DisplayName from TPC!");
                }
            }

            subsystemRI.setProperty(new Property("CommunicationState", Integer.valueOf(2), 10));

            // Flex V7000 gets a localized description
            if (deviceType == SCDeviceType.FLEX_V7000) {
                // Uses the server JVM's default locale, not a per-user one.
                subsystemRI.setProperty(new Property("Description", StorageCommonStringFetcher.getString("V7000_DESC", Locale.getDefault())));
            }

            // Add the device box to the storage collection
            storageCollection.addResourceInstance("StorageSubsystem", subsystemRI);

            // Add a federated Farm if one was provided.
            if (discoveredFarm != null) {
                // The relationship runs from the farm to the subsystem, and the farm itself is
                // added to the collection too.
                RelationshipInstance ssFederates = new RelationshipInstance(null, "federates");
                ssFederates.setExistence(true);
                ssFederates.setSourceReference(discoveredFarm);
                ssFederates.setTargetReference(subsystemRI);
                storageCollection.addRelationshipInstance(ssFederates.getRelationshipType(), ssFederates);
                storageCollection.addResourceInstance("Farm", discoveredFarm);
            }
            // Built from the TPC values, not the SSH-refreshed ones, and used only in the log line
            // below.
            String subsystemPK = tpcSubsystems.getManufacturer(subsystemID) + "+" + tpcSubsystems.getMachineType(subsystemID) + "+" + tpcSubsystems.getModel(subsystemID) + "+" + tpcSubsystems.getSerialNumber(subsystemID);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, CLASSNAME + " - mapping StorageSubsystem Manufacturer+MachineType+Model+SerialNumber  --> " + subsystemPK + " with " + subsystemTid);
            }

            String[] ipAddrs = tpcSubsystems.getIPAddresses(subsystemID);

            // Existing IP endpoints are removed from the cache at once, not through
            // storageCollection. The loop below then recreates one for every address.
            ResourceInstance[] ippes = resourceCachingService.getRelatedResources(subsystemRI.getResourceReference(), "hosts", "IPProtocolEndpoint");
            if (ippes != null && ippes.length > 0) {
                for (ResourceInstance ippe : ippes) {
                    resourceCachingService.removeResource(ippe.getResourceReference());
                }
            }
            String primaryHostName = "";
            for (String ipAddress : ipAddrs) {
                String formattedIP = IpAddrUtil.getManageableIPAddress(ipAddress.trim());

                if (formattedIP == null) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "[TPC Inventory]" + " Warning, ip address is standardized and null value returned. " + "This could be due to the IP contains loopback or linked-local IPs. Original IP:" + ipAddress);
                    continue;
                } else {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "Storage subsystem contains ipAddress:" + formattedIP);
                    }
                }
                if (!primaryHostName.isEmpty()) {
                    primaryHostName += ",";
                }
                primaryHostName += formattedIP;

                ResourceInstance ipInstance = null;

                ipInstance = new ResourceInstance("", null, "IPProtocolEndpoint");
                ipInstance.setProperty(new Property("Name", formattedIP, 1));
                ipInstance.setProperty(new Property("Management", Boolean.TRUE, 15));

                // IPv6 is recognized by a colon in the raw address, not in the formatted one.
                if (ipAddress.contains(":")) {
                    ipInstance.setProperty(new Property("IPv6Address", formattedIP, 1));
                } else {
                    ipInstance.setProperty(new Property("IPv4Address", formattedIP, 1));
                }

                ipInstance.setExistence(true);

                storageCollection.addResourceInstance("IPProtocolEndpoint", ipInstance);

                RelationshipInstance hostsRel = new RelationshipInstance(null, "hosts");
                hostsRel.setExistence(true);
                hostsRel.setSourceReference(subsystemRI);
                hostsRel.setTargetReference(ipInstance);
                storageCollection.addRelationshipInstance(hostsRel.getRelationshipType(), hostsRel);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "add ippe : " + ipInstance);
                }

            }

            subsystemRI.setProperty(new Property("PrimaryHostName", primaryHostName));

            //create relationships between subSystemRI and mgmt ips of storage platform if it's Flex V7000
            if (deviceType == SCDeviceType.FLEX_V7000) {
                ResourceInstance[] storagePlatformMEPs = getStoragePlatformFromMGMTIP(ipAddrs);
                if (storagePlatformMEPs != null && storagePlatformMEPs.length > 0) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Start to create relationships of storage platform and storage subsystem");
                    }
                    for (ResourceInstance spmep : storagePlatformMEPs) {
                        //create relationship to subsystem
                        RelationshipInstance containsRel = new RelationshipInstance(null, "contains");
                        containsRel.setSourceReference(subsystemRI);
                        containsRel.setTargetReference(spmep);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Add relationship " + containsRel);
                        }
                        storageCollection.addRelationshipInstance(containsRel.getRelationshipType(), containsRel);
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "finish to create relationships of storage platform and storage subsystem");
                    }
                }
            }

            if (deviceGroup == SCDeviceGroup.SVC) {
                if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                    String SVCSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC storage box 2145 found, subsystemID: " + SVCSubsystem_ID);
                    }
                    //query the TPC DB2 for back backend volume id and RAID level
                    try {
                        // A failure in any of these queries is only logged. Inventory continues,
                        // and the later lookups see whatever the maps already hold.
                        query_SVC_BEV_RAID(SVCSubsystem_ID);
                        query_SVC_POOLS(SVCSubsystem_ID);
                        getSVC_Storage_Pools(SVCSubsystem_ID);
                    } catch (SQLException SE) {
                        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving back end RAID level attribute.");
                    }
                    String[] SVC_Pools = getSVC_Storage_Pools(SVCSubsystem_ID);
                    if (SVC_Pools != null && SVC_Pools.length != 0) {
                        for (int i = 0; i < SVC_Pools.length; i++) {
                            try {
                                query_SVC_Storage_Extent_ID(SVC_Pools[i]);
                            } catch (SQLException SE) {
                                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving storage extents.");
                            }
                            getSVC_Pool_Extents(SVC_Pools[i]);
                        }
                    }
                } else {
                    //easy storage
                    String TBSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Easy Storage found, subsystemID: " + TBSubsystem_ID);
                    }
                    //query the TPC DB2 for back backend volume id and RAID level
                    try {
                        query_SVC_BEV_RAID(TBSubsystem_ID);
                        query_SVC_POOLS(TBSubsystem_ID);
                    } catch (SQLException SE) {
                        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving back end RAID level attribute.");
                    }
                    String[] TB_Pools = getSVC_Storage_Pools(TBSubsystem_ID);
                    if (TB_Pools != null && TB_Pools.length > 0) {
                        for (String pool_ID : TB_Pools) {
                            //query for the storage extents for the easy storage box
                            try {
                                query_TB_Stroage_Extent_ID(pool_ID);
                            } catch (SQLException SE) {
                                logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed in query DB2 to retrieving storage extents.");
                            }
                        }
                    }
                }

                // add 'performs' relationships
                ResourceInstance systemRoleRI = null;
                // An existing Storage Virtualizer role is reused when found. Otherwise a new one
                // is added to this collection, and "performs" is added in both cases.
                ResourceFilter systemRoleFilter = new ResourceFilter("SystemRole");
                systemRoleFilter.setFilterString("Name='Storage Virtualizer'");

                ResourceListCriteria criteria = new ResourceListCriteria();
                criteria.addResourceFilter(systemRoleFilter);
                try {
                    ResourceInstance ris[] = resourceCachingService.getResources(criteria);
                    // Only the first matching role is used.
                    if (ris.length != 0) {
                        systemRoleRI = ris[0];
                    }
                } catch (ResourceCachingException rce) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Retriveing SystemRoleRI thrown exception: " + rce.getMessage());
                }

                if (systemRoleRI == null) {
                    try {
                        systemRoleRI = new ResourceInstance("", null, "SystemRole");
                        systemRoleRI.setProperty(new Property("Name", "Storage Virtualizer"));
                        systemRoleRI.setProperty(new Property("DisplayName", "Storage Virtualizer"));
                        storageCollection.addResourceInstance("SystemRole", systemRoleRI);
                    } catch (Exception myEx) {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception thrown in SystemRole." + myEx.getMessage());
                    }
                }

                try {
                    RelationshipInstance subsystemToSystemRoleRelationship = new RelationshipInstance(null, "performs");
                    subsystemToSystemRoleRelationship.setExistence(true);
                    subsystemToSystemRoleRelationship.setSourceReference(subsystemRI);
                    subsystemToSystemRoleRelationship.setTargetReference(systemRoleRI);
                    storageCollection.addRelationshipInstance(subsystemToSystemRoleRelationship.getRelationshipType(), subsystemToSystemRoleRelationship);
                } catch (Exception myEx) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception thrown in performs." + myEx.getMessage());
                }
            }

            //All storage device need to add to a discovered storage group
            AddStorageToGroup(deviceGroup, subsystemRI, storageCollection);

            TpcPool pools = new TpcPool(diskProxy, subsystemID);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of pools: " + pools.getPoolIds().size());
            }

            // poolList is read before cleanupResources runs. The pool loop below reuses it to
            // match existing pools by Name.
            List<ResourceInstance> poolList = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "hosts", "StoragePool");

            cleanupResources(pools.getPoolIds(), poolList, "Name", new String[] { "contains", "allocatedFrom" });

            // Disk drives currently related to the subsystem
            List<ResourceInstance> diskDriveRIs = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "contains", "DiskDrive");
            Set<String> diskDriveIds = new HashSet<String>();

            String tpcSubsystem_ID = tpcSubsystems.getSubsystemID(subsystemID);
            String query = null;
            String prefix = "";
            boolean bindSubsystemId = false;
            if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                // MessageFormat replaces the {0} placeholder with the subsystem ID and gives
                // special meaning to single quotes in the pattern.
                query = MessageFormat.format(TPC_DB_SVC_DISKDRIVE_QUERY, tpcSubsystem_ID);
            } else if (deviceGroup == SCDeviceGroup.SVC && deviceType != SCDeviceType.SAN_VOLUME_CONTROLLER) {
                query = MessageFormat.format(TPC_DB_TB_DISKDRIVE_QUERY, tpcSubsystem_ID);
                prefix = "mdisk";
            } else {
                // create query for Disk drives  TPC_DB_DISKDRIVE_QUERY
                query = TPC_DB_DISKDRIVE_QUERY;
                bindSubsystemId = true;
            }

            // Disk drives of this subsystem
            ArrayList<ResourceInstance> diskDrives = new ArrayList<ResourceInstance>();
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASSNAME, METHOD, "createDiskDrives: found SVC box with ID: " + tpcSubsystem_ID);
            }

            //Query DB to build DiskDrive instances
            try {
                ResultSet rs = null;
                PreparedStatement stmt = null;
                try {
                    // When connection is null, no statement or result set exists. The warning below
                    // is logged and no drives are built, but the drive cleanup still runs with the
                    // empty diskDriveIds.
                    if (connection != null) {
                        stmt = connection.prepareStatement(query);
                        // Only the generic query has a "?" placeholder. The SVC and TB queries already
                        // have the subsystem ID substituted by MessageFormat, so nothing is bound for
                        // them.
                        if (bindSubsystemId) {
                            stmt.setString(1, tpcSubsystem_ID);
                        }
                    }
                    if (stmt != null) {
                        rs = stmt.executeQuery();
                    }
                    if (rs != null) {
                        while (rs.next()) {
                            // For the non-2145 SVC group, prefix is "mdisk", so a DEVICE_ID of "12"
                            // becomes "mdisk12". For every other device the prefix is empty.
                            String id = prefix + rs.getString("DEVICE_ID");
                            ResourceInstance instance = new ResourceInstance(id, null, "DiskDrive");
                            String name = id;
                            String display_name = name;
                            if (deviceType == SCDeviceType.XIV) {
                                display_name = rs.getString("DISPLAY_NAME");
                            }
                            String backendVolumeExtentID = null;

                            // diskDriveIds holds every drive found in this query. It is the keep-list
                            // for the drive cleanup, which runs after the physical drives are
                            // collected.
                            diskDriveIds.add(id);

                            if (deviceGroup == SCDeviceGroup.SVC) {
                                // ELEMENT_NAME and STORAGE_EXTENT_ID are read only for the SVC group,
                                // so only the SVC/TB query results need those columns.
                                String element_name = rs.getString("ELEMENT_NAME");
                                if (element_name != null) {
                                    display_name = element_name;
                                }
                                // This key has to be built exactly like diskDrive_ID below. Both
                                // concatenate the subsystem ID and the drive Name with no separator.
                                // Example: "7" + "3" gives "73".
                                String SVC_subsystem_mdisk_ID = tpcSubsystem_ID + id; //subsystem_id+mdisk_id
                                backendVolumeExtentID = rs.getString("STORAGE_EXTENT_ID");
                                //look up the back end volume name by its storage extent ID
                                if (backendVolumeExtentID != null && backendVolumeExtentID.length() != 0) {
                                    // BackEndVolumeID is read here, so the queries above have to
                                    // run before this loop. SVC_Pool_RAID is read in the same way in
                                    // the pool loop.
                                    String volumeName = (String) BackEndVolumeID.get(backendVolumeExtentID);
                                    if (volumeName != null && volumeName.length() != 0) {
                                        SVC_mDisk_BackEndVolume.put(SVC_subsystem_mdisk_ID, volumeName);
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC_mDisk_BackEndVolume: volumeName: " + volumeName);
                                            logger.logp(Level.FINE, CLASSNAME, METHOD, "SVC_mDisk_BackEndVolume: mdisk_Id: " + SVC_subsystem_mdisk_ID);
                                        }
                                    }
                                }
                            } else {
                                //Non-SVC devices
                                Integer disk_ID = rs.getInt("DISK_ID");
                                setSourceTokenProperty(disk_ID, instance);
                            }

                            instance.setExistence(true);
                            instance.setProperty(new Property("DeviceID", id, 1));
                            instance.setProperty(new Property("Name", name, 1));
                            instance.setProperty(new Property("DisplayName", display_name, 1));
                            // getLong also returns 0 for a NULL SPACE.
                            instance.setProperty(new Property("Capacity", Long.valueOf(rs.getLong("SPACE")), 12));
                            diskDrives.add(instance);
                        }
                    } else {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to query DiskDrives from TPC DB2 data base.");
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            } catch (SQLException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "SQL Exception while querying DiskDrives.", e);
            } catch (ResourceCollectionException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "ResourceCaching DB error while creating DiskDrives.", e);
            }

            for (int i = 0; i < diskDrives.size(); i++) {
                ResourceInstance diskDrive = diskDrives.get(i);
                ResourceInstance diskDriveRI = null;

                try {
                    // Matches the queried drive by Name against the drives already related to the
                    // subsystem through "contains". A failed search is treated like no match.
                    diskDriveRI = ResourceDBUtils.getResourceByProperty(diskDrive.getProperty("Name").getValue(), diskDriveRIs, "Name");
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "The DCM search for the storage subsystem RI threw an exception.  We will continue and create a new storage subsystem RI. Exception = " + e.getLocalizedMessage());
                }

                // Add DD, if it's not in DCM.
                if (diskDriveRI == null) {
                    diskDriveRI = diskDrive;
                    storageCollection.addResourceInstance(diskDriveRI.getResourceType(), diskDriveRI);
                } else {
                    // If DD in DCM, update the DCM instance with the properties of the local instance.
                    diskDriveRI.setProperties(diskDrive.getProperties());
                    storageCollection.addResourceInstance(diskDriveRI.getResourceType(), diskDriveRI);
                    // Replace local instance with DB instance
                    diskDrives.set(i, diskDriveRI);
                }
                // Add DD relationship to subsystem.
                addRelationship(storageCollection, subsystemRI, "contains", diskDriveRI);
                //end of adding DiskDrive

                //add the StorageVolume-DiskDrive relationship for SVC
                if (deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER) {
                    // The Name here equals the id used for SVC_subsystem_mdisk_ID, because name = id, so the
                    // lookup key matches the one stored there.
                    String diskDrive_ID = tpcSubsystem_ID + diskDriveRI.getProperty("Name").getValue();
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "diskDrive_ID: " + diskDrive_ID);
                    }
                    String backendVolumeName = (String) SVC_mDisk_BackEndVolume.get(diskDrive_ID);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship basedOn backendVolumeName: " + backendVolumeName);
                    }
                    // find StorageVolume by backend volume name
                    if (backendVolumeName != null) {
                        ResourceInstance myBackEndVolume = findBackendVolumeInstance(backendVolumeName, diskDriveRI);
                        if (myBackEndVolume != null) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship basedOn, the backend Volume has been found.");
                            }
                            RelationshipInstance diskBaseOnVolRel = new RelationshipInstance(null, "basedOn");
                            diskBaseOnVolRel.setExistence(true);
                            diskBaseOnVolRel.setSourceReference(diskDriveRI);
                            diskBaseOnVolRel.setTargetReference(myBackEndVolume);
                            storageCollection.addRelationshipInstance(diskBaseOnVolRel.getRelationshipType(), diskBaseOnVolRel);
                        }
                    }
                }
            }

            if (deviceGroup == SCDeviceGroup.SVC && deviceType != SCDeviceType.SAN_VOLUME_CONTROLLER) {
                List<ResourceInstance> pDiskDrives = collectPhysicalDiskDriver(subsystemID, storageCollection, subsystemRI, SSHRSAP, diskProxy, diskDriveIds);
                // This check runs after collectPhysicalDiskDriver, so the drives are collected
                // whether or not an SSH access point exists.
                if ((null == SSHRSAP) || (null == SSHRSAP.getProperty("AccessInfo"))) {
                    String NO_SSH_MESSAGE = "Information on your physical disk will not be collected as no flash-copy session is available.";
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "SSHRSAP == NULL, show msg to user:" + NO_SSH_MESSAGE);
                    }
                    this.updateDiscoveryStatusWithMessage(0, 5, NO_SSH_MESSAGE);
                }
                if (pDiskDrives != null) {
                    for (ResourceInstance pDiskRI : pDiskDrives) {
                        // A drive the subsystem already contains is updated, as the drives above are.
                        ResourceInstance cachedDiskRI = ResourceDBUtils.getResourceByProperty(pDiskRI.getProperty("Name").getValue(), diskDriveRIs, "Name");
                        if (cachedDiskRI != null) {
                            cachedDiskRI.setProperties(pDiskRI.getProperties());
                            pDiskRI = cachedDiskRI;
                        }
                        storageCollection.addResourceInstance(pDiskRI.getResourceType(), pDiskRI);
                        addRelationship(storageCollection, subsystemRI, "contains", pDiskRI);
                    }
                }
            }

            // Clean up if DD is not in our new list.
            cleanupResources(diskDriveIds, diskDriveRIs, "Name", null);

            //link the storage subsytem with RSAP
            if (tpcrsap != null && !ResourceDBUtils.dcmRelationshipExists(resourceCachingService, subsystemRI, tpcrsap, "accessedVia")) {

                RelationshipInstance RSAPrel = new RelationshipInstance(null, "accessedVia");
                RSAPrel.setExistence(true);
                RSAPrel.setSourceReference(subsystemRI);
                RSAPrel.setTargetReference(tpcrsap);
                RSAPrel.setProperty(new Property("Primary", Boolean.valueOf(true)));
                storageCollection.addRelationshipInstance(RSAPrel.getRelationshipType(), RSAPrel);
            }

            // FC ports of the subsystem
            TPCPort tpcport = new TPCPort(diskProxy, subsystemID);

            List<ResourceInstance> fcportList = ResourceDBUtils.getRelatedRIs(resourceCachingService, subsystemRI, "contains", "FCPort");
            // fcportList is read before the cleanup and reused below to find existing ports by
            // PermanentAddress.
            cleanupResources(tpcport.getPortIds(), fcportList, "PermanentAddress", null);

            for (String port : tpcport.getPortIds()) {
                ResourceInstance fcport = null;
                boolean relationshipExists_fcport = false;

                if ((port != null) && ("0000000000000000".equalsIgnoreCase(port))) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "the port is 0000000000000000, ignoring process the port!");
                    continue;
                }

                // look for existing fcport with the Permanent address.
                try {
                    fcport = ResourceDBUtils.getResourceByProperty(port, fcportList, "PermanentAddress");
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "The DCM search for the FCPORT RI threw an exception.  " + "We will continue and create a new FCPORT RI. " + "Exception = " + e.getLocalizedMessage());
                }

                if (fcport == null) {
                    fcport = new ResourceInstance(port, null, "FCPort");
                } else {
                    // A port found in fcportList was reached through the subsystem's "contains"
                    // relationship, so no new one is added below.
                    relationshipExists_fcport = true;
                }

                fcport.setExistence(true);
                try {
                    String portName = port.toUpperCase();
                    fcport.setProperty(new Property("Name", portName));
                    fcport.setProperty(new Property("DeviceID", portName));
                    fcport.setProperty(new Property("DisplayName", tpcport.getDisplayName(port)));
                    fcport.setProperty(new Property("ChangedDate", tpcport.getUpdateTimeStamp(port), 3));
                    fcport.setProperty(new Property("PermanentAddress", portName));
                    fcport.setProperty(new Property("ObjectType", "FCPort"));
                    fcport.setProperty(new Property("Speed", tpcport.getPortSpeed(port)));
                    if (tpcport.getNetworkAddresses(port) != null) {
                        fcport.setProperty(new Property("NetworkAddresses", new String[] { tpcport.getNetworkAddresses(port) }));
                    }

                    // PortNumber defaults to 1 when TPC gives none. A non-numeric value or one
                    // above 32767 makes parseShort throw.
                    if (tpcport.getPortNumber(port) == null) {
                        fcport.setProperty(new Property("PortNumber", Short.valueOf((short) 1), 6));
                    } else {
                        fcport.setProperty(new Property("PortNumber", Short.valueOf(tpcport.getPortNumber(port)), 6));
                    }

                    // Set the source tokens from the TPC port TID
                    Integer portTid = tpcport.getPort_VIEW_ID(port);
                    setSourceTokenProperty(portTid, fcport);

                } catch (Exception e) {
                    logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                }

                storageCollection.addResourceInstance("FCPort", fcport);

                // Add relationship between port and storage.
                if (!relationshipExists_fcport) {
                    RelationshipInstance ssContainsFCRel = new RelationshipInstance(null, "contains");
                    ssContainsFCRel.setExistence(true);
                    ssContainsFCRel.setSourceReference(subsystemRI);
                    ssContainsFCRel.setTargetReference(fcport);

                    storageCollection.addRelationshipInstance(ssContainsFCRel.getRelationshipType(), ssContainsFCRel);
                }
            }

            //integrate the subsystem, disk drive and port information
            this.IntegrateStorageData(storageCollection, attributes);

            // Begin building Pool references.  Pool-Disk stuff will be handled now.
            List<ResourceCollection> poolVolList = new ArrayList<ResourceCollection>();
            ResourceCollection poolvolRC = new ResourceCollection();

            // Subsequent broadcasts need to include subsystem info;
            // so set subsystem as the prototype for poolvolRC.
            poolvolRC.addResourceInstance("StorageSubsystem", subsystemRI);

            // Counts the resources and relationships added to poolvolRC, excluding the
            // StorageSubsystem prototype. A value of 0 means the current batch holds only the
            // prototype.
            int poolvolCounter = 0;
            //build the pools with their disk drives and volumes
            for (String pool : pools.getPoolIds()) {
                ResourceInstance riPool = ResourceDBUtils.getResourceByProperty(pool, poolList, "Name");
                boolean isPoolExist = (riPool != null);
                if (!isPoolExist) {
                    riPool = new ResourceInstance(pool, null, "StoragePool");
                } else {
                    riPool.setExistence(true);
                }

                riPool.setProperty(new Property("Name", pool));
                String poolDisplayName = pools.getDisplayName(pool);
                // For thin provision disk pool, add ' (Thin Provisioned)' in display name.
                if ((deviceType == SCDeviceType.HDS) && pools.isThinProvision(pool)) {

                    poolDisplayName += " (Thin Provisioned)";
                }
                riPool.setProperty(new Property("DisplayName", poolDisplayName));
                riPool.setProperty(new Property("PoolType", Integer.valueOf(1), 10));
                riPool.setProperty(new Property("ResourceType", Short.valueOf((short) 18), 6));
                riPool.setProperty(new Property("OperatingState", Integer.valueOf(2), 7));
                riPool.setProperty(new Property("Primordial", Boolean.valueOf(pools.getPrimordial(pool)), 15));
                // Pool sizes arrive in 512-byte blocks. Example: 2,097,152 blocks * 512 =
                // 1,073,741,824 bytes.
                Long capacityBlocks = new Long(pools.getCapacity(pool).longValue());
                Long poolCapacity = BLOCK_SIZE_512 * capacityBlocks;
                riPool.setProperty(new Property("Capacity", poolCapacity, 8));
                capacityBlocks = pools.getAvailableCapacity(pool);
                poolCapacity = BLOCK_SIZE_512 * capacityBlocks;
                // RemainingManagedSpace is stored as a decimal string, not as a number.
                riPool.setProperty(new Property("RemainingManagedSpace", poolCapacity.toString()));
                riPool.setProperty(new Property("LargestSlice", pools.getLargestSlice(pool), 8));

                //find raid level for the pool
                String raidStr = pools.getRaidLevel(pool);
                int level = -1;
                String raidLevel = null;

                //SVC pools and pools without a RAID string: use the RAID level queried for the pool
                if (raidStr == null || raidStr.length() == 0 || deviceGroup == SCDeviceGroup.SVC) {
                    Integer tpcPoolID = pools.getPoolID(pool);

                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASSNAME, METHOD, "The SVC Pool ID: ", tpcPoolID);
                    }
                    String MDGID = tpcPoolID.toString();
                    String MGD_RAID_level = (String) SVC_Pool_RAID.get(MDGID);
                    //Unknown and Mixed levels are kept as text
                    if (MGD_RAID_level == null || MGD_RAID_level.equals("Unknown") || MGD_RAID_level.equals("Mixed")) {
                        if (MGD_RAID_level != null) {
                            raidLevel = MGD_RAID_level;
                        }
                    } else {
                        try {
                            // Parse the level
                            level = Integer.parseInt(MGD_RAID_level);
                        } catch (NumberFormatException e) {
                            //Wrong String format
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Error getting raid level in SVC, MGD_RAID_level is " + MGD_RAID_level, e);
                        }
                    }
                } else {
                    //strip the "raid" prefix of the RAID string
                    raidStr = raidStr.substring("raid".length());

                    try {
                        // Parse the level
                        level = Integer.parseInt(raidStr.trim());
                    } catch (NumberFormatException e) {
                        //Wrong String format
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "Error getting raid level in SVC, MGD_RAID_level is " + raidStr, e);
                    }
                }

                try {
                    if (level != -1) {
                        // The numeric level is stored as a string, e.g. 5 becomes "5".
                        riPool.setProperty(new Property("RaidLevel", level + "", 1));
                    } else if (raidLevel != null) {
                        riPool.setProperty(new Property("RaidLevel", raidLevel, 1));
                    } else {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "failed to retrieve pool's raid level");
                    }

                    // Set the source tokens from the TPC pool TID
                    Integer poolTid = pools.getPool_VIEW_ID(pool);
                    setSourceTokenProperty(poolTid, riPool);

                } catch (ResourceCollectionException e) {
                    logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error setting property of raid level for pool due to RCS Exception.", e);
                }
                poolvolRC.addResourceInstance("StoragePool", riPool);
                poolvolCounter++;

                boolean poolIncluded = true;
                // The hosts relationship is added only for pools not found in poolList. Existing
                // pools are assumed to be related already.
                if (!isPoolExist) {
                    RelationshipInstance ssHostsPoolRel = new RelationshipInstance(null, "hosts");
                    ssHostsPoolRel.setSourceReference(subsystemRI);
                    ssHostsPoolRel.setTargetReference(riPool);
                    poolvolRC.addRelationshipInstance(ssHostsPoolRel.getRelationshipType(), ssHostsPoolRel);
                    poolvolCounter++;
                }

                //find the backenddev for this pool
                String poolQueryParam;
                // SVC pools are matched on the pool ID and the others on the instance ID. Either
                // value is bound as a string to the single placeholder.
                if (deviceGroup == SCDeviceGroup.SVC) {
                    query = TPC_DB_SVC_POOL_DD_QUERY;
                    poolQueryParam = pools.getPoolID(pool).toString();
                } else {
                    // create the query to read the Disk Drive info for the pool
                    query = TPC_DB_POOL_DD_QUERY;
                    poolQueryParam = String.valueOf(pools.getInstanceID(pool));
                }

                //Query DB to build DiskDrive instances
                try {
                    ResultSet rs = null;
                    PreparedStatement stmt = null;
                    try {
                        if (connection != null) {
                            stmt = connection.prepareStatement(query);
                            stmt.setString(1, poolQueryParam);
                        }
                        if (stmt != null) {
                            rs = stmt.executeQuery();
                        }
                        if (rs == null) {
                            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to query Pool DiskDrives from TPC DB2 data base.");
                        } else {
                            while (rs.next()) {
                                String driveID = rs.getString("DEVICE_ID");
                                // here we find the disk drive and create a new relationship for pool.
                                for (ResourceInstance diskDrive : diskDrives) {
                                    // Only drives built in this run are linked. The first drive with a
                                    // matching DeviceID gets the relationship and the search stops.
                                    if (driveID.equals(diskDrive.getProperty("DeviceID").getValue())) {
                                        RelationshipInstance PoolContainsDiskRel = new RelationshipInstance(null, "contains");
                                        PoolContainsDiskRel.setExistence(true);
                                        PoolContainsDiskRel.setSourceReference(riPool);
                                        PoolContainsDiskRel.setTargetReference(diskDrive);
                                        poolvolRC.addRelationshipInstance(PoolContainsDiskRel.getRelationshipType(), PoolContainsDiskRel);
                                        poolvolCounter++;
                                        break;
                                    }
                                }
                            }
                        }
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                } catch (SQLException e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "SQL Error while creating DiskDrives for Pool: " + pool);
                }

                //List of all volumes related to this pool prior to inventory.
                List<ResourceInstance> volumesFromPool = ResourceDBUtils.getRelatedRIs(resourceCachingService, riPool, "allocatedFrom", "StorageVolume");
                TpcVolume volumes = null;
                // Only HDS sets the last TpcVolume flag.
                if (deviceType == SCDeviceType.HDS) {
                    volumes = new TpcVolume(diskProxy, pool, needLunConversion, true);
                } else {
                    volumes = new TpcVolume(diskProxy, pool, needLunConversion, false);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of volumes: " + volumes.getVolumeIds().size());
                }

                // volumesFromPool is read before this call and reused below to find existing
                // volumes by Name.
                cleanupResources(volumes.getVolumeIds(), volumesFromPool, "Name", null);

                for (String volume : volumes.getVolumeIds()) {
                    if (!poolIncluded) {
                        poolvolRC.addResourceInstance("StoragePool", riPool);
                        poolvolCounter++;
                    }
                    // Begin building volume references
                    ResourceInstance riVolume = ResourceDBUtils.getResourceByProperty(volume, volumesFromPool, "Name");
                    boolean isVolExist = (riVolume != null);
                    if (!isVolExist) {
                        riVolume = new ResourceInstance(volume, null, "StorageVolume");
                    } else {
                        riVolume.setExistence(true);
                    }

                    riVolume.setProperty(new Property("Name", volume));
                    riVolume.setProperty(new Property("DisplayName", volumes.getElementName(volume)));
                    riVolume.setProperty(new Property("DeviceID", volumes.getDeviceID(volume)));
                    // XIV takes the volume number as serial number, the other boxes the serial number;
                    // if that is empty, the machine name is used.
                    String isdSerialNumber = "";
                    if (deviceType == SCDeviceType.XIV) {
                        isdSerialNumber = volumes.getVolumeNumber(volume);
                    } else {
                        isdSerialNumber = volumes.getSerialNumber(volume);
                    }
                    if (isdSerialNumber == null || isdSerialNumber.isEmpty()) {
                        // When there is no serial number (or XIV volume number), the machine name
                        // is used instead.
                        isdSerialNumber = volumes.getMachineName(volume);
                    }
                    riVolume.setProperty(new Property("SerialNumber", isdSerialNumber));
                    if (deviceGroup != SCDeviceGroup.SVC) {
                        riVolume.setProperty(new Property("BlockSize", volumes.getBlockSize(volume)));
                        riVolume.setProperty(new Property("DataRedundancy", volumes.getDataRedundancy(volume)));
                        riVolume.setProperty(new Property("DeltaReservation", volumes.getDeltaReservation(volume)));
                        riVolume.setProperty(new Property("PackageRedundancy", volumes.getPackageRedundancy(volume)));
                        riVolume.setProperty(new Property("NumberOfBlocks", volumes.getNumberOfBlocks(volume)));
                        riVolume.setProperty(new Property("ConsumableBlocks", volumes.getConsumableBlocks(volume)));
                    }
                    // Set the source tokens from the TPC volume TID
                    Integer volumeTid = volumes.getVolume_VIEW_ID(volume);
                    setSourceTokenProperty(volumeTid, riVolume);

                    // Capacity in bytes = block size * consumable blocks. Example: 512 * 2,097,152
                    // = 1 GiB. It is set for every device group, including SVC.
                    Long blockSize = volumes.getBlockSize(volume);
                    Long conBlocks = volumes.getConsumableBlocks(volume);
                    Long volCapacity = blockSize * conBlocks;
                    riVolume.setProperty(new Property("Capacity", volCapacity));

                    //real unit size of volume, by enter the usedSpace, which is can be got through TPC info
                    if (deviceType != SCDeviceType.XIV) {
                        // Used space arrives in 512-byte units. It is skipped for XIV.
                        Long usedSapce = volumes.getUsedSpace(volume) * BLOCK_SIZE_512;
                        riVolume.setProperty(new Property("RealSize", usedSapce));
                    }

                    poolvolRC.addResourceInstance("StorageVolume", riVolume);
                    poolvolCounter++;

                    // allocatedFrom and contains are added only for new volumes, each counted in
                    // the +2 below.
                    if (!isVolExist) {
                        RelationshipInstance volAllocateFromPoolRel = new RelationshipInstance(null, "allocatedFrom");
                        volAllocateFromPoolRel.setSourceReference(riVolume);
                        volAllocateFromPoolRel.setTargetReference(riPool);
                        poolvolRC.addRelationshipInstance(volAllocateFromPoolRel.getRelationshipType(), volAllocateFromPoolRel);

                        // add storage box to volume relationship
                        RelationshipInstance ssContainsVolRel = new RelationshipInstance(null, "contains");
                        ssContainsVolRel.setSourceReference(subsystemRI);
                        ssContainsVolRel.setTargetReference(riVolume);
                        poolvolRC.addRelationshipInstance(ssContainsVolRel.getRelationshipType(), ssContainsVolRel);
                        poolvolCounter += 2;
                    }
                    // If there are 5000 resources, then start a new collection.
                    if (poolvolCounter >= RC_FLUSH_THRESHOLD) {
                        poolvolCounter = 0;
                        poolVolList.add(poolvolRC);
                        poolvolRC = new ResourceCollection();
                        poolIncluded = false;

                        poolvolRC.addResourceInstance("StorageSubsystem", subsystemRI);
                    }
                    // Save the volumes for building the later relationship with FC ports.
                    allSubsystemVolumes.add(riVolume);
                } // end of volume loop
            } // end of pool loop
            // Process the remaining resources
            if (poolvolCounter > 0) {
                poolVolList.add(poolvolRC);
            }

            for (ResourceCollection pvcol : poolVolList) {
                this.IntegrateStorageData(pvcol, attributes);
            }

            //Create the relationship in bulk between storage volume and FCPort
            //by passing in the allSubsystemVolumes List and diskProxy.
            createStorageVolumeToFCPortRelationship(allSubsystemVolumes, diskProxy, attributes);

        } catch (ResourceCollectionException e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception adding property attributes", e);
            return false;
        } catch (ResourceCachingException e) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception adding property attributes", e);
            return false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
        return true;
    }

    /**
     * This method get all physical disk information for specified storage.
     *
     * @param dirSubsystemID          - the storage id in directory
     * @param sshRSAP                 - the SSH remote access point of the storage
     * @param diskProxy               - The proxy of disk manager service in TPC
     * @param diskDriveIds            - list for contains device id name for disk.
     * @return the collected disk drive instances, or null if they could not be collected
     */
    private List<ResourceInstance> collectPhysicalDiskDriver(String dirSubsystemID,
                                                             ResourceCollection collection,
                                                             ResourceInstance subsystem,
                                                             ResourceInstance sshRSAP,
                                                             IDiskManagerService diskProxy,
                                                             Set<String> diskDriveIds) {

        String methodName = "collectPhysicalDiskDriver";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, "collectPhysicalDiskDriver", new String[] { dirSubsystemID }); //$NON-NLS-1$
        }


        ISVCCLIService cliSvc = Activator.getDefault().getIsvcliService();

        //if the ssh rsap or its access info is not set, no disk is collected
        List<ResourceInstance> finalDisks = new ArrayList<ResourceInstance>();
        // A missing SSH access point or access info yields null, not an empty list, so callers can
        // tell "not collected" from "no disks".
        if (null == sshRSAP || null == sshRSAP.getProperty("accessInfo")) {
            return null;
        }

        String accessInfo = sshRSAP.getProperty("accessInfo").getValue();
        // A failed SSH check also yields null, before any TPC or CLI work starts.
        if(!SVCServiceUtils.isSSHConnectionOK(accessInfo)){
            return null;
        }

        TpcPhysicalVolume physicalVolumes = null;
        try{
            physicalVolumes = new TpcPhysicalVolume(diskProxy, dirSubsystemID);
        } catch (TPCRemoteException e) {
            logger.logp(Level.SEVERE, CLASSNAME, "collectPhysicalDiskDriver", "Exception occur for TPC remote communication", e); //$NON-NLS-1$ //$NON-NLS-2$
            if (logger.isLoggable(Level.FINER)){
                logger.exiting(CLASSNAME, "collectPhysicalDiskDriver", null); //$NON-NLS-1$
            }
            return null;
        }
        // These TPC volume ids drive the loop below; CLI rows that have no matching volume are
        // never turned into instances.
        Set<String> physicalDisks = physicalVolumes.getVolumeIds();

        Map<String, Map<String,String>> sshDisks = new HashMap<String, Map<String,String>>();

        try {
            ISVCCLIJob job = cliSvc.executeCLI(accessInfo, "lsenclosureslot");

            List<Map<String,String>> sshDiskTableResult = null;
            List<Map<String,String>> diskDriveResult = null;

            // Output is accepted only when the SSH connection code is 1 and the CLI return code is
            // 0; otherwise the table stays empty and disks are still built from TPC data alone.
            if(1 == job.getSSHConnCode() && 0 == job.getCLIReturnCode()){
                sshDiskTableResult = job.getResultAsMap();
            }

            if(sshDiskTableResult != null){
                // Rows are keyed by drive_id; rows without it are dropped, and a repeated drive_id
                // keeps the last row.
                for(Map<String,String> diskMap : sshDiskTableResult){
                    if(diskMap.containsKey("drive_id")){
                        sshDisks.put(diskMap.get("drive_id"), diskMap);
                    }
                }
            }

            job = cliSvc.executeCLI(accessInfo, "lsdrive");

            if(1 == job.getSSHConnCode() && 0 == job.getCLIReturnCode()){
                diskDriveResult = job.getResultAsMap();
            }

            if(diskDriveResult != null){
                for(Map<String,String> driveInfo : diskDriveResult){
                    // Joins lsdrive "id" to lsenclosureslot "drive_id" and copies tech_type into
                    // that slot row, so the later DeviceType step reads it from the same map.
                    if(driveInfo.containsKey("id") && sshDisks.containsKey(driveInfo.get("id"))){
                        sshDisks.get(driveInfo.get("id")).put("tech_type", driveInfo.get("tech_type"));
                    }else{
                        logger.logp(Level.WARNING, CLASSNAME, methodName, "Disk id not found for drive " + driveInfo);
                    }
                }
            }

        } catch (InterruptedException e) {
            logger.logp(Level.WARNING, CLASSNAME, methodName, "Interrupted exception occur in executeCLI", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.logp(Level.WARNING, CLASSNAME, methodName, "Execution exception occur in executeCLI", e);
        }

        try {
            for (String physicalDisk : physicalDisks) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, "collectPhysicalDiskDriver", //$NON-NLS-1$
                            "Adding physical disk: " + physicalDisk); //$NON-NLS-1$
                }


                String diskDeviceID = physicalVolumes.getDeviceID(physicalDisk);
                // A disk is skipped only when its slot row has drive_present and the trimmed value
                // is not "yes", in any case. A missing drive_present, or no slot row at all, still
                // creates the disk.
                if(sshDisks.containsKey(diskDeviceID)){
                    Map<String,String> sshDisk = sshDisks.get(diskDeviceID);
                    if(sshDisk.containsKey("drive_present")){
                        String presentValue = sshDisk.get("drive_present").trim();

                        if(!"yes".equalsIgnoreCase(presentValue)){
                            logger.logp(Level.WARNING, CLASSNAME, "collectPhysicalDiskDriver", //$NON-NLS-1$
                                    "The drive won\'t be creat/update as the present value is " + presentValue); //$NON-NLS-1$
                            continue;
                        }
                    }else{
                        logger.logp(Level.WARNING, CLASSNAME, "collectPhysicalDiskDriver", "drive_present not found for disk " + sshDisk); //$NON-NLS-1$
                    }
                }

                ResourceInstance instance = new ResourceInstance("",
                        null, "DiskDrive");
                // DeviceID, Name and DisplayName all get the "disk" prefix, e.g. device id 5
                // becomes "disk5".
                instance.setProperty(new Property("DeviceID", "disk" + diskDeviceID, 1)); //$NON-NLS-1$
                instance.setProperty(new Property("Name", "disk" + physicalVolumes.getName(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("DisplayName",
                        "disk" + physicalVolumes.getDisplayName(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("SerialNumber",
                        physicalVolumes.getSerialNumber(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("Model",
                        physicalVolumes.getModel(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("Manufacturer",
                        physicalVolumes.getVendorID(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("Version",
                        physicalVolumes.getVersion(physicalDisk), 1)); //$NON-NLS-1$

                instance.setProperty(new Property("ChangedDate",
                        physicalVolumes.getUpdateDate(physicalDisk), 3)); //$NON-NLS-1$

                long capacity = physicalVolumes.getCapacityInBytes(physicalDisk);
                // Capacity is stored in bytes, as a Long.
                instance.setProperty(new Property("Capacity", Long.valueOf(capacity),
                        12)); //$NON-NLS-1$

                // Only disks matched to a slot row get DeviceType, EnclosureID and SlotID;
                // unmatched disks carry only the TPC properties.
                if(sshDisks.containsKey(diskDeviceID)){
                    Map<String,String> sshDisk = sshDisks.get(diskDeviceID);

                    if(sshDisk.containsKey("tech_type")){
                        short devType = checkV7kType(sshDisk.get("tech_type"));
                        instance.setProperty(new Property(
                                "DeviceType",
                                Short.valueOf(devType), 6));
                    }else{
                        // Falls back to 1, the same value checkV7kType returns for an unknown
                        // type.
                        instance.setProperty(new Property("DeviceType",
                                Short.valueOf(USMI_DISK_TYPE_UNKNOWN),
                                6));
                        reportPartialFailure("The disk [id:" + diskDeviceID + "] is lack of disk type.");
                        logger.logp(Level.SEVERE, CLASSNAME, "collectPhysicalDiskDriver", "The disk [id:" + diskDeviceID + "] is lack of disk type.");
                    }

                    // A non-numeric enclosure_id makes parseInt throw NumberFormatException, which
                    // is not caught here and leaves the method.
                    if(sshDisk.containsKey("enclosure_id") && !sshDisk.get("enclosure_id").isEmpty()){
                        instance.setProperty(new Property("EnclosureID",
                                Integer.valueOf(Integer.parseInt(sshDisk.get("enclosure_id"))), 7));
                    }else{
                        reportPartialFailure("The disk [id:" + diskDeviceID + "] is lack of enclosure id.");
                        logger.logp(Level.SEVERE, CLASSNAME, "collectPhysicalDiskDriver", "the disk " + sshDisk + " lack of enclosure id");
                    }

                    // The same parse rule applies to slot_id.
                    if(sshDisk.containsKey("slot_id") && !sshDisk.get("slot_id").isEmpty()){
                        instance.setProperty(new Property("SlotID",
                                Integer.valueOf(Integer.parseInt(sshDisk.get("slot_id"))), 7));
                    }else{
                        reportPartialFailure("The disk [id:" + diskDeviceID + "] is lack of slot id");
                        logger.logp(Level.SEVERE, CLASSNAME, "collectPhysicalDiskDriver", "the disk " + sshDisk + " lack of slot id");
                    }
                }

                finalDisks.add(instance);
                // The caller's set receives the Name-based id, not the DeviceID, and only for
                // disks that were added.
                diskDriveIds.add("disk" + physicalVolumes.getName(physicalDisk));
            }
        } catch ( ResourceCollectionException e) {
            logger.logp(Level.SEVERE, CLASSNAME, "collectPhysicalDiskDriver", "Exception occur in resource caching", e); //$NON-NLS-1$ //$NON-NLS-2$
            if (logger.isLoggable(Level.FINER)){
                logger.exiting(CLASSNAME, "collectPhysicalDiskDriver", null); //$NON-NLS-1$
            }

            return null;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, "collectPhysicalDiskDriver", finalDisks); //$NON-NLS-1$
        }
        return finalDisks;

    }

    /**
     * Get SVC v7k type
     * @param devType
     *            SVC v7k type
     * @return SVC v7k device type
     */
    private short checkV7kType(String devType){
        // 1 is the result for null or unrecognised types.
        short rc = USMI_DISK_TYPE_UNKNOWN;

        if(devType!=null){
            // "sas_ssd" must match exactly and is case-sensitive, while "hdd" matches anywhere in
            // the value, ignoring case, e.g. "SAS_HDD" gives 3.
            if("sas_ssd".equals(devType)) {
                rc = USMI_DISK_TYPE_SSD;
            }
            else if(devType.toLowerCase().contains("hdd")){
                rc = USMI_DISK_TYPE_SAS;
            }
        }
        return rc;
    }

  /**
   * Adds every port of one switch to the collection as a SwitchPort hosted by the switch, links
   * remote ports by port type, drops orphaned endpoints from the cache, and persists the
   * collection in batches.
   */
  private void inventorySwitch(ResourceInstance switchRI, String switchID,
      ResourceInstance fabricRI, TpcFabric info, ExtendedDiscoveryModuleAttributes attributes,
      ResourceCollection brokenSwitchesResourceCollections) {

    ResourceCachingService resourceCachingService = Activator.getDefault()
        .getResourceCachingService();

    final String METHOD = "inventorySwitch";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASSNAME, METHOD, switchID);
    }

    ResourceList[] resourceLists = brokenSwitchesResourceCollections.getResourceLists();
    RelationshipList[] relationshipLists = brokenSwitchesResourceCollections.getRelationshipLists();

    // The counter starts from everything already held in the collection, not just what this switch
    // adds, so the flush threshold tracks the collection's whole size. Being a field, it also
    // carries over between calls until a flush resets it.
    for (ResourceList resourceList : resourceLists) {
      counter += resourceList.getResources().length;
    }
    for (RelationshipList relList : relationshipLists) {
      counter += relList.getRelationships().length;
    }

    String[] switchPorts = info.getSwitchPortWWPN(switchID);

    // throw entry away if no switchPorts exist for this SwitchID
    if (switchPorts == null || (switchPorts.length == 0)) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.logp(Level.WARNING, CLASSNAME, METHOD, "switch " + switchID + " has no ports");
      }
    } else {
      for (int m = 0; m < switchPorts.length; m++) {
        String tmpPortID = new String(switchPorts[m]);
        String tmpPortName = info.getPortName(tmpPortID);
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverComplete tmpPortID:" + tmpPortID);
        }

        Long portSpeed = info.getPortSpeed(tmpPortID);
        if (portSpeed == null) {
          // A missing speed is stored as 0 rather than left out.
          portSpeed = new Long(0);
        }

        String portNumber = info.getPortNumber(tmpPortID);
        Short portNumber_ = null;
        if (portNumber == null) {
          portNumber_ = new Short((short) 0);
        } else {
          try {
            // Short.valueOf throws on non-numeric text or values outside -32768..32767 (e.g.
            // "40000"). The exception is only logged, and portNumber_ stays null, so PortNumber is
            // stored as null.
            portNumber_ = new Short(Short.valueOf(portNumber).shortValue());
          } catch (Exception e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
          }
        }

        Integer portType = info.getPortType(tmpPortID);
        Short portType_ = null;
        if (portType == null) {
          // A missing type defaults to 18, which the connected-port handling below skips without a
          // warning.
          portType_ = new Short(TPC_G_PORT_DEF);
        } else {
          portType_ = new Short(portType.shortValue());
        }

        Integer portVIEW_ID = info.getPort_VIEW_ID(tmpPortID);
        if (logger.isLoggable(Level.FINE)) {
          logger
              .logp(
                  Level.FINE,
                  CLASSNAME,
                  METHOD,
                  "\n\n SwitchPort population created with " + tmpPortName + " " + portSpeed + " "
                      + portNumber + "\n\n\n");
          logger.logp(Level.FINE, CLASSNAME, METHOD, " SwitchPort population with " + portType
              + "\n\n\n");
        }

        // Switch Port
        String resourceName = tmpPortID; // get portID's resource name
        // The resource name keeps the port ID's original case, while Name and DeviceID are stored
        // upper-cased.
        ResourceInstance sp_cs = new ResourceInstance(resourceName, null, "SwitchPort");

        try {
          sp_cs.setExistence(true);

          // all switch properties are in all upper case
          String portIDUpperCase = tmpPortID.toUpperCase();
          String portNameUpperCase = tmpPortName != null ? tmpPortName.toUpperCase() : null;

          if (null != tmpPortID)
            sp_cs.setProperty(new Property("Name", new String(portIDUpperCase), 1));
          if (null != tmpPortID)
            sp_cs.setProperty(new Property("DeviceID", new String(portIDUpperCase), 1));
          if (null != tmpPortName) {
            sp_cs.setProperty(new Property("PermanentAddress", new String(portNameUpperCase),
                1));
          }

          sp_cs.setProperty(new Property("Speed", portSpeed != null ? portSpeed : null,
              8));

          sp_cs
              .setProperty(new Property("PortNumber", portNumber_, 6));

          sp_cs.setProperty(new Property("PortType", portType_, 6));

          // The switch is added again for each port, so after a flush swaps in a fresh collection
          // the "hosts" relationship still has its source in it.
          brokenSwitchesResourceCollections.addResourceInstance("Switch", switchRI);
          brokenSwitchesResourceCollections.addResourceInstance("SwitchPort", sp_cs);
          setSourceTokenProperty(portVIEW_ID, sp_cs);
          addRelationship(brokenSwitchesResourceCollections, switchRI,
              "hosts", sp_cs);

          if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverComplete SwitchPort added :"
                + tmpPortID + " in switch " + switchID);
          }

          // Connected to Ports
          // anything on the other end of this port
          String[] connectedToPorts = info.getRemotePortWWN(tmpPortID);
          List<String> connectedToSwitchPort = new ArrayList<String>();

          // search the connectedTo relationships for this SwitchPort
          // remove any orphaned SCSIProtocolEndpoints or FCPorts
          try {
            ResourceInstance[] thisSwitchPortsDBSCSIProtocolEndpoints = resourceCachingService
                .getRelatedResources(sp_cs.getResourceReference(),
                    "connectedTo", "SCSIProtocolEndpoint");
            if (null != thisSwitchPortsDBSCSIProtocolEndpoints) {
              for (int i = 0; i < thisSwitchPortsDBSCSIProtocolEndpoints.length; i++) {

                boolean foundMatch = false;
                Property SCSIPEnameProp = thisSwitchPortsDBSCSIProtocolEndpoints[i]
                    .getProperty("Name");
                String SCSIPEname = SCSIPEnameProp.getValue();
                // look in tpc data to see if they've still got these ports
                for (int j = 0; connectedToPorts != null && j < connectedToPorts.length; j++) {
                  if (SCSIPEname.equalsIgnoreCase(connectedToPorts[j])) {
                    foundMatch = true;
                  }
                }
                if (foundMatch == false) {
                  // this SCSIProtocolEndpoint is orphaned.
                  // get the FCPort and remove the port
                  ResourceInstance[] thisSCSIPEsDBFCPorts = resourceCachingService
                      .getRelatedResources(
                          thisSwitchPortsDBSCSIProtocolEndpoints[i].getResourceReference(),
                          "accessedVia", "FCPort");

                  // remove the FCPort resource if nothing contains it
                  for (int k = 0; k < thisSCSIPEsDBFCPorts.length; k++) {
                    ResourceInstance[] containedFCPort = resourceCachingService.getRelatedResources(
                        thisSCSIPEsDBFCPorts[k].getResourceReference(),
                        "contains", null);
                    // Only a null result leads to removal; an empty array keeps the FCPort.
                    if (containedFCPort == null) {
                      resourceCachingService.removeResource(thisSCSIPEsDBFCPorts[k]
                          .getResourceReference());
                    }
                  }

                  resourceCachingService
                      .removeResource(thisSwitchPortsDBSCSIProtocolEndpoints[i]
                          .getResourceReference());
                }
              }
            }
          } catch (ResourceCachingException rce) {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD,
                "ResourceCachingException occurred.", rce);
          }

          if (connectedToPorts != null) {
            for (int i = 0; i < connectedToPorts.length; i++) {
              String tmpWWN = null;
              Long tmpPortSpeed = null;
              tmpWWN = info.getPortName_(connectedToPorts[i]);

              tmpPortSpeed = info.getPortSpeed_(connectedToPorts[i]);

              // Node Port (FCPort & SCSIProtocolEndpoint)
              if (portType_.shortValue() == TPC_F_PORT_DEF) {
                ResourceInstance N_Port = new ResourceInstance(tmpWWN, null, "FCPort");
                ResourceInstance SCSI_EndPoint = new ResourceInstance(tmpWWN, null,
                    "SCSIProtocolEndpoint");

                try {
                  N_Port.setExistence(true);
                  SCSI_EndPoint.setExistence(true);

                  if (null != tmpWWN) {
                    N_Port.setProperty(new Property("Name", new String(tmpWWN), 1));
                    N_Port.setProperty(new Property("DeviceID", new String(tmpWWN), 1));
                    N_Port.setProperty(new Property("PermanentAddress", new String(tmpWWN),
                        1));

                    SCSI_EndPoint.setProperty(new Property("Name", new String(tmpWWN),
                        1));
                  }

                  N_Port.setProperty(new Property("Speed", tmpPortSpeed != null ? tmpPortSpeed
                      : new Long(0), 8));
                  // Remote FCPorts always get PortType 0, whatever the remote type is.
                  N_Port.setProperty(new Property("PortType", new Short((short) 0),
                      6));

                  brokenSwitchesResourceCollections.addResourceInstance("FCPort", N_Port);
                  brokenSwitchesResourceCollections.addResourceInstance("SCSIProtocolEndpoint",
                      SCSI_EndPoint);

                  addRelationship(brokenSwitchesResourceCollections, fabricRI,
                      "hosts", SCSI_EndPoint);
                  addRelationship(brokenSwitchesResourceCollections, N_Port,
                      "accessedVia", SCSI_EndPoint);
                  addRelationship(brokenSwitchesResourceCollections, SCSI_EndPoint,
                      "connectedTo", sp_cs);

                  if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "----------------------------");
                    logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "Add FCPort: " + N_Port.getResourceName());
                    logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "Add SCSIProtocolEndpoint: " + SCSI_EndPoint.getResourceName());
                    logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "Add Fabric (hosts) SCSIProtocolEndpoint: " + fabricRI.getResourceName()
                            + "-->" + SCSI_EndPoint.getResourceName());
                    logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "Add FCPort (accessedVia) SCSIProtocolEndpoint: " + N_Port.getResourceName()
                            + "-->" + SCSI_EndPoint.getResourceName());
                    logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "Add SCSIProtocolEndpoint (connectedTo) SwitchPort: "
                            + SCSI_EndPoint.getResourceName() + "-->" + sp_cs.getResourceName());
                  }
                  // 2 resources (FCPort, SCSIProtocolEndpoint) plus 3 relationships = 5 entries
                  // added to the collection.
                  counter += 5;
                } catch (ResourceCollectionException e) {
                  logger.logp(Level.WARNING, CLASSNAME, METHOD,
                      "Exception: " + e.getLocalizedMessage());
                  logger.logp(Level.WARNING, CLASSNAME, METHOD,
                      "Exception adding property attributes to " + tmpWWN);
                } catch (Exception e) {
                  logger.logp(Level.WARNING, CLASSNAME, METHOD,
                      "Exception: " + e.getLocalizedMessage());
                  logger.logp(Level.WARNING, CLASSNAME, METHOD,
                      "Exception: " + e.getLocalizedMessage());
                }
              }
              else if (portType_.shortValue() == TPC_E_PORT_DEF) {

                // don't make a duplicate entries (assume this will catch all duplicates)
                if (connectedToSwitchPort.contains(tmpWWN)) {
                  continue;
                }

                // Something on the other end
                connectedToSwitchPort.add(tmpWWN);
                connectedToSwitchPort.add(tmpPortID);

                // Matches the peer port by Name.
                ResourceListCriteria peerPortCriteria = new ResourceListCriteria("SwitchPort", null,
                    "Name='" + tmpWWN + "'");

                ResourceInstance rscInst[] = null;
                try {
                  rscInst = resourceCachingService.getResources(peerPortCriteria);
                } catch (ResourceCachingException e) {
                  logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                      "RCS Exception: " + e.getLocalizedMessage());
                  logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                      "Resource Caching Service Error : Fail to get resources via criteria : "
                          + peerPortCriteria);
                }

                // switch port exists, just add relationship
                if (rscInst != null && (!(rscInst.length == 0))) {
                  addRelationship(brokenSwitchesResourceCollections, rscInst[0],
                      "connectedTo", sp_cs);
                  if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASSNAME, "inventorySwitch",
                        "----------------------------");
                    logger.logp(Level.FINEST, CLASSNAME, "inventorySwitch",
                        "Add SwitchPort (connectedTo) SwitchPort: " + rscInst[0].getResourceName()
                            + "-->" + sp_cs.getResourceName());
                  }
                  counter++;
                }
                // switch port not yet added, so add relationship after the other switchport is
                // discovered...
                else {
                  SwitchPortListener switchPortListener = new SwitchPortListener(resourceCachingService,
                      sp_cs);
                  try {
                    resourceCachingService.registerListener(switchPortListener, peerPortCriteria,
                        1);
                  } catch (ResourceCachingException e) {
                    logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                        "RCS Exception: " + e.getLocalizedMessage());
                    logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                        "Resource Caching Service Error : Fail to register listener for criteria : "
                            + peerPortCriteria);
                  }
                }
              }
              // port types 10 and 18 are left alone
              else if (portType_.shortValue() != TPC_N_PORT_DEF && portType_.shortValue() != TPC_G_PORT_DEF) {
                if (logger.isLoggable(Level.WARNING)) {
                  logger.logp(Level.WARNING, CLASSNAME, "inventorySwitch", "unknown port type:"
                      + portType_);
                }
              }

            }// end for/loop through connected ports
          }

          // flush to DB once the collection has grown large
          if (counter > RC_FLUSH_THRESHOLD) {
            logger.logp(Level.FINEST, CLASSNAME, "inventorySwitch", "counter:[" + counter
                + "] > RC_FLUSH_THRESHOLD" + RC_FLUSH_THRESHOLD + ", start to flush to db!");
            persistResourceCollection(attributes, brokenSwitchesResourceCollections);
            // Only the local reference is replaced; the caller still holds the collection that was
            // just persisted. Re-adding the Fabric keeps later "hosts" relationships from fabricRI
            // pointing at a resource present in the new collection.
            brokenSwitchesResourceCollections = new ResourceCollection();
            brokenSwitchesResourceCollections.addResourceInstance("Fabric", fabricRI);
            counter = 0;
          }
        } catch (ResourceCollectionException e) {
          logger
              .logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
          logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception adding property attributes to "
              + resourceName);
        } catch (DiscoveryIntegratorException e) {
          logger.logp(Level.WARNING, CLASSNAME, METHOD, "DI Exception: " + e.getLocalizedMessage());
          logger.logp(Level.WARNING, CLASSNAME, METHOD,
              "Caught throwable when updateResourceCollection " + e.toString());
        } catch (ResourceCachingException e) {
          logger.logp(Level.WARNING, CLASSNAME, METHOD, "RC Exception: " + e.getLocalizedMessage());
          logger.logp(Level.WARNING, CLASSNAME, METHOD,
              "Caught throwable when updateResourceCollection " + e.toString());
        }
      }
    }

    // flush any remaining data to DB
    if (counter > 0) {
      logger.logp(Level.FINEST, CLASSNAME, METHOD, "counter:[" + counter
          + "] flush remaining data to db!");

      try {
        persistResourceCollection(attributes, brokenSwitchesResourceCollections);
      } catch (DiscoveryIntegratorException e) {
        logger.logp(Level.WARNING, CLASSNAME, METHOD, "DI Exception: " + e.getLocalizedMessage());
        logger.logp(Level.WARNING, CLASSNAME, METHOD,
            "Caught throwable when updateResourceCollection " + e.toString());
      } catch (ResourceCachingException e) {
        logger.logp(Level.WARNING, CLASSNAME, METHOD, "RC Exception: " + e.getLocalizedMessage());
        logger.logp(Level.WARNING, CLASSNAME, METHOD,
            "Caught throwable when updateResourceCollection " + e.toString());
      }

      // The collection is replaced and the counter reset even if persisting failed, so its
      // contents are not tried again here.
      brokenSwitchesResourceCollections = new ResourceCollection();
      brokenSwitchesResourceCollections.addResourceInstance("Fabric", fabricRI);
      counter = 0;
    }

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASSNAME, METHOD);
    }
  }
    
	/**
	 * Probes one subsystem, inventories it, then reports status and refreshes the endpoint
	 * capacity. It returns early with no status update if no disk proxy is obtained.
	 */
	private void probeAndInventorySubsystem(ResourceInstance targetRI, ExtendedDiscoveryModuleAttributes attributes, String accessInfo, String username, String password) throws TPCRemoteException {
    	final String METHOD = "probeAndInventorySubsystem";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "probeAndInventorySubsystem");
    	}
    	
    	IManageableElementService manageableElementService = Activator.getDefault().getElementService();
    	
    	String[] sourceTokens = (String[])targetRI.getProperty("SourceTokens").getValueObject();
    	String subsystemID = targetRI.getProperty("Name").getDisplayValue();
    	// A "TPCID=<id>" source token overrides the resource name as the subsystem ID
    	for (int i = 0; i < sourceTokens.length; i++){
    		// When several tokens contain "TPCID", the last one with an '=' wins, and only the
    		// text after its first '=' is used. A token without '=' leaves the resource name in
    		// place.
    		if (sourceTokens[i].contains("TPCID")){
    			int position = sourceTokens[i].indexOf('=');
    			if (position != -1 ){
    				subsystemID = sourceTokens[i].substring((position + 1));
    			}
    		}
    	}
    	
    	IDiskManagerService diskProxy = TpcInit.getDiskProxy(username, password, accessInfo);
    	if (diskProxy == null) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Can't get TPC Proxy, return.");
    		if (logger.isLoggable(Level.FINER)) {
    			logger.exiting(CLASSNAME, METHOD);
    		}
			return;
		}

     if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "About to invoke Probe on Subsystem ID : " + subsystemID);
    	}
    	
     if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IDiskManagerService.probeStorageSubsystems");
		}
    	// The probe runs asynchronously. Inventory below is built only after waitForTPCTask
    	// returns for it.
    	TPCAsyncResult tpcResult = diskProxy.probeStorageSubsystems((new String[] { subsystemID }), 6);
    	if (logger.isLoggable(Level.FINEST)) {
    		logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IDiskManagerService.probeStorageSubsystems");
    	}
    	
    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Waiting on Probe...");
    	}
    	waitForTPCTask(tpcResult, diskProxy);
    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Probe complete.");
    	}
    	
    	TpcSubsystem tpcSubsystem = new TpcSubsystem(diskProxy,(new String[] { subsystemID }));
    	
    	// A single subsystem is inventoried with no farm as its parent.
    	boolean isSuccess = inventorySubsystem(targetRI, tpcSubsystem, subsystemID,null, diskProxy, attributes);

    	if(isSuccess )
    	{
    		// This path reports 100 with code 5 on success and 6 on failure, the same codes used
    		// by inventoryAllSubsystems.
    		updateDiscoveryStatus(100, 5);
    	}else
    	{
    		updateDiscoveryStatus(100, 6);
    	}

      // Try to update the capacity values in the StorageManageableEndpoint
    	IManageableElement mep = null;
    	// Only the first element for the GUID is considered. Without one, or if it is not a
    	// StorageManageableEndpoint, capacity is not refreshed.
    	List<IManageableElement> meps = manageableElementService.getByGUID(targetRI.getResourceId());

    	if ((meps != null) && (meps.size() > 0)) {
    		mep = meps.get(0);
    		if (mep instanceof StorageManageableEndpoint) {
    			// A capacity refresh failure is logged and does not change the discovery status
    			// already reported.
    			try{
    				((StorageManageableEndpoint) mep).updateCapacityProperties();
    			}catch(ResourceCollectionException e){
    				logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
    				logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to refresh storage endpoint: " + targetRI.getResourceName());
    			}
    		}
    	}
    	
    	// An error while closing is logged and not rethrown.
    	try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Problem closing connection.");
		}

    	
    	if (logger.isLoggable(Level.INFO)) {
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");
    	}

    	
    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASSNAME, METHOD, discoveryID);
    	}
    }//probeAndInventorySubsystem
    
    private void IntegrateStorageData(ResourceCollection collection, ExtendedDiscoveryModuleAttributes attributes) throws DiscoveryIntegratorException{
    	IDiscoveryIntegratorService idis = Activator.getDefault().getDiscoveryIntegratorService();
    	
    	// A null collection is silently skipped.
    	if (collection != null){
    		idis.integrateData(attributes, collection);
    	}
    }

    /**
     * Inventories every subsystem in the farm or group. It first cleans up stale federated
     * storage, then matches or creates a resource for each subsystem.
     */
    private void inventoryAllSubsystems(ResourceInstance discoveredFarm, ExtendedDiscoveryModuleAttributes attributes, String accessInfo, String username, String password)  throws TPCRemoteException{
    	final String METHOD = "inventoryAllSubsystems";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "inventoryAllSubsystems");
    	}
    	ResourceCollection collection = new ResourceCollection();
    	ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
    	IManageableElementService manageableElementService = Activator.getDefault().getElementService();
    	
    	IDiskManagerService diskProxy = TpcInit.getDiskProxy(username, password, accessInfo);
    	if (diskProxy == null) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Can't get the TPC Proxy, return.");
    		if (logger.isLoggable(Level.FINER)) {
        		logger.exiting(CLASSNAME, METHOD);
        	}
			return;
		}
    	
    	TpcSubsystem subsystems = new TpcSubsystem(diskProxy, null);

    	if (logger.isLoggable(Level.FINE)) {
    		logger.logp(Level.FINE, CLASSNAME, METHOD, "Number of subsystems: " + subsystems.getSubsystemIds().size());
    	}
    	// With no group name, every subsystem ID from the server is inventoried. With a group but
    	// no storage defined in it, the population is empty: step 1 still runs against it, and the
    	// loop below does nothing.
    	if(getGroupName() == null || getGroupName().length() == 0)
    	{
        	// Farm
    		StoragePopulation = subsystems.getSubsystemIds();
        	if (logger.isLoggable(Level.FINE)) {
        		logger.logp(Level.FINE, CLASSNAME, METHOD, "Farm inventory, no SRG definition");
        	}
    	}else
    	{
    		// SRG
    		if(StorageInGroup != null && !StorageInGroup.isEmpty())
    		{
    			StoragePopulation = getSubsystemsInSRG();
	        	if (logger.isLoggable(Level.FINE)) {
	        		logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, and valid storage subsystems definition in SRG");
	        	}
    		}else
    		{
    			StoragePopulation = new HashSet<String>();
	        	if (logger.isLoggable(Level.FINE)) {
	        		logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, invalid storage subsystems or no storage subsystem definition in SRG");
	        	}
    		}
    	}

    	List<ResourceInstance> storsysList = ResourceDBUtils.getRelatedRIs(resourceCachingService, discoveredFarm, "federates", "StorageSubsystem");

    	//step1, clean invalid/excess storages		
    	cleanupResourcesRSAPAwareness(StoragePopulation,storsysList, "Name", new String[] {"hosts", "contains", "performs" }, collection, discoveredFarm);
    	try {
    		// The cleanup is written before step 2 so that the lookups below see it. A write
    		// failure is only logged, and inventory continues.
    		resourceCachingService.updateResourceCollection(collection);
    	} catch (ResourceCachingException e1) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Failed to update rsaps : " + collection, e1);
    	}
    	//step2, find each storage in tpc
    	storsysList = ResourceDBUtils.getAllResourcesOfType(resourceCachingService, "StorageSubsystem");
    	// Progress for the per-subsystem loop is capped at 50 and uses integer division. With 3
    	// subsystems each step adds 16, ending at 48. With more than 50 subsystems each step adds
    	// 0, so progress stays at 0. With an empty population the value 1 is never used because
    	// the loop does not run.
    	int percentIncrease = 1;

    	if (StoragePopulation.size() > 0) {
    		percentIncrease = 50 / StoragePopulation.size();
    	}

    	if(StoragePopulation.size() > 100){
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "there are too many subsystems[" + StoragePopulation.size() + "],"
    				+ "it maybe slow and timeout...");
    	}
    	boolean isAllSuccess = true;
    	for(String subsystem : StoragePopulation) {
    		String resourceName = subsystem;

    		ResourceInstance cs = null;
    		if (logger.isLoggable(Level.FINE)) {
    			logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking for Director resource for " + resourceName);
    		}
    		// Lookup order is Name, then SystemId from the machine name, then each IP against
    		// PrimaryHostname. The first hit stops the search. IPs that IpAddrUtil cannot
    		// normalize are skipped.
    		cs = ResourceDBUtils.getResourceByProperty(resourceName, storsysList, "Name");
    		if (cs == null) {
    			String tpcName = subsystems.getMachineName(resourceName);
    			if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking for a System ID that matches: " + tpcName);
    			}
    			cs = ResourceDBUtils.getResourceByProperty(tpcName, storsysList, "SystemId");    				
    		}
    		if (cs == null){
    			String[] ips = subsystems.getIPAddresses(resourceName);
    			if ((ips != null) && (ips.length > 0)) {
    				for (String ssip : ips) {
    					String formattedSSIP = IpAddrUtil.getManageableIPAddress(ssip);
    					if (formattedSSIP != null) {
    						cs = ResourceDBUtils.getResourceByProperty(formattedSSIP, storsysList, "PrimaryHostname");
    						if (cs != null) {
    							if (logger.isLoggable(Level.FINEST)) {
    								logger.logp(Level.FINEST, CLASSNAME, METHOD, "Find the existed IP storage subsystem, so moving fwd.");
    							}
    							break;
    						}
    					}    					
    				}
    			}
    		}
    		if (cs == null){
    			if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD, "Creating new resource for " + resourceName);
    			}
    			// Only when every lookup fails is a new StorageSubsystem resource built, named by
    			// the subsystem ID.
    			cs = new ResourceInstance(resourceName, null, "StorageSubsystem");
    		}
    		boolean isSuccess = inventorySubsystem(cs, subsystems, subsystem, discoveredFarm, diskProxy, attributes);
    		// One failed subsystem marks the whole run as failed, but the remaining subsystems are
    		// still inventoried.
    		isAllSuccess = isAllSuccess && isSuccess;

    		updateDiscoveryStatus(percentIncrease, 2);
    	}
    	
    	// The final status carries the accumulated progress, not 100 as in the single-subsystem
    	// path.
    	if(isAllSuccess )
    	{
    		updateDiscoveryStatus(0, 5);
    	}else
    	{
    		updateDiscoveryStatus(0, 6);
    	}
    	
    	// The federated list is re-read after inventory so that subsystems created in step 2 also
    	// get their capacity refreshed.
    	storsysList = ResourceDBUtils.getRelatedRIs(resourceCachingService, discoveredFarm, "federates", "StorageSubsystem");
    	
          if (storsysList != null && storsysList.size() > 0) {
             for (ResourceInstance storage : storsysList) {
                IManageableElement mep = null;
                List<IManageableElement> meps = manageableElementService.getByGUID(storage.getResourceId());
                if ((meps != null) && (meps.size() > 0)) {
                   mep = meps.get(0);
                   if (mep instanceof StorageManageableEndpoint) {
                      try{
                         ((StorageManageableEndpoint) mep).updateCapacityProperties();
                      }catch(ResourceCollectionException e){
                         logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
                         logger.logp(Level.WARNING, CLASSNAME, METHOD, "Unable to refresh storage endpoint: " + storage.getResourceName());
                      }
                   }
                }
             }
          }

    	try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Problem closing connection.");
		}


    	if (logger.isLoggable(Level.INFO)) {
    		logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");
    	}

    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASSNAME, METHOD);
    	}


    }//inventoryAllSubsystems
 
	/**
	 * Reconciles TPC fabric data with the resource cache. Every fabric, zone set, zone, zone
	 * member and relationship already in the cache starts out stale. Each one TPC still reports is
	 * updated or created and taken off the stale lists. Whatever remains is added with existence
	 * false. Everything goes into fabricCollection, which is persisted in one call at the end.
	 */
	private void inventoryFabric(ResourceInstance discoveredResource,
			ExtendedDiscoveryModuleAttributes attributes,
			IFabricManagerService fabricProxy, String accessInfo,
			String username, String password) throws TPCRemoteException,
			DiscoveryIntegratorException, ResourceCollectionException,
			ResourceCachingException {
		final String METHOD = "inventoryFabric(" +
                "ResourceInstance discoveredResource, " +
                "ExtendedDiscoveryModuleAttributes attributes, " + 
                "String accessInfo, " + 
                "String username, " +
                "String password)";
        if ( logger.isLoggable( Level.FINER )) {
            logger.entering( CLASSNAME, METHOD );
        }

        // property values for Fabric
        HashSet<String> PortIDs = null;
		HashSet<String> ZoneIDs = null;
		HashSet<String> ZoneSetIDs = null;

		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASSNAME, METHOD,
					"Started running inventoryFabric()");

		// Get handle to the ResourceCaching Service
        ResourceCachingService SAN_ResourceCaching = null;
        
		SAN_ResourceCaching = Activator.getDefault().getResourceCachingService();
		
		TpcFabric info = null;
		String selectedFabricID = null;
		String selectedSwitchID = null;
		String selectedSwitchWWN = null;
		///////////////////////////////////////////////////////
		// var.isSingleSwitchInventory makes the diff between
		//  - Farm inventory : discoveredResource is the TPC RSAP
		//  - Single switch inventory : discoveredResource is a switch
		////////////////////////////////////////////////////////
		if (isSingleSwitchInventory)
	        {
			selectedSwitchWWN = discoveredResource.getProperty("WWN")
					.getValue();

			selectedSwitchID = discoveredResource.getProperty("SystemId")
					.getValue();

	    	// Get the selected fabric ID
		    	ResourceInstance fabricRIs[] = SAN_ResourceCaching.getRelatedResources(
	    					discoveredResource.getResourceReference(), "contains", "Fabric");
		    	// When the switch is in no cached fabric, selectedFabricID stays null.
		    	// fabricsToProbe then stays null, which is the same argument the farm branch
		    	// passes to probe all fabrics.
		    	if (((fabricRIs != null) && (fabricRIs.length !=0))) {
		    		selectedFabricID = fabricRIs[0].getProperty("SystemId").getValue();
		    		// Sysmtem Id = 'fabric:' + fabric id
		    		String fabricIDPrefix="fabric:";
		    		// Keeps the text after the prefix, e.g. "fabric:1000A" becomes "1000A".
		    		selectedFabricID = selectedFabricID.substring(
		    				selectedFabricID.indexOf(fabricIDPrefix)+ fabricIDPrefix.length());
		    	}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Fabric ID : " + selectedFabricID);
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch ID : " + selectedSwitchID);
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch FC WWN : " + selectedSwitchWWN);
			}
			// if the switch WWN differs from the system ID, use the WWN as selectedSwitchID
			if (selectedSwitchWWN != null) {
			    // TPC keys switches by the WWN, so the WWN replaces the system ID whenever the two
			    // differ, ignoring case.
			    if (!selectedSwitchWWN.equalsIgnoreCase(selectedSwitchID)) {
				    selectedSwitchID = selectedSwitchWWN;
			    }
			}

			String fabricsToProbe[] = null;
			if (selectedFabricID != null) {
				fabricsToProbe = new String[] { selectedFabricID };
			}

			// Try probing the resource to see if it will connect to TPC
			if (logger.isLoggable(Level.FINEST))
				logger.logp(
						Level.FINEST,
						CLASSNAME,
						METHOD,
						"Calling TPC "
								+ "IFabricManagerService.probeFabrics");
			TPCAsyncResult tpcResult = fabricProxy.probeFabrics(fabricsToProbe);
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Returned from TPC "
								+ "IFabricManagerService.probeFabrics");
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Waiting for Probe Fabrics to complete...");
			// Blocks until the probe task finishes, so that retrieveTPCConfiguration below reads
			// the refreshed data.
			waitForTPCTask(tpcResult, fabricProxy);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"ProbeFabrics complete.");
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch system ID : " + selectedSwitchID);
			}
			
			info = new TpcFabric(selectedFabricID, selectedSwitchID);
		}
		else
	        {
			// Get ALL fabrics information from TPC then query cache
			if (logger.isLoggable(Level.FINEST))
				logger.logp(
						Level.FINEST,
						CLASSNAME,
						METHOD,
						"Calling TPC "
								+ "IFabricManagerService.probeFabrics");
			TPCAsyncResult tpcResult = fabricProxy.probeFabrics(null);
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Returned from TPC "
								+ "IFabricManagerService.probeFabrics");
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Waiting for Probe Fabrics to complete...");
			waitForTPCTask(tpcResult, fabricProxy);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"ProbeFabrics complete.");
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"Selected Switch system ID : " + selectedSwitchID);
			}
			
	    		info = new TpcFabric();
		}
		
		// Must run after the probe wait in both branches; every lookup on info below reads the
		// maps it fills.
		info.retrieveTPCConfiguration(username, password, accessInfo, fabricProxy);
		// Update Inventory Progress
		updateDiscoveryStatus(10, 5);

		// create the managed system for caching
		if (logger.isLoggable(Level.INFO))
        	logger.logp(Level.INFO, CLASSNAME, METHOD,  "Adding resource to the caching service...");

		// A fresh collection for each run, so nothing from a previous inventory is persisted
		// again.
		fabricCollection = new ResourceCollection();
		try {
			// Get the ResourceCachingService
			ResourceCachingService resourceCachingService =
					Activator.getDefault().getResourceCachingService();

			if ( resourceCachingService == null ) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"Resource Caching Service is not available.");
				if(logger.isLoggable( Level.FINER ))
					logger.exiting(CLASSNAME, METHOD);
				// Returns before anything is persisted, so the cache is left as it was.
				return;
			}
			
			// for SRG inventory, create fabric population only base on SRG definition.
			if ((getGroupName() == null) || (getGroupName().length() ==0)) {
				// No group name means farm inventory, so every fabric TPC returned is processed.
				FabricPopulation = info.getFabricIds();
				if (logger.isLoggable(Level.FINE)) {
		        		logger.logp(Level.FINE, CLASSNAME, METHOD, "Farm inventory, no SRG definition.");
				}
			} else {
				// SRG case
				if (FabricInGroup != null && !FabricInGroup.isEmpty()) {
					// valide SRG definition
					FabricPopulation = getFabricsInSRG();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, and valid fabric definitions in SRG .");
					}
				} else {
					// non valid SRG definition
					FabricPopulation = new HashSet<String>();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASSNAME, METHOD, "SRG inventory, invalid fabric or no fabric definitions in SRG .");
					}
				}
			}
			// generate all switch need to be populated
			int switchValidIP = 0;
 			HashSet <String> allSwitchIDs = new  HashSet <String>() ;
 			
			// allSwitchIDs keeps every switch, with or without an IP, for the cleanup below.
			// switchValidIP counts only switches with an IP, matching the switches createSwitch is
			// called for. A switch listed under two fabrics counts twice here but appears once in
			// the set.
			for (String FabricID_ :FabricPopulation ) {
				HashSet<String> switchIDs_ = info.switchMappings
						.get(FabricID_);
				if (switchIDs_ != null && !switchIDs_.isEmpty()) {
					String[] SwitchIDs_ = switchIDs_.toArray(new String[switchIDs_.size()]);
					for (int i = 0; i < SwitchIDs_.length; i++) {
						allSwitchIDs.add(SwitchIDs_[i]);
						String tmpSwitchIPAdd_ = info
								.getSwitchIPAd(SwitchIDs_[i]);
						if (tmpSwitchIPAdd_ != null
								&& tmpSwitchIPAdd_.length() != 0)
							switchValidIP ++;
					}
				}
			}
			// number of switch will be populated
			switchInFarm = switchValidIP;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASSNAME, METHOD,
						"The total switch to be populated:" + switchInFarm);
			
			
			//
			// check all existing switches
			//
			if (!isSingleSwitchInventory) {
				List<ResourceInstance> switchList = ResourceDBUtils.getRelatedRIs(resourceCachingService,
						discoveredResource, "federates", "Switch");
				// Farm mode only: cached switches federated by the RSAP whose WWN is not in
				// allSwitchIDs are cleaned up.
				cleanupResourcesRSAPAwareness(allSwitchIDs, switchList, "WWN", null, fabricCollection, discoveredResource);
			}

			//
			// check all existing fabric, zone and zone member resources
			//
			List<ResourceInstance> fabricList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "Fabric");

			List<ResourceInstance> zoneCheckList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "Zone");

			List<ResourceInstance> zoneMemberCheckList = ResourceDBUtils.getAllResourcesOfType(
					resourceCachingService, "ZoneMember");

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"Retrieving accessedVia Fabrics for: " + discoveredResource.getResourceName());
			List<ResourceInstance> fabricsAccessedViaTPCRSAP = ResourceDBUtils.getRelatedRIs(
					resourceCachingService, tpcrsap, "accessedVia", "Fabric");
			List<ResourceInstance> fabricsRemovedFromFarm = new ArrayList<ResourceInstance>();
			if (fabricsAccessedViaTPCRSAP == null) {
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASSNAME, METHOD,
							"No fabrics found in Director caching service for farm");
			} else {
				// at beginning of the process, all existing resources are stale resources
				if (!isSingleSwitchInventory) {
					// Every fabric reached through this RSAP starts as stale. Fabrics found in TPC
					// are taken off, and the rest go to cleanupFabric after the loop.
					// Single-switch runs never remove fabrics.
					fabricsRemovedFromFarm.addAll(fabricsAccessedViaTPCRSAP);
				}
			}
			int chunkPerSwitch = 1; //1 percent

			if (switchInFarm > 0) {
				// Integer division. For example, with inventoryProgress 10 and 7 switches, each
				// switch gets 90 / 7 = 12. It becomes 0 once switchInFarm exceeds 100 -
				// inventoryProgress.
				chunkPerSwitch = (100 - inventoryProgress) / switchInFarm;
			}
			// warn when there are more than 100 switches
			if (switchInFarm > 100) {
				logger.logp(Level.INFO, CLASSNAME, METHOD,
						"there are too many switchs[" + switchInFarm + "]," +
						"it maybe slow and timeout...");
			}
			for (String FabricID : FabricPopulation) {				
				Integer tmpFabricZoning = info.getFabricZoning(FabricID);
				
				// Add/update managed system (Fabric) to the caching service
				String resourceName = new String("fabric:" + FabricID);
				ResourceInstance cs = null;
				
 				try {
					// Matches on Name "fabric:<id>" across every Fabric in the cache, not only
					// those of this RSAP.
					cs = ResourceDBUtils.getResourceByProperty(
												resourceName, fabricList, "Name");

				} catch (Exception e) {
					// A failed lookup is not fatal; cs stays null and a new Fabric instance is
					// built.
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"The DCM search for the fabric RI threw an exception." +
								"  We will continue and create a new fabric RI. " +
								"Exception = " + e.getLocalizedMessage());
				}

				// An existing fabric that TPC still reports must not be cleaned up later, so it
				// leaves fabricsRemovedFromFarm here.
				if (cs == null) {
					cs = new ResourceInstance(resourceName, null, "Fabric");
				} else if ((fabricsRemovedFromFarm != null) &&  !isSingleSwitchInventory) {
					// Updating existing Fabric, remove this fabric from list of Fabrics that
					// were accessed via this TPC RSAP.
					// At the end of fabric processing, we are left with a list of redundant fabrics.
					fabricsRemovedFromFarm.remove(cs);
				}
 				
				try {
								
					cs.setExistence(true);

					cs.setProperty(new Property("SystemId", new String("fabric:" + FabricID),
							1));
					cs.setProperty(new Property("Name", new String("fabric:" + FabricID),
							1));

					cs.setProperty(new Property("Zoning", tmpFabricZoning,
							7));
					fabricCollection.addResourceInstance("Fabric", cs);
					Integer fabricTid = info.getFabric_VIEW_ID(FabricID);
					setSourceTokenProperty(fabricTid, cs);
					if (tpcrsap != null) {
						// The accessedVia link is added only when the cache lacks it, so repeated
						// runs do not add it twice.
						if (ResourceDBUtils.dcmRelationshipExists(resourceCachingService, cs, tpcrsap, "accessedVia") == false) {
							RelationshipInstance RSAPrel = new RelationshipInstance(null,"accessedVia");
							RSAPrel.setExistence(true);
							RSAPrel.setSourceReference(cs);
							RSAPrel.setTargetReference(tpcrsap);
							fabricCollection.addRelationshipInstance(RSAPrel.getRelationshipType(),RSAPrel);
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship accessedVia to TPC RSAP for Fabric:"
										+ "fabric:" + FabricID);
							}
						}
						else {
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASSNAME, METHOD, "Adding relationship accessedVia to TPC RSAP for Fabric is not done :"
										+ "fabric:" + FabricID);
							}
						}
					}
				} catch (ResourceCollectionException e) {
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"RCS Exception: " + e.getLocalizedMessage());
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"Exception adding property attributes to "
									+ resourceName);
				}
				
				// The three maps go from the stale resource to the other end of the relationship
				// to remove. They stay null when the cache lookup returns null, and then the
				// matching removal step is skipped.
				HashMap<ResourceInstance, ResourceInstance> fabricContainsZoneSetsToRemove =
						null;
				HashMap<ResourceInstance, ResourceInstance> fabricContainsZonesToRemove =
						null;
				HashMap<ResourceInstance, ResourceInstance> zonesInMemberOfZoneSetToRemove =
						null;
				// ZoneMember mapped to the zones whose memberOf link is still unconfirmed. A
				// member may belong to several zones, so the value is a set.
				HashMap<ResourceInstance, HashSet<ResourceInstance>> zoneMembersInMemberOfZoneToRemove =
						new HashMap<ResourceInstance, HashSet<ResourceInstance>>();
				HashSet<ResourceInstance> zonesToRemoveFromRCS = new HashSet<ResourceInstance>();
				HashSet<ResourceInstance> zoneMembersNotInZones = new HashSet<ResourceInstance>();

				//
				// check all existing Fabric->Contains->Zone relationships
				//
				List<ResourceInstance> zoneResourcesInFabric
						= ResourceDBUtils.getRelatedRIs(resourceCachingService, cs, "contains", "Zone");

				// All zones the fabric contains start as stale, both as resources and as Fabric
				// contains Zone links.
				if (zoneResourcesInFabric != null) {
					fabricContainsZonesToRemove =
							new HashMap<ResourceInstance, ResourceInstance>();

					for (ResourceInstance zone : zoneResourcesInFabric) {
						fabricContainsZonesToRemove.put(zone, cs);
						zonesToRemoveFromRCS.add(zone);

						//
						// check all existing Zone memberOf ZoneMember relationships
						//
						List<ResourceInstance> zoneMembersInZone
								= ResourceDBUtils.getRelatedRIs(resourceCachingService, zone, "memberOf", "ZoneMember");

						if (zoneMembersInZone != null) {
							for (ResourceInstance zoneMember : zoneMembersInZone) {
								zoneMembersNotInZones.add(zoneMember);
								HashSet<ResourceInstance> zonesForZoneMemberSet =
										zoneMembersInMemberOfZoneToRemove.get(zoneMember);

								// A new set is not yet in the map, so the put below is what stores
								// it; for an existing set the put only replaces it with itself.
								if (zonesForZoneMemberSet == null) {
									zonesForZoneMemberSet = new HashSet<ResourceInstance>();
								}
								zonesForZoneMemberSet.add(zone);
								zoneMembersInMemberOfZoneToRemove.put(zoneMember,
										zonesForZoneMemberSet);
							}
						}
					}
				}

				if (logger.isLoggable(Level.FINEST)) {
					logListContents("Initial list of zones to remove from RCS: ", zonesToRemoveFromRCS);
				}

				//
				// check all existing Fabric->Contains->ZoneSet relationships
				//
				List<ResourceInstance> zonesetList
						= ResourceDBUtils.getRelatedRIs(resourceCachingService, cs, "contains", "ZoneSet");

				if (zonesetList != null) {

					// default all ZoneSets in the Fabric to removal from the RCS
					fabricContainsZoneSetsToRemove =
							new HashMap<ResourceInstance, ResourceInstance>();
					// Zones reached through a zone set only add their members here; the zones
					// themselves are not marked stale as resources.
					for (ResourceInstance zoneSet : zonesetList) {
						fabricContainsZoneSetsToRemove.put(zoneSet, cs);

						//
						// check all existing ZoneSet->Contains->Zone relationships
						//
						List<ResourceInstance> zoneResourcesInZoneSet
								= ResourceDBUtils.getRelatedRIs(resourceCachingService, zoneSet, "contains", "Zone");

						if (zoneResourcesInZoneSet != null) {

							for (ResourceInstance zone : zoneResourcesInZoneSet) {

								//
								// check all existing Zone memberOf ZoneMember relationships
								//
								List<ResourceInstance> zoneMembersInZone
										= ResourceDBUtils.getRelatedRIs(resourceCachingService, zone, "memberOf", "ZoneMember");

								if (zoneMembersInZone != null) {
									for (ResourceInstance zoneMember : zoneMembersInZone) {
										zoneMembersNotInZones.add(zoneMember);
										HashSet<ResourceInstance> zonesForZoneMemberSet =
												zoneMembersInMemberOfZoneToRemove.get(zoneMember);

										if (zonesForZoneMemberSet == null) {
											zonesForZoneMemberSet = new HashSet<ResourceInstance>();
										}
										zonesForZoneMemberSet.add(zone);
										zoneMembersInMemberOfZoneToRemove.put(zoneMember,
												zonesForZoneMemberSet);
									}
								}
							}
						}
					}
					if (logger.isLoggable(Level.FINEST)) {
						logListContents("Initial fabricContainsZoneSetsToRemove key entries: ",
								fabricContainsZoneSetsToRemove.keySet());

					}
				}

				// Get individual zone sets (not namesapced by fabric ID) for the current fabric
				ZoneSetIDs = info.fabricMappings.get(FabricID);
				// Zone set IDs from fabricMappings are local to the fabric. Lookups in info need
				// them prefixed, e.g. fabric "F1" and zone set "ZS2" give "F1:ZS2".
				if (ZoneSetIDs != null && !ZoneSetIDs.isEmpty()) {
					String[] ZSids = ZoneSetIDs.toArray(new String[ZoneSetIDs
							.size()]);

					for (int i = 0; i < ZSids.length; i++) {

						boolean relationshipExists_zoneset = false ;

						// Add/update zone set resource instance to the caching service as child of the managed system
						// just added or updated for the current fabric
						String tmpZoneSetID = new String(FabricID + ":"
								+ ZSids[i]);
						String tmpZoneSetName = info.getZoneSetName(tmpZoneSetID);
						Integer tmpZoneSetActive = info
								.getZoneSetAvtive(tmpZoneSetID);
						Integer tmpZoneSetVIEW_ID = info.getZoneSet_VIEW_ID(tmpZoneSetID);
						boolean zoneSetActive = true; // Default value
						// Unboxes the Integer, so info must hold an active flag for every zone set
						// ID. Only 0 means inactive.
						if (tmpZoneSetActive == 0) {
							zoneSetActive = false;
						}
						resourceName = tmpZoneSetID;
						ResourceInstance zs_cs = null;
						try {
							// Searches only zone sets this fabric already contains, so a zone set
							// under another fabric is not reused.
							zs_cs = ResourceDBUtils.getResourceByProperty(
									resourceName, zonesetList, "Name");
						} catch (Exception e) {
							logger.logp(Level.WARNING, CLASSNAME, METHOD,
									"The DCM search for the zoneset RI threw an exception." +
											"  We will continue and create a new zoneset RI. " +
											"Exception = " + e.getLocalizedMessage());
							logStackTrace(e);
						}

						if(zs_cs == null) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Did not find existing resource for " + resourceName);
							}
							zs_cs = new ResourceInstance(resourceName, new String(
									tmpZoneSetName), "ZoneSet");
						} else {

							// For an existing zone set, checks whether the Fabric contains ZoneSet
							// link is cached, so it is not added twice.
							ResourceReference[] fabricZoneSets = resourceCachingService.getRelatedReferences(
									cs.getResourceReference(), "contains", "ZoneSet");
							for (ResourceReference zoneSet : fabricZoneSets) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CLASSNAME, METHOD,
											"Checking ResourceReference " + zoneSet + " against ResourceReference " +
													zs_cs.getResourceReference());
								}
								if (zoneSet.equals(zs_cs.getResourceReference())) {
									relationshipExists_zoneset = true ;
								}
							}
						}

						// Remove from MAP, the zonesets that still exist in the Fabric
						if (fabricContainsZoneSetsToRemove != null) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Checking for ZoneSet " + zs_cs.toString() + " in zones to remove.");
							}

							Iterator<ResourceInstance> zoneSetIterator =
									fabricContainsZoneSetsToRemove.keySet().iterator();
							// Matches by resource name, not by equals, because zs_cs may be a new
							// instance for a zone set already in the map. Removing through the
							// iterator avoids ConcurrentModificationException.
							while (zoneSetIterator.hasNext())
							{
								ResourceInstance zoneSet = zoneSetIterator.next();
								if (zoneSet.getResourceName().equals(zs_cs.getResourceName()))
								{
									zoneSetIterator.remove();
								}
							}
							if (logger.isLoggable(Level.FINEST)) {
								String description = "Listing of zonesets to remove from RCS after " +
										"removing zoneset " + zs_cs.getResourceName()
										+ " ID: " + zs_cs.getResourceId() + ": ";
								logListContents(description, fabricContainsZoneSetsToRemove.keySet());
							}
						}

						try {
							if (tmpZoneSetID != null) {
								zs_cs.setProperty(new Property("Name", new String(
										tmpZoneSetID),
										1));
							}
							if (tmpZoneSetName != null) {
							zs_cs.setProperty(new Property("DisplayName", new String(
									tmpZoneSetName),
									1));
							}
							zs_cs.setProperty(new Property("Active",
									Boolean.valueOf(zoneSetActive),
									15));
							setSourceTokenProperty(tmpZoneSetVIEW_ID, zs_cs);
							fabricCollection.addResourceInstance("ZoneSet", zs_cs);

							// A new zone set never matches a cached reference, so it always gets
							// the contains link.
							if (!relationshipExists_zoneset) {
								addRelationship(fabricCollection, cs, "contains",
										zs_cs);
							}
						} catch (ResourceCollectionException e) {
							logger.logp(Level.WARNING, CLASSNAME, METHOD,
									"Exception adding property attributes to "
											+ resourceName);
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(
									Level.FINE,
									CLASSNAME,
									METHOD,
									"\n\n ZoneSet population created with "
											+ tmpZoneSetName + " "
											+ tmpZoneSetActive + "\n\n\n");
						}

						// zoneSetMappings is keyed by the prefixed zone set ID built above.
						ZoneIDs = info.zoneSetMappings.get(tmpZoneSetID);
						if (ZoneIDs != null && !ZoneIDs.isEmpty()) {

							String[] Zids = ZoneIDs.toArray(new String[ZoneIDs
									.size()]);
							// The zone lookup below searches only zones already memberOf this zone
							// set. A zone found elsewhere in the cache gets a new instance with
							// the same name.
							List<ResourceInstance> zoneList = ResourceDBUtils.getRelatedRIs(resourceCachingService,
									zs_cs, "memberOf", "Zone");

							if (zoneList != null) {
								// Every zone currently memberOf this zone set defaults to having
								// that link removed; zones TPC still lists leave the map below.
								// The map gathers the zone sets of the whole fabric, and a zone
								// keeps the first zone set it was put under.
								if (zonesInMemberOfZoneSetToRemove == null) {
									zonesInMemberOfZoneSetToRemove =
											new HashMap<ResourceInstance, ResourceInstance>();
								}

								for (ResourceInstance zone : zoneList) {
									zonesInMemberOfZoneSetToRemove.putIfAbsent(zone, zs_cs);
								}
							}
							for (int j = 0; j < Zids.length; j++) {

								// Add/update zone resource instance to the caching service as child of the zone set
								// just added or updated
								String tmpZoneID = new String(FabricID + ":"
										+ Zids[j]);
								String tmpZoneName = info.getZoneName(tmpZoneID);
								Integer tmpZoneActive = info
										.getZoneActive(tmpZoneID);
								Integer tmpZoneType = info.getZoneType(tmpZoneID);
								Integer tmpZoneVIEW_ID = info.getZone_VIEW_ID(tmpZoneID);
								boolean zoneActive = true; // Default value
								// Same unboxing rule as for zone sets: a flag is required for
								// every zone ID, and only 0 means inactive.
								if (tmpZoneActive == 0) {
									zoneActive = false;
								}
								short zoneType = 1;

								resourceName = tmpZoneID;
								ResourceInstance z_cs = null;

								boolean relationshipExists_zone = false ;
								boolean relationshipExists_zoneInZoneSet = false ;

								try {
										z_cs = ResourceDBUtils.getResourceByProperty(
												resourceName, zoneList, "Name");
								} catch (Exception e) {
									logger.logp(Level.WARNING, CLASSNAME, METHOD,
											"The DCM search for the zone RI threw an exception." +
													"  We will continue and create a new zone RI. " +
													"Exception = " + e.getLocalizedMessage());
									logStackTrace(e);
								}

								if (z_cs == null) {
									z_cs = new ResourceInstance(resourceName, null, "Zone");
								} else {

									// Both the Fabric contains Zone and Zone memberOf ZoneSet
									// links are checked, so only missing links are added below.
									ResourceReference[] fabricZones = resourceCachingService.getRelatedReferences(
											cs.getResourceReference(), "contains", "Zone");
									for (ResourceReference zone : fabricZones) {
										if (zone.equals(z_cs.getResourceReference())) {
											relationshipExists_zone = true ;
										}
									}

									ResourceReference[] zoneSetsOfZone = resourceCachingService.getRelatedReferences(
											z_cs.getResourceReference(), "memberOf", "ZoneSet");
									for (ResourceReference zoneSet : zoneSetsOfZone) {
										if (zoneSet.equals(zs_cs.getResourceReference())) {
											relationshipExists_zoneInZoneSet = true ;
										}
									}
								}

								// Remove from list, the zones that still exist in the Fabric
								Iterator<ResourceInstance> zoneIterator = zonesToRemoveFromRCS.iterator();
								while (zoneIterator.hasNext())
								{
									ResourceInstance zone = zoneIterator.next();
									if (zone.getResourceName().equals(z_cs.getResourceName()))
									{
										zoneIterator.remove();
									}
								}
								if (fabricContainsZonesToRemove != null) {
									// Remove from MAP, the zones that still exist in the Fabric
									Iterator<ResourceInstance> zoneIterator1 = fabricContainsZonesToRemove
											.keySet().iterator();
									while (zoneIterator1.hasNext()) {
										ResourceInstance zone = zoneIterator1.next();
										if (zone.getResourceName().equals(z_cs.getResourceName())) {
											zoneIterator1.remove();
										}
									}
								}

								if (zonesInMemberOfZoneSetToRemove != null) {
									// Remove from MAP, the zones that still exist in the ZoneSet
									Iterator<ResourceInstance> zoneIterator1 =
											zonesInMemberOfZoneSetToRemove.keySet().iterator();
									while (zoneIterator1.hasNext())
									{
										ResourceInstance zone = zoneIterator1.next();
										if (zone.getResourceName().equals(z_cs.getResourceName())
												&& zs_cs.equals(zonesInMemberOfZoneSetToRemove.get(zone)))
										{
											zoneIterator1.remove();
										}
									}
								}

								if (logger.isLoggable(Level.FINEST)) {
									String description = "Listing of zones to remove from RCS after " +
											"removing zone " + z_cs.getResourceName()
											+ " ID: " + z_cs.getResourceId() + ": ";
									logListContents(description, zonesToRemoveFromRCS);
									if (zonesInMemberOfZoneSetToRemove != null) {
										description = "Listing of zones to remove Zone->memberOf->" +
												"ZoneSet relationship from RCS: ";
										logListContents(description, zonesInMemberOfZoneSetToRemove.keySet());
									}
									if (fabricContainsZonesToRemove != null) {
										description = "Listing of zones to remove " +
												"Fabric->contains->Zone relationship from RCS: ";
										logListContents(description, fabricContainsZonesToRemove.keySet());
									}
								}

								try {
									if (tmpZoneID != null) {
										z_cs.setProperty(new Property("Name",
												new String(
												tmpZoneID),
												1));
									}
									if (tmpZoneName != null) {
										z_cs.setProperty(new Property("DisplayName", new String(
												tmpZoneName),
												1));
									}
									z_cs.setProperty(new Property("Active",
											Boolean.valueOf(zoneActive),
											15));
									z_cs.setProperty(new Property("ZoneType",
											new Short(zoneType),
											6));
									setSourceTokenProperty(tmpZoneVIEW_ID, z_cs);
									fabricCollection.addResourceInstance("Zone", z_cs);

									if (!relationshipExists_zone) {
										addRelationship(fabricCollection, cs,
												"contains", z_cs);
									}
									if (!relationshipExists_zoneInZoneSet) {
										addRelationship(fabricCollection, z_cs,
												"memberOf", zs_cs);
									}
								} catch (ResourceCollectionException e) {
									logger.logp(Level.WARNING, CLASSNAME, METHOD,
											"Exception adding property attributes to "
													+ resourceName);
									logStackTrace(e);
								}
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CLASSNAME, METHOD,
											"\n\n Zone population created with "
													+ tmpZoneName + " "
													+ tmpZoneActive + " "
													+ tmpZoneType + "\n\n\n");
								}

								// Add/update port resource instance to the caching service as child of the zone
								// just added or updated
								PortIDs = info.zoneMappings.get(tmpZoneID);

								// Get previous list of FC Ports that were members of this zone.
								List<ResourceInstance> p_csList = ResourceDBUtils.getRelatedRIs(
										resourceCachingService, z_cs, "memberOf", "FCPort");

								List<ResourceInstance> zoneMemberList = ResourceDBUtils.getRelatedRIs(
										resourceCachingService, z_cs, "memberOf", "ZoneMember");

								// If any FCPort resources were member of this zone previously,
								// copy them to the portsNotInZone list as default behaviour is to
								// remove previous FC Ports from the zone, unless they are found within
								// this zone when the TPC zone resources are processed
								List<ResourceInstance> portsNotInZone = null;
								// A copy, so the removals below do not change p_csList. It stays
								// null when the cache returns no ports, and then no port links are
								// removed.
								if (p_csList != null) {
									portsNotInZone = new LinkedList<ResourceInstance>(p_csList);
								}
								if (PortIDs != null && !PortIDs.isEmpty()) {

									String[] Pids = PortIDs.toArray(new String[PortIDs
											.size()]);

									for (int k = 0; k < Pids.length; k++) {

										String tmpPortID = new String(Pids[k]);
										boolean isPortConnectedToFabric = info.isPortConnectedToFabric(
												Pids[k]);

										ResourceInstance p_cs = null;

										resourceName = tmpPortID;

										boolean relationshipExists_p_cs = false ;

										// Get existing p_cs from caching module if it exists                                              
										try {
											// Ports are matched by PermanentAddress, and only
											// among ports already memberOf this zone.
											p_cs = ResourceDBUtils.getResourceByProperty(
													resourceName, p_csList, "PermanentAddress");
											if (p_cs == null) {
												// No record of existing domaain instance
												if (logger.isLoggable(Level.FINE)) {
													logger.logp(
															Level.FINE,
															CLASSNAME,
															METHOD,
															"ResourceDBUtils.getResourceByProperty() to get the FCPort instance: "
																	+ "null");
												}
											}
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the fcport RI threw an exception." +
															"  We will continue and create a new fcport RI. " +
															"Exception = " + e.getMessage());
										}

										if (p_cs == null) {
											// only create a port resource for ports connected to the fabric
											if (isPortConnectedToFabric == true) {
												p_cs = new ResourceInstance(
														resourceName,
														null, "FCPort");
											}
										} else {

											ResourceReference[] fcPortZones = resourceCachingService.getRelatedReferences(
													p_cs.getResourceReference(), "memberOf", "Zone");
											for (ResourceReference zone : fcPortZones) {
												if (zone.equals(z_cs.getResourceReference())) {
													relationshipExists_p_cs = true ;
												}
											}
										}

										ResourceInstance zoneMemberResource = null;
										// Looks for the member among those already memberOf this
										// zone; a member found only elsewhere gets a new instance
										// here.
										zoneMemberResource = ResourceDBUtils.getResourceByProperty(
												resourceName, zoneMemberList, "Name");

										// if not found for this zone, create new resource
										if (zoneMemberResource == null) {
											zoneMemberResource = new ResourceInstance(resourceName, null,
													"ZoneMember");
										}

										// Remove from list, the zones members that still exist
										Iterator<ResourceInstance> zoneMemberIterator = zoneMembersNotInZones.iterator();
										while (zoneMemberIterator.hasNext()) {
											ResourceInstance zoneMember = zoneMemberIterator.next();
											if (zoneMember.getResourceName().equals(zoneMemberResource.getResourceName())) {
												zoneMemberIterator.remove();
											}
										}


										ResourceInstance myZoneMember = null;

										try {
											// This lookup searches every ZoneMember in the cache,
											// not only this zone's. When nothing is found,
											// myZoneMember is null and the HashMap lookup below
											// returns null, so the step is skipped.
											myZoneMember = ResourceDBUtils.getResourceByProperty(
													tmpPortID, zoneMemberCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zonemember RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Remove resource from others' list if others list is not empty
										HashSet<ResourceInstance> zonesForZoneMemberSet =
												zoneMembersInMemberOfZoneToRemove.get(myZoneMember);
										if (zonesForZoneMemberSet != null) {

											Iterator<ResourceInstance> zoneIterator1 =
													zonesForZoneMemberSet.iterator();
											while (zoneIterator1.hasNext())
											{
												ResourceInstance zone = zoneIterator1.next();
												// Keeps this member's memberOf link to the current
												// zone; only zones left in the set lose the link.
												if (zone.getResourceName().equals(z_cs.getResourceName()))
												{
													zoneIterator1.remove();
												}
											}
											zoneMembersInMemberOfZoneToRemove.put(myZoneMember,
													zonesForZoneMemberSet);
										}

										// Fill out properties of zoneMember resource
										zoneMemberResource.setExistence(true);
										zoneMemberResource.setProperty(new Property("Name",
												tmpPortID,
												1));

										zoneMemberResource.setProperty(new Property("ConnectivityType",
												Short.valueOf(ZONE_MEMBER_CONNECTIVITY_TYPE_WWN),
												6));
										zoneMemberResource.setProperty(new Property("ConnectivityID",
												tmpPortID,
												1));

										zoneMemberResource.setProperty(new Property("InstanceID",
												"ZoneMember:" + tmpPortID,
												1));


										if (logger.isLoggable(Level.FINE)) {
											logger.logp(Level.FINE, CLASSNAME, METHOD,
													"Adding ZoneMember " + tmpPortID
													+ " with connectivity type " + ZONE_MEMBER_CONNECTIVITY_TYPE_WWN
													+ " with connectivity ID " + tmpPortID);
										}

										// Add zoneMember to collection - will be updated into DB at the end of method.
										fabricCollection.addResourceInstance("ZoneMember", zoneMemberResource);

										// Lookup the zone
										ResourceInstance tempZone = null;
										try {
											tempZone = ResourceDBUtils.getResourceByProperty(tmpZoneID, zoneCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zone RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Lookup the ZoneMember
										ResourceInstance tempZoneMember = null;
										try {
											tempZoneMember = ResourceDBUtils.getResourceByProperty(tmpPortID, zoneMemberCheckList, "Name");
										} catch (Exception e) {
											logger.logp(Level.WARNING, CLASSNAME, METHOD,
													"The DCM search for the zonemember RI threw an exception." +
															"  We will continue and create a new relationship memberOf = " +
															e.getMessage());
										}

										// Check to see if this relationship already exists
										boolean relationship_exists = false;
										// When either end is not yet cached, the link cannot
										// exist, so it is always added.
										if (tempZone != null && tempZoneMember != null) {
											// Check cache for existing relationship
											relationship_exists = ResourceDBUtils.dcmRelationshipExists(
													resourceCachingService, tempZoneMember, tempZone, "memberOf");
										} else {
											relationship_exists = false;
										}

										// If the memberOf relationship does not exist, then create it.
										// The memberOf relationship is between ZoneMember and Zone
										if (relationship_exists == false) {
											addRelationship(fabricCollection, zoneMemberResource, "memberOf", z_cs);

										}

										// relationshipExists_p_cs is true only for a port found in
										// p_csList, so portsNotInZone is non-null here.
										if (relationshipExists_p_cs == true) {
											// Remove resource from portsNotInZone list if its still
											// part of this zone
											portsNotInZone.remove(p_cs);
										}
									}
								} else {
									if (logger.isLoggable(Level.WARNING)) {
										logger.logp(Level.WARNING, CLASSNAME, METHOD,
												"No ports in zone:" + tmpZoneID);
									}
								}
								// Remove previous ports from zone if they are not
								// currently part of the zone as per TPC.
								if (portsNotInZone != null && portsNotInZone.size() > 0) {
									for (ResourceInstance fcp : portsNotInZone) {

										ResourceFilter srcFilter = new ResourceFilter(
												fcp.getResourceId(), "FCPort");
										ResourceFilter tgtFilter = new ResourceFilter(
												z_cs.getResourceId(), "Zone");
										RelationshipFilter relFilter = new RelationshipFilter(
												"memberOf");
										relFilter.setSourceResourceFilter(srcFilter);
										relFilter.setTargetResourceFilter(tgtFilter);
										RelationshipListCriteria crit = new RelationshipListCriteria();
										crit.addRelationshipFilter(relFilter);
										// Fetches the cached FCPort memberOf Zone link so that it
										// can be added again with existence false. Only the first
										// match is used.
										RelationshipInstance[] rel = resourceCachingService.getRelationships(crit);
										if (rel != null && rel.length != 0) {
											rel[0].setExistence(false);
											fabricCollection.addRelationshipInstance("memberOf", rel[0]);
										} else {
											String logMsg = "WARNING: "
													+ "No relation between Zone "
													+ tmpZoneName + " and FCPort "
													+ fcp.getResourceName()
													+ " found.";
											logger.logp(
													Level.WARNING, CLASSNAME, METHOD,
													logMsg);
										}
									}
								}
								if (logger.isLoggable(Level.FINE)) {
									logger.logp(Level.FINE, CLASSNAME, METHOD,
											"\n\n Zone population End with "
													+ tmpZoneName + " "
													+ tmpZoneActive + " "
													+ tmpZoneType + "\n\n\n");
								}
							}
						}
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASSNAME, METHOD,
									"\n\n ZoneSet population End with "
											+ tmpZoneSetID + "\n\n\n");
						}
					}

				} else {
					if (logger.isLoggable(Level.WARNING)) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"No Zoneset in farbic[" + FabricID + "]");
					}
				}

				if (fabricContainsZoneSetsToRemove != null) {

					if ((fabricContainsZoneSetsToRemove.size() == 0) &&
							logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"No stale ZoneSets to remove.");
					}

					for (ResourceInstance zoneSet :
						fabricContainsZoneSetsToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing ZoneSet " + zoneSet.getResourceName());
						}
						// Zone sets left in the map were not reported by TPC and are added with
						// existence false.
						zoneSet.setExistence(false);
						fabricCollection.addResourceInstance("ZoneSet", zoneSet);
					}
				}

				// A stale zone is added with existence false. Its entries in the two relationship
				// maps are dropped so that no separate relationship removals are built for it.
				for (ResourceInstance zone : zonesToRemoveFromRCS) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Removing Zone" + zone.getResourceName());

					}
					// Remove  zone
					zone.setExistence(false);
					fabricCollection.addResourceInstance("Zone", zone);

					if (zonesInMemberOfZoneSetToRemove != null) {
						// Remove memberOf relationship between zone and ZoneSet
						zonesInMemberOfZoneSetToRemove.remove(zone);
					}

					if (fabricContainsZonesToRemove != null) {
						// Remove contains relationship between Fabric and Zone
						fabricContainsZonesToRemove.remove(zone);
					}
				}

				if (zonesInMemberOfZoneSetToRemove != null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Number of Zones memberOf ZoneSets relationships " +
										"to remove: " + zonesInMemberOfZoneSetToRemove.size());
					}

					for (ResourceInstance zone : zonesInMemberOfZoneSetToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing Zone memberOf ZoneSet relationship for: " +
											zone.getResourceName());
						}
						// Relationships to remove are rebuilt from their two ends with a null ID
						// and existence false.
						RelationshipInstance relationship = new RelationshipInstance(null, "memberOf");
						relationship.setSourceReference(zone);
						relationship.setTargetReference(
								zonesInMemberOfZoneSetToRemove.get(zone));
						relationship.setExistence(false);
						fabricCollection.addRelationshipInstance("memberOf", relationship);
					}
				}

				// Each member-zone pair left in the sets was not confirmed by TPC and gets its
				// memberOf link removed.
				if (!zoneMembersInMemberOfZoneToRemove.isEmpty()) {

					for (ResourceInstance zoneMember :
						zoneMembersInMemberOfZoneToRemove.keySet()) {
						HashSet<ResourceInstance> zoneResources =
								zoneMembersInMemberOfZoneToRemove.get(zoneMember);
						for (ResourceInstance zoneResource : zoneResources) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"Removing ZoneMember: " + zoneMember.getResourceName() +
										" memberOf Zone relationship for: " + zoneResource.getResourceName());
							}

							RelationshipInstance relationship = new RelationshipInstance(null, "memberOf");
							relationship.setSourceReference(zoneMember);
							relationship.setTargetReference(zoneResource);
							relationship.setExistence(false);
							fabricCollection.addRelationshipInstance("memberOf", relationship);
						}
					}
				}

				if (fabricContainsZonesToRemove != null) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Number of Fabrics contains Zones relationships to remove: " +
										fabricContainsZonesToRemove.size());
					}
					for (ResourceInstance zone : fabricContainsZonesToRemove.keySet()) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, METHOD,
									"Removing Fabric contains Zone relationship for: " + zone.getResourceName());
						}
						RelationshipInstance relationship = new RelationshipInstance(null, "contains");
						relationship.setSourceReference(fabricContainsZonesToRemove.get(zone));
						relationship.setTargetReference(zone);
						relationship.setExistence(false);
						fabricCollection.addRelationshipInstance("contains", relationship);
					}
				}

				// Zone members seen in the cache but not reported in any zone of this fabric are
				// added with existence false.
				for (ResourceInstance resource : zoneMembersNotInZones) {
					resource.setExistence(false);
					fabricCollection.addResourceInstance("ZoneMember", resource);
				}

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASSNAME, METHOD,
							"Fabric id before run inventory switch: " + FabricID);
				}
				// Add switch instances to the cache
				ResourceCollection brokenSwitchesResourceCollections = new ResourceCollection();
				// Switch inventory gets its own collection, seeded with the fabric so that
				// switches can refer to it.
				brokenSwitchesResourceCollections.addResourceInstance("Fabric", cs);

				// Single-switch mode adds the switch and persists the collection at once, so other
				// switches in the fabric see the new references.
				if (isSingleSwitchInventory) {
					fabricCollection.addResourceInstance("Switch", discoveredResource);
					inventorySwitch(discoveredResource, selectedSwitchID, cs, info, attributes, brokenSwitchesResourceCollections);
					// let other switches in the fabric see the new references
					resourceCachingService.updateResourceCollection(fabricCollection);
				} else {
					HashSet<String> switchIDs = info.switchMappings.get(FabricID);
					if (switchIDs != null && !switchIDs.isEmpty()) {
						String[] SwitchIDs = switchIDs.toArray(new String[switchIDs.size()]);

						for (int i = 0; i < SwitchIDs.length; i++) {
							String tmpSwitchIPAdd = info
									.getSwitchIPAd(SwitchIDs[i]);
							// Only switches with an IP address are created, the same rule used to
							// count switchInFarm for progress.
							if (tmpSwitchIPAdd != null
									&& tmpSwitchIPAdd.length() != 0) {
								createSwitch(info, SwitchIDs[i], cs,
										discoveredResource, chunkPerSwitch, attributes,
										brokenSwitchesResourceCollections);
							}
						}
					}
				}
			}

			////////////////////////////////////////////////////
			// Remove any fabric that was not returned by TPC
			////////////////////////////////////////////////////
			if (fabricsRemovedFromFarm != null && !isSingleSwitchInventory) {
				for (ResourceInstance fabric : fabricsRemovedFromFarm) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"Checking for removed fabric resource "
										+ fabric + "accessedVia this TPC farm.");
					}
					// Fabric cleanup needs the RSAP as the accessedVia target; without tpcrsap,
					// stale fabrics are left in place.
					if (tpcrsap != null) {
						cleanupFabric(resourceCachingService, fabric, tpcrsap, fabricCollection);
					}
				}
			}

			// The single write for everything built above, covering both updates and entries with
			// existence false.
			persistResourceCollection(attributes, fabricCollection);

		} catch (DiscoveryIntegratorException th) {
			logger.logp(
        			Level.WARNING, CLASSNAME, METHOD,
        			"Caught throwable when integrateData " + th.toString()
        		);
			logStackTrace(th);
		    // Rethrown after logging so the caller still sees the discovery failure.
		    throw th;
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME, METHOD,
					"Caught throwable when updateResourceCollection " + e.toString());			
			throw e;			
		}

		if ( logger.isLoggable( Level.FINER )) {
	        	logger.exiting( CLASSNAME, METHOD );
	        }

        if ( logger.isLoggable( Level.FINER )) {
    			logger.logp( Level.FINER, CLASSNAME, METHOD, "Completed running inventoryFabric()" );
            logger.exiting( CLASSNAME, METHOD );
        }
	}
        
	private void persistResourceCollection(ExtendedDiscoveryModuleAttributes attributes, ResourceCollection collection)
	throws DiscoveryIntegratorException, ResourceCachingException {
		final String METHOD = "persistResourceCollection";
		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, METHOD,
				"Enter persistResourceCollection()");
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, METHOD);

		IDiscoveryIntegratorService idis = Activator.getDefault().getDiscoveryIntegratorService();
		ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();

		// The cache is updated only after integrateData returns; if integration throws, the cache
		// is left untouched.
		idis.integrateData(attributes, collection);
		if(logger.isLoggable(Level.INFO)) logger.logp(Level.INFO, CLASSNAME, METHOD, "Collection added.");

		resourceCachingService.updateResourceCollection(collection);

		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, METHOD,
				"Completed persistResourceCollection()");
		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, METHOD);
	}

	private void logListContents(String description, Collection<ResourceInstance> resourceList) {
		final String METHOD = "logListContents";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "logListContents");
		StringBuilder resourceListing = new StringBuilder();
		resourceListing.append(description);
		resourceListing.append(NEWLINE);
		// An empty list still logs the description, followed by this note.
		if (resourceList.size() == 0) {
			resourceListing.append("Resource list passed to logListContents is empty.");
		}
		for (ResourceInstance resource : resourceList) {
			resourceListing.append(NEWLINE);
			resourceListing.append("Resource Name: ");
			resourceListing.append(resource.getResourceName());
			resourceListing.append("\tResource Id: ");
			resourceListing.append(resource.getResourceId());
			resourceListing.append("\tResource toString: ");
			resourceListing.append(resource.toString());
			resourceListing.append(NEWLINE);
		}
		if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "logListContents", resourceListing.toString());
		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "logListContents");
	}

	private void cleanupFabric(ResourceCachingService resourceCachingService, ResourceInstance fabric, ResourceInstance rsapForFabric, ResourceCollection collectionForFabric) {
		final String METHOD = "cleanupFabric";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "cleanupFabric");

		List<ResourceInstance> rsapsForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric, 
				"accessedVia", "RemoteServiceAccessPoint");
		if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
				"TPC RSAP is set, checking fabric for an accessedVia relationship with it.");

		// Removal happens only when this RSAP is among the fabric's accessedVia targets; otherwise
		// nothing is added to the collection.
		if (rsapsForFabric.contains(rsapForFabric)) {

			if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
					"Removing Fabric->accessedVia->RSAP for: " + fabric + "->accessedVia->" + rsapForFabric);

			/* The Fabric/RSAP edge is set, so we need to set it to false and update it in the ResourceCollection
			 *  for removal.
			 */
			RelationshipInstance relationship = new RelationshipInstance(null, "accessedVia");
			relationship.setSourceReference(fabric);
			relationship.setTargetReference(rsapForFabric);
			relationship.setExistence(false);
			collectionForFabric.addRelationshipInstance("accessedVia", relationship);

			/*
			 * If the list has only one ResourceInstance, then it is this rsap, therefore
			 * the fabric itself and everything it contains are removed as well.
			 */
			if (rsapsForFabric.size() == 1) {
				if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, "cleanupFabric", 
						"Removing fabric because this RSAP was the only RSAP for it.");

				/* Mark the fabric itself as removed. */
				fabric.setExistence(false);
				collectionForFabric.addResourceInstance("Fabric", fabric);

				/*
				 * Mark the related ZoneSets, Zones and ZoneMembers as removed.
				 */
				List<ResourceInstance> zoneSetsForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric, 
						"contains", "ZoneSet");
				if (zoneSetsForFabric != null) {
					for(ResourceInstance zoneSet : zoneSetsForFabric) {
						List<ResourceInstance> zonesInRemovedZoneSet = ResourceDBUtils.getRelatedRIs(resourceCachingService, zoneSet,
								"memberOf", "Zone");
						zoneSet.setExistence(false);
						collectionForFabric.addResourceInstance("ZoneSet", zoneSet);

						if (zonesInRemovedZoneSet != null) {
							for (ResourceInstance zone : zonesInRemovedZoneSet) {
								removeZone(resourceCachingService, collectionForFabric, zone);
							}
						}
					}
				}
				// Zones contained directly by the fabric are handled as well as those reached
				// through zone sets, so a zone may be added by both paths.
				List<ResourceInstance> zonesForFabric = ResourceDBUtils.getRelatedRIs(resourceCachingService, fabric,
						"contains", "Zone");
				if (zonesForFabric != null) {
					for (ResourceInstance zone : zonesForFabric) {
						removeZone(resourceCachingService, collectionForFabric, zone);
					}
				}
			}
		} else {
			if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, "cleanupFabric",
					"rsapForFabric[" + rsapForFabric + "] not in rsapForFabrics");
		}

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "cleanupFabric");
	}

	private void removeZone(ResourceCachingService resourceCachingService, ResourceCollection collectionForFabric,
			ResourceInstance zone){
		// Members are looked up before the zone is marked with existence false.
		List<ResourceInstance> zoneMembersInRemovedZone = ResourceDBUtils.getRelatedRIs(resourceCachingService, zone,
				"memberOf", "ZoneMember");
		zone.setExistence(false);
		collectionForFabric.addResourceInstance("Zone", zone);
		if (zoneMembersInRemovedZone != null) {
			for (ResourceInstance zoneMember : zoneMembersInRemovedZone) {
				zoneMember.setExistence(false);
				collectionForFabric.addResourceInstance("ZoneMember", zoneMember);
			}
		}
	}

	private void logStackTrace(Throwable t) {
		final String METHOD = "logStackTrace(Throwable t)";
		StackTraceElement[] mystack = t.getStackTrace();
		StringBuilder stackTraceBuilder = new StringBuilder();
		stackTraceBuilder.append("Logging exception stack trace: ");
		for (int i = 0; i < mystack.length; i++) {
			stackTraceBuilder.append(mystack[i].toString() + NEWLINE);
		}
		// Only the frames are logged, always at WARNING, without the exception message or cause.
		logger.logp(Level.WARNING, CLASSNAME, "logStackTrace(Throwable t)", stackTraceBuilder.toString());
	}

	private void addRelationship(ResourceCollection resourceCollection, ResourceInstance source, String relation, ResourceInstance target){
		final String METHOD = "addRelationship";
		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASSNAME, "addRelationship",
				"Adding relationship:" + source.getResourceName() + " " + relation + " " + target.getResourceName());
		RelationshipInstance relationship = new RelationshipInstance(null, relation);
		relationship.setSourceReference(source);
		relationship.setTargetReference(target);
		// Existence true adds the edge, where cleanupFabric uses false to remove it.
		relationship.setExistence(true);
		resourceCollection.addRelationshipInstance(relation, relationship);
	}
	
	/**
	 * This function defines the attributes of the extended discovery module.
	 * This defines three types of objects the discover is looking for (Farms, StorageSubsystems and Switches) and the name of the discover. 
	 */
	public ExtendedDiscoveryModuleDefinition getModuleDefinition()
	{
		String methodName = "getModuleDefinition";
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, "getModuleDefinition");

		String[] collectionTypes = new String[1];
		collectionTypes[0] = "ManagedElement";

		ResourceCollectionCriteria criteria = new ResourceCollectionCriteria();
		// Three resource types are requested and no relationship criteria are added.
		ResourceListCriteria listCriteria = new ResourceListCriteria("Farm", null, null);
		ResourceListCriteria subsystemCriteria = new ResourceListCriteria("StorageSubsystem", null, null);
		ResourceListCriteria switchCriteria = new ResourceListCriteria("Switch", null, null);
		criteria.addResourceListCriteria(listCriteria);
		criteria.addResourceListCriteria(subsystemCriteria);
		criteria.addResourceListCriteria(switchCriteria);

		ExtendedDiscoveryModuleDefinition def = new ExtendedDiscoveryModuleDefinition(
				CLASSNAME,
				criteria,
				collectionTypes,
				CLASSNAME,
				ExtendedDiscoveryModuleDefinition.DISCOVERY_MODULE);

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, "getModuleDefinition", def);
		return def;
	}

	/*
	 * Cancel is not supported.
	 */
	public void cancel(String discoveryIdentifier){
	}

	private void reportFailedDiscovery(String discoveryID, IExtendedDiscoveryStatusListener listener, ResourceCollectionCriteria criteria,Exception e) {
		final String METHOD = "reportFailedDiscovery";
		// Failure always reports 100 percent with status 3, so the listener sees the run as
		// finished rather than stalled.
		ResourceCollectionStatus status = createStatus(criteria, 100, 3);
		// Draining the queue means messages are surfaced once and are not carried into the status
		// of a later run.
		while(!surface_err_messages.isEmpty()) {
			status.addSurfacedMessage(surface_err_messages.poll());
		}
		// The progress update goes out before discoveryComplete, so the final per-type status is
		// in place when completion is signalled.
		listener.discoveryProgressUpdate(discoveryID, status);		
		listener.discoveryComplete(discoveryID, status); 
		logger.logp(Level.SEVERE, CLASSNAME, METHOD, " discovery",e);
		logStackTrace(e);
	}
	
	private void reportCompleteDiscovery(String discoveryID,
			IExtendedDiscoveryStatusListener listener,
			ResourceCollectionCriteria criteria) {
		final String METHOD = "reportCompleteDiscovery";
		ResourceCollectionStatus status;
		// Any queued partial-failure message downgrades a completed run from status 5 to status 3,
		// which also means no last collected date is stamped.
		if(surface_err_messages.isEmpty()) {
			status = createStatus(criteria, 100, 5);
		} else {
			status = createStatus(criteria, 100, 3);
			while(!surface_err_messages.isEmpty()) {
				status.addSurfacedMessage(surface_err_messages.poll());
			}
		}
		listener.discoveryProgressUpdate(discoveryID, status);
		listener.discoveryComplete(discoveryID, status); 
		if(logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASSNAME, METHOD, " discovery succeeded");
	}
	
	private void reportPartialFailure(String message) {
		// Nothing is surfaced here; queued messages wait until reportCompleteDiscovery or
		// reportFailedDiscovery drains them.
		surface_err_messages.add(message);
	}

	private void updateDiscoveryStatus(int percentIncrease,int statusCode){
		// Progress is cumulative across calls and is capped at 99, so only the report methods
		// deliver 100. For example, 90 plus 20 reports 99.
		inventoryProgress += percentIncrease;
		if(inventoryProgress>99)
			inventoryProgress = 99;
		ResourceCollectionStatus status = createStatus(criteria, inventoryProgress, statusCode);
		myListener.discoveryProgressUpdate(discoveryID, status); 	
	}

	/* 
	 * Update methods for the discovery status.
	 * 
	 */
	private void updateDiscoveryStatusWithMessage(int percentIncrease, int statusCode, String message) {
		// Same cumulative 99 cap as updateDiscoveryStatus. The message goes only on this update
		// and is not queued for the final status.
		inventoryProgress+=percentIncrease;
		if(inventoryProgress>99)
			inventoryProgress = 99;
		ResourceCollectionStatus status= createStatus(criteria, inventoryProgress, statusCode);
		status.addSurfacedMessage(message);
		myListener.discoveryProgressUpdate(discoveryID, status); 
	}

	/* 
	 * This function takes in the criteria and uses the percentage and status string to create 
	 * a status to be added to the listener.
	 * 
	 */
	private ResourceCollectionStatus createStatus(ResourceCollectionCriteria criteria,int percentComplete,int statusCode){
		ResourceCollectionStatus status = new ResourceCollectionStatus();
		ResourceListCriteria[] rscCritLists = criteria.getResourceListCriteria();
		RelationshipListCriteria[] relCritLists = criteria.getRelationshipListCriteria();
		ResourceListStatus[] resourceStatusInstance = new ResourceListStatus[rscCritLists.length];
		RelationshipListStatus[] relationshipStatusInstance = new RelationshipListStatus[relCritLists.length];
		int currTypeStatus=0;
		// Filling stops at the first null criteria entry, and any slots after it stay null in the
		// status arrays.
		for(int i=0; i<rscCritLists.length && rscCritLists[i]!=null; i++){
			resourceStatusInstance[currTypeStatus] = new ResourceListStatus(rscCritLists[i].getResourceType());
			resourceStatusInstance[currTypeStatus].setPercentComplete(percentComplete);
			resourceStatusInstance[currTypeStatus++].setStatus(statusCode);
		}
		// add any relationship types that are being queried.
		for(int i=0; i<relCritLists.length && relCritLists[i]!=null; i++) {
			// currTypeStatus continues counting from the resource slots. Subtracting the resource
			// array length gives relationship slots 0, 1, and so on. For example, with 3 resource
			// criteria the count is 3 here and the first relationship slot is 0.
			relationshipStatusInstance[currTypeStatus-rscCritLists.length] = new RelationshipListStatus(relCritLists[i].getRelationshipType(), relCritLists[i].getSourceType(), relCritLists[i].getTargetType());
			relationshipStatusInstance[currTypeStatus-rscCritLists.length].setPercentComplete(percentComplete);
			relationshipStatusInstance[currTypeStatus-rscCritLists.length].setStatus(statusCode);
			currTypeStatus++;
		}
		status.setResourceListStatuses(resourceStatusInstance);
		status.setRelationshipListStatuses(relationshipStatusInstance);
		status.setOverallPercentComplete(percentComplete);
		status.setOverallStatus(statusCode);
		// Only status 5 stamps the last collected date.
		if(statusCode==5)
			status.setLastCollectedDate(new Date());

		return status;
	}
	
	
	/* Removes each resource in rcRIs whose value of the given property matches none of the TPC resources
	 * (ignoring case), together with the resources related to it through the given relationships. */
	private void cleanupResources(Set<String> tpcResources, List<ResourceInstance> rcRIs, String prop,
			String[] rels) {
		final String METHOD = "cleanupResources";
		ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();
		if (rcRIs != null) {
			for (ResourceInstance resource : rcRIs) {
				// Resources without this property are never removed.
				Property nameProp = resource.getProperty(prop);
				if (nameProp != null) {
					String nameVal = nameProp.getValue();

					// Matching ignores case. An empty tpcResources set removes every resource that
					// has the property.
					boolean found = false;
					for (String tpcResource : tpcResources) {
						if (tpcResource.equalsIgnoreCase(nameVal)) {
							found = true;
							break;
						}
					}

					if (!found) {
						// Related resources are looked up and removed before the resource itself.
						// When rels is null, only the resource is removed.
						if (rels != null) {
							for (String rel : rels) {
								List<ResourceInstance> storageRelatedRIs = ResourceDBUtils
										.getRelatedRIs(rcs,
												resource, rel, "");
								if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, METHOD,
										"[TPC INVENTORY]delete related resource to " + nameVal
												+ " : " + storageRelatedRIs);
								ResourceDBUtils.removeResources(rcs,
										storageRelatedRIs);
							}
						}
						if(logger.isLoggable(Level.FINEST)) logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"[TPC INVENTORY]delete resource : " + resource);
						ResourceDBUtils.removeResources(rcs,
								resource);
					}
				}
			}
		} else {
			if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, METHOD,
					"No resources to clean up");
		}
	}

    /**
     * This method cleans up Resources that are being maintained by the Resources RSAP.  It looks at all of the resources provided and compares
     * their names with those found via TPC.  If a resource with the same name is found it is ignored.  If no matches are found the resource
     * is removed from the database since it is no longer managed by TPC.  In order to facilitate the removal of related Resources a list
     * of relations is passed in that leads to those resources.  Any resource that is connected using the accessedVia property is
     * currently associated to a TPC RSAP and needs to be updated accordingly.
     * If a stale resource is being removed and is a StorageSubsystem all of the ManageableElements associated with it need to be removed
     * so that they dont try to be used in the future.
     * If a stale resource is being removed that is a Switch all of the ports and SCSI Protocol Endpoints attached to it need to be removed
     * since they will have no other ties to a TPC RSAP.
     *
     * @param tpcResources Set of resources found in TPC for a given type - this information is used to compare to what is in the Resource DB
     * @param rcRIs List of Resources found in the Resource Database with the RSAP of interest
     * @param prop This is the particular property for the resource of interest that identifies it
     * @param rels Array of relationships that lead to related resources to remove (when applicable)
     * @param resourceCollection The resource collection to be populated
     * @param farm The farm RI
     */
    private void cleanupResourcesRSAPAwareness(Set <String> tpcResources, List <ResourceInstance> rcRIs, String prop, String [] rels, final ResourceCollection resourceCollection, final ResourceInstance farm) {
        final String METHOD = "cleanupResourcesRSAPAwareness"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }

        ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();
        IManageableElementService manageableElementService = Activator.getDefault().getElementService();

        if(logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness called: ");
        }
        if (rcRIs != null) {
            for (ResourceInstance resource : rcRIs) {
                Property nameProp = resource.getProperty(prop);
                // A resource without the identifying property is never treated as stale and is
                // never removed.
                if (nameProp != null) {
                    String  nameVal = nameProp.getValue();
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness prop --> name value: " + nameVal);
                    }
                    boolean found = false;
                    for (String tpcResource : tpcResources) {
                        if(logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness tpcResource: " + tpcResource);
                        }
                        // Names are compared ignoring case. If tpcResources is empty, every
                        // resource that carries the property is treated as stale.
                        if (tpcResource.equalsIgnoreCase(nameVal)) {
                            found = true;
                            break;
                        }
                    }

                    // none found so we have a stale resource
                    if (!found) {
                        List <ResourceInstance> rsaps = ResourceDBUtils.getRelatedRIs(rcs, resource, "accessedVia", "RemoteServiceAccessPoint");
                        // A stale resource with no accessedVia RSAP is left untouched, neither
                        // unlinked nor removed.
                        if (rsaps != null && rsaps.size() > 0) {
                            // if the StorageSubsystem is related to multiple RSAPs, parse them to see whether only the TPC RSAP relationship should be removed
                            boolean removeJustRSAPrelationship = false;
                            // For any type other than StorageSubsystem, only the number of RSAPs
                            // matters. The size is at least one here, so any value other than one
                            // means another RSAP still reaches the resource.
                            if (!resource.getResourceType().equalsIgnoreCase("StorageSubsystem")) {
                                if (rsaps.size() != 1) {
                                    removeJustRSAPrelationship = true;
                                }
                            } else {
                                // A StorageSubsystem keeps its record when any of its RSAPs is
                                // SMI-S, or when any is a TPC RSAP whose AccessInfo differs from
                                // this module's tpcrsap. Once the flag is set, later RSAPs in the
                                // loop never clear it. RSAPs of any other access class do not
                                // affect the decision.
                                for (ResourceInstance rsap : rsaps) {
                                    String accessType = null;
                                    String accessClass = null;
                                    String accessInfo = null;
                                    Property pAccessType = rsap.getProperty("AccessType");
                                    Property pAccessClass = rsap.getProperty("AccessClass");
                                    Property pAccessInfo = rsap.getProperty("AccessInfo");

                                    if (pAccessType != null) accessType = pAccessType.getValue();
                                    if (pAccessClass != null) accessClass = pAccessClass.getValue();
                                    if (pAccessInfo != null) accessInfo = pAccessInfo.getValue();

                                    if ("SMIS".equals(accessType)) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.logp(Level.FINE,
                                                        CLASSNAME,
                                                        METHOD,
                                                        "SMI-S RSAP found, will remove only TPC RSAP relationship.");
                                        }
                                        removeJustRSAPrelationship = true;
                                    } else if ("com.ibm.director.services.endpoint.tpc.tpcsap".equals(accessClass)) {
                                        // tpcrsap and its AccessInfo property are read here, so
                                        // both must be set before a StorageSubsystem reaches this
                                        // point. An RSAP with no AccessInfo counts as a different
                                        // TPC server.
                                        if (accessInfo != null && accessInfo.equals(tpcrsap.getProperty("AccessInfo").getValue())) {
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE,
                                                        CLASSNAME,
                                                        METHOD,
                                                        "Single TPC RSAP found, will remove resource.");
                                            }
                                        } else{
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE,
                                                            CLASSNAME,
                                                            METHOD,
                                                            "Multiple TPC RSAP found, will remove RSAP relationship.");
                                            }
                                            removeJustRSAPrelationship = true;
                                        }
                                    }
                                }
                            }

                            if (removeJustRSAPrelationship) {
                                // the resource is related to another RSAP as well, so only the TPC RSAP and farm relationships are removed
                                RelationshipInstance relationship = new RelationshipInstance(null, "accessedVia");
                                relationship.setSourceReference(resource);
                                relationship.setTargetReference(tpcrsap);
                                relationship.setExistence(false);
                                resourceCollection.addRelationshipInstance("accessedVia", relationship);

                                RelationshipInstance relationship2 = new RelationshipInstance(null, "federates");
                                relationship2.setSourceReference(farm);
                                relationship2.setTargetReference(resource);
                                relationship2.setExistence(false);
                                resourceCollection.addRelationshipInstance("federates", relationship2);
                            } else {
                                // clean up related devices to the resource as needed if it is only tied to a TPC RSAP
                                if (rels != null) {
                                    // Related resources are looked up through this resource, so
                                    // they are removed before the resource itself is removed at
                                    // the end of this branch.
                                    for (String rel : rels) {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.logp(Level.FINE, CLASSNAME, METHOD, "Checking " + rel + " for related resource instances.");
                                        }
                                        List <ResourceInstance> storageRelatedRIs = ResourceDBUtils.getRelatedRIs(rcs, resource, rel, "");
                                        ResourceDBUtils.removeResources(rcs, storageRelatedRIs);
                                    }
                                }

                                // a Storage Subsystem will have an entry in the ManageableElement table so we must remove the related Manageable Elements with the GUID
                                if (resource.getResourceType().equals("StorageSubsystem")) {
                                    Property resourceGUIDProperty = resource.getProperty("GUID");
                                    if (resourceGUIDProperty != null) {
                                        List <IManageableElement> manageableElements;
                                        manageableElements = manageableElementService.getByGUID(resourceGUIDProperty.getValue());
                                        for (IManageableElement manageableElement : manageableElements) {
                                            if (logger.isLoggable(Level.FINE)) {
                                                logger.logp(Level.FINE, CLASSNAME, METHOD, "cleanupResourcesRSAPAwareness removing manageable element " + manageableElement.getGUID());
                                            }
                                            manageableElement.delete();
                                        }
                                    }
                                }

                                // a Switch has Switch Ports, SCSI Protocol Endpoints, and FC Ports that may need to be cleaned up
                                if (resource.getResourceType().equals("Switch")) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing a stale Switch from the database.");
                                    }
                                    List <ResourceInstance> switchPorts = ResourceDBUtils.getRelatedRIs(rcs, resource, "hosts", "SwitchPort");
                                    // A null lookup result is treated as the switch hosting no
                                    // ports, and the switch itself is still removed below.
                                    if (switchPorts == null) {
                                        logger.logp(Level.WARNING, CLASSNAME, METHOD, "No SwitchPorts are hosted by this Switch.");
                                    } else {
                                        if (logger.isLoggable(Level.FINER)) {
                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "Found SwitchPorts hosted by this Switch.");
                                        }

                                        for (ResourceInstance switchPort : switchPorts) {
                                            List <ResourceInstance> scsiProtocolEndpoints = ResourceDBUtils.getRelatedRIs(rcs, switchPort, "connectedTo", "SCSIProtocolEndpoint");

                                            if (scsiProtocolEndpoints == null) {
                                                if (logger.isLoggable(Level.FINER)) {
                                                    logger.logp(Level.FINER, CLASSNAME, METHOD, "No SCSIProtocolEndpoints found connected to this SwitchPort.");
                                                }
                                            } else {
                                                if (logger.isLoggable(Level.FINER)) {
                                                    logger.logp(Level.FINER, CLASSNAME, METHOD, "Found SCSIProtocolEndpoints connected to this SwitchPort.");
                                                }

                                                for (ResourceInstance scsiProtocolEndpoint : scsiProtocolEndpoints) {
                                                    List <ResourceInstance> fcPorts = ResourceDBUtils.getRelatedRIs(rcs, scsiProtocolEndpoint, "accessedVia", "FCPort");
                                                    if (fcPorts == null) {
                                                        if (logger.isLoggable(Level.FINER)) {
                                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "No FCPorts found accessed via this SCSIProtocolEndpoint.");
                                                        }
                                                    } else {
                                                        if (logger.isLoggable(Level.FINER)) {
                                                            logger.logp(Level.FINER, CLASSNAME, METHOD, "Found FCPorts accessed via this SCSIProtocolEndpoint.");
                                                        }

                                                        for (ResourceInstance fcPort : fcPorts) {
                                                            // An FC port is removed only when the contains
                                                            // lookup returns null. A port that still takes part
                                                            // in a contains relationship is kept even though its
                                                            // endpoint goes.
                                                            List <ResourceInstance> containedFCPort = ResourceDBUtils.getRelatedRIs(rcs, fcPort, "contains", null);
                                                            if (containedFCPort == null) {
                                                                if (logger.isLoggable(Level.FINE)) {
                                                                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing an FCPort.");
                                                                }
                                                                ResourceDBUtils.removeResources(rcs, fcPort);
                                                            }
                                                        }
                                                    }

                                                    if (logger.isLoggable(Level.FINE)) {
                                                        logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing a SCSIProtocolEndpoint.");
                                                    }
                                                    // The endpoint is removed after its FC ports have
                                                    // been looked up through it, whether or not any port
                                                    // was removed.
                                                    ResourceDBUtils.removeResources(rcs, scsiProtocolEndpoint);
                                                }
                                            }
                                        }
                                    }
                                }

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.logp(Level.FINE, CLASSNAME, METHOD, "Removing resource " + resource.getResourceName() + " since it is only referenced by TPC RSAP.");
                                }
                                // The resource itself goes last, after every dependent that is
                                // found through its relationships.
                                ResourceDBUtils.removeResources(rcs, resource);
                            }
                        }
                    }
                }
            }
        } else {
            // With no resource list nothing is removed, and only a warning is logged.
            if(logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "No Resources RSAP to clean up");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }

    }

    /**
     * Create jdbc url.
     * @param ipAddr The ip address of the database host.
     * @param dbPort The database port.
     * @param dbName The database name.
     * @return The jdbc url.
     */
    private static String createJdbcUrl(String ipAddr, final String dbPort, final String dbName) {
        String jdbcUrl = "";
        if (isIpV6Address(ipAddr)) {
            ipAddr = "[" + ipAddr + "]";
        }
        jdbcUrl = "jdbc:db2://" + ipAddr + ":" + dbPort + "/" + dbName;
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASSNAME, "createJdbcUrl", "createConnection in inventory jdbcUrl: " + jdbcUrl);
        }
        return jdbcUrl;
    }

    /**
     * Determine whether or not a given ip address string is a valid ipv6 address.
     * @param ipAddr The ip address string.
     * @return true if it is a valid ipv6 address. Otherwise, return false.
    */
    private static boolean isIpV6Address(final String ipAddr) {
        InetAddress inet = null;
        try {
            // A literal address is parsed without a lookup, but a host name is resolved. If
            // resolution fails, the address is treated as not IPv6 and is left without brackets.
            inet = InetAddress.getByName(ipAddr);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.logp(Level.WARNING, CLASSNAME, "isIpV6Address", "Parse a unknown host ipaddress:" + ipAddr);
            }
            return false;
        }
        return (inet instanceof Inet6Address);
    }

    /**
     * Create connection.
     * @param ipData The ip address and port.
     * @param dbUid The database user ID.
     * @param dbPwd The database user password.
     * @param dbPort The database port to try first.
     */
    private void createConnection(String ipData, final String dbUid, final String dbPwd, final String dbPort) {
        final String METHOD = "createConnection(String ipData, String dbUid, String dbPwd)"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, new Object[] { ipData, dbPort });
        }
        // The database name is derived from the same ipData string, so every fallback port targets
        // the same database.
        final String dbName = com.ibm.director.services.etpc.datasource.common.ResourceDBUtils.getTpcDatabbaseName(ipData);
        String[] ipAddressAndPort = TpcInit.getIPAddressAndPort(ipData);
        String ipAddr = null;
        String jdbcUrl = null;
        // Only the address part of ipData is used, and only when it splits into exactly two parts.
        // The port parsed from ipData is ignored in favour of dbPort and the fixed fallbacks.
        if ((ipAddressAndPort != null) && (ipAddressAndPort.length == 2)) {
            ipAddr = ipAddressAndPort[0];
        }
        jdbcUrl = createJdbcUrl(ipAddr, dbPort, dbName);

        // create connection with the given port first, then fall back to ports 50000, 50001 and 50010
        try {
            // Any previous connection is closed first, so the instance holds at most one
            // connection at a time.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD, "Caught Exception " + e.toString() + " for connection with port " + dbPort + " not created", e);
        }

        // The fallback ports are tried in order only while no connection exists, and the first
        // success stops the sequence. If every attempt fails, connection stays null and the query
        // methods cannot be used.
        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, TPC_DATA_SERVER_PORT, dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50000", e);
            }
        }

        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, TPC_DATA_SERVER_PORT_50001, dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50001", e);
            }
        }

        if (connection == null) {
            jdbcUrl = createJdbcUrl(ipAddr, TPC_DATA_SERVER_PORT_50010, dbName);
            try {
                connection = DriverManager.getConnection(jdbcUrl, dbUid, dbPwd);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception found when connect with port 50010", e);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * query out storage subsystems belong to a storage resource group.
     * @throws SQLException
     */
    private void queryStorageSubsystems() throws SQLException {
        String METHOD = "queryStorageSubsystems"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }
        // The set is cleared before the query, so it holds only the subsystems of the latest group
        // queried. A failed query leaves it empty.
        StorageInGroup.clear();
        String query = "SELECT S.NAME, S.NAME_FORMAT FROM TPCREPORT.TPC_GROUP G, TPCREPORT.TPC_GROUP2ENTITY GE, TPC.T_RES_STORAGE_SUBSYSTEM S WHERE " +
            "G.GROUP_TYPE='StorageResourceGroup' AND G.GROUP_ID = GE.GROUP_ID AND " +
            "G.NAME=? AND GE.ENTITY_ID=S.SUBSYSTEM_ID";
        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;
        try {
            if (stmt != null) {
                // The group name is bound as a parameter rather than concatenated into the SQL. It
                // must be set through setGroupName before the query runs.
                stmt.setString(1, getGroupName());
                resultSet = stmt.executeQuery();
            }
            if (resultSet != null) {
                while (resultSet.next()) {
                    String uniqueID;
                    String name = resultSet.getString("NAME");
                    // Backslashes are doubled before plus signs are escaped, so the backslash added in
                    // front of each plus is not doubled again. For the name ab\c+d this gives
                    // ab\\c\+d.
                    name = name.replaceAll("\\\\", "\\\\\\\\"); // need to escape backslashes
                    name = name.replaceAll("\\+", "\\\\+"); // need to escape + signs
                    if (logger.isLoggable(Level.FINER)) {
                        logger.logp(Level.FINER, CLASSNAME,
                                    METHOD, "Escaped name = " + name);
                    }
                
                    // An unescaped plus joins the name to its NAME_FORMAT, so a plus inside the name
                    // stays distinguishable from this separator. For the name ab\c+d the key is
                    // ab\\c\+d+ followed by the format value.
                    uniqueID = name + "+" + resultSet.getString("NAME_FORMAT");

                    if (uniqueID != null && uniqueID.length() != 0) {
                        StorageInGroup.add(uniqueID);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASSNAME, METHOD, uniqueID);
                        }
                    }
                }
            }
            else {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "No storage subsystem be queryed.");
                }
            }
        } finally {
            stmt.close();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Get the storage subsystems belong to a specificed storage resource group.
     * @return A set of storage subsystems belong to a specificed storage resource group.
     */
    public Set<String> getSubsystemsInSRG() {
        // This returns the live set rather than a copy, so a later queryStorageSubsystems call
        // clears and refills what callers already hold.
        return StorageInGroup;
    }

    /**
     * query out fabrics belong to a storage resource group.
     * @throws SQLException
     */
    private void queryFabrics() throws SQLException {
        String METHOD = "queryFabrics()"; //$NON-NLS-1$
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD);
        }
        // The set is cleared before the query, so it reflects only the latest group. Rows with a
        // null or empty WWN are skipped.
        FabricInGroup.clear();
        String query = "SELECT F.FABRIC_WWN FROM TPCREPORT.TPC_GROUP G, TPCREPORT.TPC_GROUP2ENTITY GE, TPC.T_RES_FABRIC F WHERE " +
            "G.GROUP_TYPE='StorageResourceGroup' AND G.GROUP_ID = GE.GROUP_ID AND " +
            "G.NAME=? AND GE.ENTITY_ID=F.FABRIC_ID";

        PreparedStatement stmt = connection.prepareStatement(query);
        ResultSet resultSet = null;
        try {
            if (stmt != null) {
                stmt.setString(1, getGroupName());
                resultSet = stmt.executeQuery();
            }
            if (resultSet != null) {
                while (resultSet.next()) {
                    String uniqueID = resultSet.getString("FABRIC_WWN");
                    if (uniqueID != null && uniqueID.length() != 0) {
                        FabricInGroup.add(uniqueID);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASSNAME, METHOD, uniqueID);
                        }
                    }
                }
            }
        } finally {
            stmt.close();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }
    }

    /**
     * Get the fabrics belong to a specificed storage resource group.
     * @return A set of fabrics belong to a specificed storage resource group.
     */
    public Set<String> getFabricsInSRG() {
        // This returns the live set, so a later queryFabrics call clears and refills what callers
        // already hold.
        return FabricInGroup;
    }

    /**
     * Get the name of the storage resource group.
     * @return the name of the storage resource group.
     */
    private String getGroupName() {
        return groupName;
    }

    /**
     * save the storage resource group name.
     * @param myGroupName The name of the storage resource group.
     */
    private void setGroupName(String myGroupName) {
        groupName = myGroupName;
    }

    /*
     * Get all pool IDs for a specifice SVC subsystem
     *
     * @param SVC_SubsystemID SVC Subsystem ID
     */
    private String[] getSVC_Storage_Pools(String SVC_SubsystemID) {
        // Returns null when the subsystem ID has no entry, and may return an empty array.
        String [] myPools = SVC_StoragePools.get(SVC_SubsystemID);

        if (myPools != null && myPools.length != 0) {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASSNAME, "getSVC_Storage_Pools", "getSVC_Storage_Pools(): " + myPools);
            }
        }
        return(myPools);
    }

    /*
     * Get all extent IDs for a specifice SVC pool ID
     *
     * @param SVC_PoolID SVC Pool ID
     */
    private String[] getSVC_Pool_Extents(String SVC_PoolID) {
        // Returns null when the pool ID has no entry, and may return an empty array.
        String [] myExtents = SVC_Pool_ExtentIDs.get(SVC_PoolID);

        if (myExtents != null && myExtents.length != 0) {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASSNAME, "getSVC_Pool_Extents", "getSVC_Pool_Extents(): " + myExtents);
            }
        }
        return(myExtents);
    }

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
        try {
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
        } finally {
            stmt.close();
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

        try {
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
        } finally {
            stmt.close();
        }

        // record the pools of this subsystem
        if (!Storage_Pools.isEmpty()) {
            SVC_StoragePools.put(SVC_SubsystemID, Storage_Pools.toArray(new String[Storage_Pools.size()]));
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

        try {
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
        } finally {
            stmt.close();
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
            // the same non-empty level. A leading "raid" in any case is dropped and the rest is
            // trimmed, so "RAID 5" is stored as "5", "raid10" as "10" and a bare "5" as "5".
            if ((raidLevelSet.size() == 1) && !raidLevelSet.contains("Unknown")) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASSNAME, METHOD, "query_TB_Storage_Extent_ID()::raidLevelSet.toArray()[0]: "
                            + raidLevelSet.toArray()[0]);
                }
                String raidStr = (String) raidLevelSet.toArray()[0];

                // strip the leading "raid" prefix to keep only the level
                String level = raidStr.regionMatches(true, 0, "raid", 0, "raid".length()) ? raidStr.substring("raid".length()).trim() : raidStr.trim();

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

        try {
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
        } finally {
            stmt.close();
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
    
    /**
     * Returns the first cached StorageVolume whose DeviceID matches, or null. On a miss it
     * registers a StorageVolumeListener for the same criteria, so diskDrive can be handled once
     * the volume appears.
     */
    private ResourceInstance findBackendVolumeInstance(String deviceID, ResourceInstance diskDrive) {
    	final String METHOD = "findBackendVolumeInstance(String deviceID, ResourceInstance diskDrive)";
    	if(logger.isLoggable(Level.FINER)) logger.entering(CLASSNAME, METHOD);
    	ResourceCachingService cachingService = Activator.getDefault().getResourceCachingService();
        ResourceListCriteria idCriteria = new ResourceListCriteria("StorageVolume");
        // The device ID goes into the filter between single quotes, so this is an exact match on
        // the whole value.
        idCriteria.addResourceFilter(new ResourceFilter("StorageVolume", null, "DeviceID=" + "'" + deviceID + "'"));
        if(logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASSNAME, METHOD, "findBackendVolumeInstance: ");
            logger.logp(Level.FINE, CLASSNAME, METHOD, "DeviceID=" + "'" + deviceID + "'");
        }
        ResourceInstance[] resources = null;
        
        try {
			resources = cachingService.getResources(idCriteria);
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"Fail to get intance via criteria : " + idCriteria);
		}
        if (resources != null && resources.length > 0) {
	    	if(logger.isLoggable(Level.FINER)) logger.exiting(CLASSNAME, METHOD, resources[0]);
            // If several volumes share the DeviceID, only the first is used.
            return resources[0];
        }
        else {
        	StorageVolumeListener volumeListener = new StorageVolumeListener(cachingService, diskDrive);
        	try {
        		cachingService.registerListener(volumeListener, idCriteria, 1);
        	}catch (ResourceCachingException e) {
    			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
    					"RCS Exception: " + e.getLocalizedMessage());
    			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
    					"Resource Caching Service Error : Fail to register listener for criteria : " + idCriteria);
    		}
        }
        if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, null);
        return null;
    }
    
    /**
     * Makes subsystemRI a memberOf every cached Group whose GroupID equals deviceGroup.toString().
     * If there is none, it first adds a new Storage group to the collection under that name.
     * Errors are logged and not rethrown, so relationships added before the failure stay in the
     * collection.
     */
    private void AddStorageToGroup(SCDeviceGroup deviceGroup, ResourceInstance subsystemRI, ResourceCollection collection){
    	final String METHOD = "addObjectsToGroup";
    	if (logger.isLoggable(Level.FINER))
    		logger.entering(CLASSNAME, METHOD, deviceGroup);
    	
    	String literalName = deviceGroup.toString();
    	
    	try{
    		if (logger.isLoggable(Level.FINEST))
    			logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Checking for group with name:" + literalName);
    		
			ResourceCachingService cachingService = Activator.getDefault().getResourceCachingService();
			ResourceListCriteria rlc = new ResourceListCriteria();
			ResourceFilter filter = new ResourceFilter("Group");
			filter.setFilterString("GroupID='" + literalName + "'");
			rlc.addResourceFilter(filter);
			ResourceInstance[] instances = cachingService.getResources(rlc);
			
			//if group with the same name is not found, create a new one in cache.
			if(instances == null || instances.length <= 0){
				if (logger.isLoggable(Level.FINE)) {
    				logger.logp(Level.FINE, CLASSNAME, METHOD,"[TPC Inventory] No group found with name: " + literalName + ", creating new group");
    			}
				// Name, DisplayName and GroupID all take the same literal, so the GroupID lookup
				// above finds this group on a later run once it is cached.
				ResourceInstance group = new ResourceInstance("", null, "Group");
				group.setProperty(new Property("Name", literalName));
				group.setProperty(new Property("DisplayName", literalName));
				group.setProperty(new Property("GroupType", "Storage"));
				group.setProperty(new Property("GroupID", literalName));
				group.setExistence(true);
				collection.addResourceInstance("Group", group);
				
				instances = new ResourceInstance[1];
				instances[0] = group;
			}
			
			// Duplicate groups with one GroupID each get their own memberOf relationship.
			for(ResourceInstance instance : instances){
				if (logger.isLoggable(Level.FINEST)) {
    				logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] Creating relationships");
    			}	
				RelationshipInstance ri = new RelationshipInstance(null, "memberOf");
				ri.setSourceReference(subsystemRI);
		        ri.setTargetReference(instance);
		        collection.addRelationshipInstance("memberOf", ri);
   			}
			
		} catch (ResourceCachingException e) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Rcs exception found", e);
    	} catch (ResourceCollectionException e) {
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Resource collection exception found", e);
        }
    	
    	 if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
    }

	private ResourceInstance findSwitchInstance(String ipAddressString) {
		final String METHOD = "findSwitchInstance(String ipAddressString)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);
		
		// Matches the address against either the IPv4Address or the IPv6Address array, so the
		// caller need not know the address family.
		String filter = "IPv4Address array-contains '" + ipAddressString + "' or IPv6Address array-contains '"
				+ ipAddressString + "'";

		// We are looking for existing Switch instances
		ResourceCachingService cachingService = Activator.getDefault()
				.getResourceCachingService();
		ResourceListCriteria ipCriteria = new ResourceListCriteria("Switch");
		ipCriteria.addResourceFilter(new ResourceFilter("Switch", null, filter));
		ResourceInstance resources[] = null;
		try {
			resources = cachingService.getResources(ipCriteria);
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"Fail to get intance via criteria : " + ipCriteria);
		}

		if (resources != null && resources.length > 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME, METHOD, resources[0]);
			}
			return resources[0];
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, METHOD, null);
		}
		return null;
	}
	
	/**
	 * Builds or updates one Switch and its relationships in brokenSwitchesResourceCollections,
	 * then inventories it. Progress is reported even when adding properties fails.
	 */
	private void createSwitch(TpcFabric info, String switchID,
			ResourceInstance cs, ResourceInstance discoveredFarm,
			int progressDelta, ExtendedDiscoveryModuleAttributes attributes,
			ResourceCollection brokenSwitchesResourceCollections) {
		final String METHOD = "createSwitch";
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);
	
		// switchID must not be null; copying it throws otherwise.
		String tmpSwitchID = new String(switchID);
		
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverComplete return ID:" + tmpSwitchID);
		
		String tmpSwitchManufacturer = info.getSwitchManufacturer(switchID);
		String tmpSwitchModel = info.getSwitchModel(switchID);
		String tmpSwitchIPAdd = info.getSwitchIPAd(switchID);
		// This may return null; the switch is still created, just without IP properties or an IP
		// endpoint.
		tmpSwitchIPAdd = IpAddrUtil.getManageableIPAddress(tmpSwitchIPAdd);
		
		if (tmpSwitchIPAdd == null)
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "The switch IP is null.");
		String tmpSwitchSN = info.getSwitchSN(switchID);

		String tmpSwitchNickName = info.getSwitchNickName(switchID);
		Integer tmpSwitchVIEWID = info.getSwitch_VIEW_ID(switchID);
			
		ResourceCachingService resourceCachingService = Activator.getDefault().getResourceCachingService();
		
		// See if we need to use an existing Switch instance, or create a new one...
		ResourceInstance sw_cs = null;
		String resourceName = tmpSwitchID;

		// Reuse a Switch already in the cache with the same IP address.
		sw_cs = findSwitchInstance(tmpSwitchIPAdd);

		if (sw_cs == null) {
			sw_cs = new ResourceInstance(resourceName, null, "Switch");
		}

		try {
			sw_cs.setExistence(true);

		    if (tmpSwitchNickName != null && (sw_cs.getProperty("Name") == null || sw_cs.getProperty("Name").getValue() == null))
		    	sw_cs.setProperty(new Property("Name", new String(tmpSwitchNickName), 1));

		    if (tmpSwitchID != null && (sw_cs.getProperty("SystemId") == null || sw_cs.getProperty("SystemId").getValue() == null))
		    	sw_cs.setProperty(new Property("SystemId", new String(tmpSwitchID), 1));

		    if (tmpSwitchNickName != null && (sw_cs.getProperty("DisplayName") == null || sw_cs.getProperty("DisplayName").getValue() == null))
		    	sw_cs.setProperty(new Property("DisplayName", new String(tmpSwitchNickName), 1));
		    
		    if (tmpSwitchManufacturer != null && (sw_cs.getProperty("Manufacturer") == null || sw_cs.getProperty("Manufacturer").getValue() == null)){
		    	sw_cs.setProperty(new Property("Manufacturer", new String(tmpSwitchManufacturer), 1));
		    }
		    
		    if(tmpSwitchModel != null && (sw_cs.getProperty("Model") == null || sw_cs.getProperty("Model").getValue() == null)){
		    	//Model is cut to at most 63 characters
				if(tmpSwitchModel.length() < 63){
					sw_cs.setProperty(new Property("Model",  new String(tmpSwitchModel), 1));    	
				} else {
					tmpSwitchModel = tmpSwitchModel.substring(0, 63);
					sw_cs.setProperty(new Property("Model",  new String(tmpSwitchModel), 1));    	
				}
		    }
		    
		    // Unlike the other properties, CommunicationState is always overwritten, even on a
		    // reused switch.
		    sw_cs.setProperty(new Property("CommunicationState",  Integer.valueOf(2), 10));
		    
		    if (tmpSwitchSN != null && (sw_cs.getProperty("SerialNumber") == null || sw_cs.getProperty("SerialNumber").getValue() == null)){
		    	sw_cs.setProperty(new Property("SerialNumber",  new String(tmpSwitchSN), 1));
		    }
		    
		    // This uses tmpSwitchModel, which was truncated above only if Model was unset. When
		    // Model was already set, MachineType gets the full untruncated model.
		    if (tmpSwitchModel != null && (sw_cs.getProperty("MachineType") == null || sw_cs.getProperty("MachineType").getValue() == null)){
		    	sw_cs.setProperty(new Property("MachineType",  new String(tmpSwitchModel), 1));
		    }    
		    
		    // IPAddress, ManagedIPAddress and the address array are set only together, when
		    // IPAddress is unset.
		    if (tmpSwitchIPAdd != null && (sw_cs.getProperty("IPAddress") == null || sw_cs.getProperty("IPAddress").getValue() == null)) {
		    	sw_cs.setProperty(new Property("IPAddress",  new String(tmpSwitchIPAdd), 1));
		    	//Adding ManagedIPAddress attribute
		    	sw_cs.setProperty(new Property("ManagedIPAddress", tmpSwitchIPAdd, 1));
		    	String ipaddress[] = new String[1];
		    	ipaddress[0] = new String(tmpSwitchIPAdd);
		    	if (tmpSwitchIPAdd.contains(":")) {
		    		sw_cs.setProperty(new Property("IPv6Address", ipaddress, 20));
		    	} else {
		    		sw_cs.setProperty(new Property("IPv4Address", ipaddress, 20));
		    	}
		    }
		    // WWN is the switch ID
		    if (tmpSwitchID != null && (sw_cs.getProperty("WWN") == null || sw_cs.getProperty("WWN").getValue() == null)){
		    	sw_cs.setProperty(new Property("WWN", new String(tmpSwitchID), 1));
		    }

			// Set the source token of the switch
			setSourceTokenProperty(tmpSwitchVIEWID, sw_cs);			
			
			brokenSwitchesResourceCollections.addResourceInstance("Switch", sw_cs);
			
			// Switch is related to its fabric
			addRelationship(brokenSwitchesResourceCollections, cs, "contains", sw_cs);
			// Put the Switch in the Discovered Farm
			RelationshipInstance rel1 = new RelationshipInstance(null, "federates");
			rel1.setExistence(true);
			rel1.setSourceReference(discoveredFarm);
			rel1.setTargetReference(sw_cs);
			brokenSwitchesResourceCollections.addRelationshipInstance(rel1.getRelationshipType(), rel1);
		    
			if (tpcrsap != null) {
				RelationshipInstance RSAPrel = new RelationshipInstance(null, "accessedVia");
				RSAPrel.setExistence(true); 
				RSAPrel.setSourceReference(sw_cs);
				RSAPrel.setTargetReference(tpcrsap);
				RSAPrel.setProperty(new Property("Primary", Boolean.valueOf(true)) );
				brokenSwitchesResourceCollections.addRelationshipInstance(RSAPrel.getRelationshipType(), RSAPrel);
			} else {
				if(logger.isLoggable(Level.WARNING)) logger.logp(Level.WARNING, CLASSNAME, METHOD, "No tpc rsap");
			}
			
			// create an IPProtocolEndpoint if the switch hosts none yet
			List<ResourceInstance> IPProtocolEndpointList =ResourceDBUtils.getRelatedRIs(resourceCachingService,sw_cs, "hosts", "IPProtocolEndpoint");
			ResourceInstance inst= null;
			if(IPProtocolEndpointList == null || IPProtocolEndpointList.isEmpty()){
				if(tmpSwitchIPAdd != null){
					inst =new ResourceInstance("", null, "IPProtocolEndpoint");
					inst.setProperty(new Property("Name", tmpSwitchIPAdd.trim(), 1));
					if(tmpSwitchIPAdd.contains(":")) {
						inst.setProperty(new Property("IPv6Address", tmpSwitchIPAdd.trim(), 1));
					} else {
						inst.setProperty(new Property("IPv4Address", tmpSwitchIPAdd.trim(), 1));	
					}
					brokenSwitchesResourceCollections.addResourceInstance("IPProtocolEndpoint", inst);	
				}
			}
			
			// The hosts relationship is added only for an endpoint created here, never for one
			// that already existed.
			if (inst != null){	
				RelationshipInstance SwitchIpRel = new RelationshipInstance(null,"hosts");
				SwitchIpRel.setExistence(true);
				SwitchIpRel.setSourceReference(sw_cs);
				SwitchIpRel.setTargetReference(inst);
				brokenSwitchesResourceCollections.addRelationshipInstance(SwitchIpRel.getRelationshipType(), SwitchIpRel);	
			}
			
			inventorySwitch(sw_cs, tmpSwitchID, cs, info, attributes, brokenSwitchesResourceCollections);
			
		} catch (ResourceCollectionException e) {
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "RCS Exception: " + e.getLocalizedMessage());
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception adding property attributes to "+resourceName);
		}
		if(logger.isLoggable(Level.FINE)){
			logger.logp(Level.FINE, CLASSNAME, METHOD, "inventoried switch " + resourceName);
		}
		// This runs after the catch, so a failed switch still advances discovery progress.
		updateDiscoveryStatus(progressDelta, 5);

		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
	}
	
	/**
	 * map storage volumes to the FC ports they are assigned to, and add the
	 * server uses volume relationship where the FC port belongs to a server
	 * 
	 * @param storageVolumes
	 *            the list of storage volume resource
	 */
	private void createStorageVolumeToFCPortRelationship(
			List<ResourceInstance> storageVolumes,
			IDiskManagerService diskProxy,
			ExtendedDiscoveryModuleAttributes attributes) {
		String METHOD = "createStorageVolumeToFCPortRelationship";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, "createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
		}
		
		List<ResourceCollection> resultList = new ArrayList<ResourceCollection>();

		/*
		 * If the list is null or empty, log a warning and return.
		 */
		if (storageVolumes == null || storageVolumes.size() == 0) {
			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "Volume list was null or empty.  Cannot create relationship between volume and assigned host."); //$NON-NLS-1$ //$NON-NLS-2$

			/*
			 * Log the exit before returning
			 */
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME,
						"createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
			}

			// Return because there are no storage volumes.
			return;
		}

		/*
		 * Don't bother doing anything else unless we have an
		 * IDiskManagerService object.
		 */
		if (diskProxy == null) {

			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "The diskProxy was null.  We cannot connect to the TPC to find out which host wwpns that the specified volumes are assigned too."); //$NON-NLS-1$ //$NON-NLS-2$

			/*
			 * Log the exit before returning
			 */
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASSNAME,
						"createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
			}

			// Return because we don't have the diskProxy
			return;
		}

		/*
		 * Get the resources that we need to set
		 */
		ResourceCachingService rcs = Activator.getDefault()
				.getResourceCachingService();
		String[] volumeids = new String[storageVolumes.size()];

		// A null volume leaves a null slot instead of being skipped, so volumeids stays
		// index-aligned with storageVolumes and with the wwpns array returned for it.
		for (int i = 0; i < storageVolumes.size(); i++) {
			if (storageVolumes.get(i) != null) {
				volumeids[i] = storageVolumes.get(i).getProperty("Name").getValue(); //$NON-NLS-1$
			}
		}

		// The filter map is never filled; it is only logged and passed through, so the assignment
		// query runs unfiltered.
		final java.util.HashMap filters = new java.util.HashMap();

		// for debug purpose: generating the parameters string
		String volIDString = null;
		for (int index = 0; index < volumeids.length; index++) {
			if (index == 0)
				volIDString = volumeids[index];
			else
				volIDString = volIDString + ", " + volumeids[index]; //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.logp(
					Level.INFO,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "Calling TPC getStoragevolumeAssignments with parameters:\nvolumeIDs = " + volIDString + "\n" + "filters = " + filters); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}

		
		
		RelationshipInstance[] existingMappings = null;
		try {
			// Fetch every cached volume-to-port mapping so the ones for the volumes in this call
			// can be dropped and rebuilt from the current assignments.
			existingMappings = rcs.getRelationships("mappedTo","StorageVolume","FCPort"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't retrieve the existed FCPort to volume mapping relationships due to RCS exception.", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		//clean up the existing mapping and rebuild them in case the mapping has been updated
        if(existingMappings!=null){
			// Only relationships whose source volume is in volumeids are removed; mappings of
			// other volumes stay untouched. If the fetch failed, nothing is removed and new
			// mappings are added on top of the cached ones.
			for(RelationshipInstance rel:existingMappings){
				String volId  = rel.getSourceReference().getResourceName();
				boolean exist = false;
				for(String tempId:volumeids){
					if(tempId != null && tempId.equals(volId)){
						exist = true;
						break;
					}
				}
				if(exist){
					String relId = rel.getRelationshipId();
					try {
						rcs.removeRelationship(relId);
					} catch (ResourceCachingException e) {
						logger.logp(Level.WARNING, CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't remove the relationship with id " + relId +", Relationship Instance:\n" + rel, e); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
        }
		/*
		 * Call the getStorageVolumeAssignments() method. If any exception
		 * happen, log the corresponding message. Then continue
		 * 
		 */
		HashMap[] wwpns = null;
		try {
			wwpns = diskProxy.getStorageVolumeAssignments(
					volumeids, filters);
		} catch (TPCException e) {
			logger.logp(Level.SEVERE, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve the volume assignment due to TPC Exception.", e); //$NON-NLS-1$
		} catch (TPCRuntimeException e) {
			logger.logp(Level.SEVERE, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve the volume assignment due to TPC Runtime Exception.", e); //$NON-NLS-1$
		}

		/*
		 * If the wwpns array is null, log a warning, then return.
		 */
		if (wwpns == null) {
			logger.logp(
					Level.WARNING,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "The wwpns HashMap or fcports list was empty or null.  SV Uses VS relationships not created."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		/*
		 * Retrieve a list of FC Ports from the Resource Caching Service
		 */
		ResourceInstance[] fcports = null;
		try {
			fcports = rcs.getResources("FCPort"); //$NON-NLS-1$
		} catch (ResourceCachingException e) {
			logger.logp(Level.WARNING, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"Can't retrieve existed FC Port due to RCS Exception.", e); //$NON-NLS-1$
		}

		/*
		 * Check to see that we got a list of ports.
		 */
		if (fcports == null || fcports.length == 0) {
			logger.logp(Level.WARNING, CLASSNAME,
					"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"The fcports array is empty."); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.logp(
					Level.INFO,
					CLASSNAME,
					"createStorageVolumeToFCPortRelationship", "We will traverse through the wwpns hashmap to find the matching fcports."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Memoizes the server lookup per FC port, because several volumes usually share a port. A
		// null result is cached too, but a lookup that throws is not, so it is retried for the
		// next WWPN on that port.
		Map<ResourceInstance, ResourceInstance[]> fcportServCache = new HashMap<ResourceInstance, ResourceInstance[]>();
		
		ResourceCollection mappingCol = new ResourceCollection();
		// Counts entries added to mappingCol: 1 per volume, 2 per Server plus Uses, and 2 per
		// FCPort plus mappedTo. For example, a volume with 3 WWPNs that all resolve to a
		// non-dedicated server adds 1 + 3 * (2 + 2) = 13.
		int mappingCounter = 0;
		// We are traversing through the wwpns array based on the assumption
		// that the #'s of the storage volumes input, the wwpns returned, and
		// the physical array connected up to the host correspond on their
		// indexes.
		for (int i = 0; i < wwpns.length; i++) {
			// wwpns[i] holds the assignments for storageVolumes.get(i), so both arrays must keep
			// the same order.
			ResourceInstance relatedVolume = storageVolumes.get(i);

			mappingCol.addResourceInstance("StorageVolume", relatedVolume); //$NON-NLS-1$
			mappingCounter++;
			// Traverse through this current HashMap in the wwpns array getting
			// the WWPN values.
			Iterator wwpndit = wwpns[i].keySet().iterator();
			while (wwpndit.hasNext()) {
				// Get the WWPN at the iterator.
				Object wwpn = wwpndit.next();

				// The keys of each assignment map are WWPN strings; the values are not used.
				String currentWWPN = (String) wwpn;

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASSNAME,
							"createStorageVolumeToFCPortRelationship", "Search for volume [" + relatedVolume.getResourceName() + "] to WWPN [" + currentWWPN + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				// This will keep track of the fcport we find that this wwpn
				// corresponds to.
				ResourceInstance foundFcport = null;
				/*
				 * Get the FCPort resource that this WWPN is assigned to and
				 * search the current wwpn for a match with the permanentAddress
				 * property of the fcport resource.
				 */
				if (fcports != null) {
					for (ResourceInstance fcport : fcports) {
						String permanentAddress = fcport.getProperty(
								"PermanentAddress").getValue(); //$NON-NLS-1$
						Property networkAddressesProp = fcport.getProperty("NetworkAddresses"); //$NON-NLS-1$
						String networkAddresses = null;
						if(networkAddressesProp != null){
							networkAddresses = networkAddressesProp.getValue();
						}						
						// A port matches if its PermanentAddress equals the WWPN ignoring case, or
						// if the upper-cased NetworkAddresses text contains the WWPN anywhere. The
						// first matching port wins.
						if (permanentAddress.equalsIgnoreCase(currentWWPN) || (networkAddresses != null && networkAddresses.toUpperCase().contains(currentWWPN))) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(
										Level.FINEST,
										CLASSNAME,
										"createStorageVolumeToFCPortRelationship", "the wwpn of " + wwpn + " is same with the permanentAddress of " + permanentAddress); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							foundFcport = fcport;

							break;
						}
					}
				}

				if (foundFcport != null) {
					/*
					 * Check the FCPort Server container to determine if the FC
					 * Port has a Dedicated Server container. If so, we cannot
					 * add the relationship from the server to the storage
					 * volume.
					 */
					ResourceInstance[] fcportServ = null;
					if(fcportServCache.containsKey(foundFcport)){
						fcportServ=fcportServCache.get(foundFcport);
					} else {
						try {
							fcportServ = rcs.getRelatedResources(
									foundFcport.getResourceReference(),
									"contains", "Server"); //$NON-NLS-1$//$NON-NLS-2$
							fcportServCache.put(foundFcport,fcportServ);
						} catch (ResourceCachingException e) {
							logger.logp(
									Level.WARNING,
									CLASSNAME,
									"createStorageVolumeToFCPortRelationship", "Can't retrieve server container from FC Port due to RCS Exception.", e); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					/*
					 * If there is no dedicated server and we found the fcport,
					 * create the uses relationship from the server
					 * to the volume.
					 */
					if (fcportServ != null && fcportServ.length > 0
							&& fcportServ[0].getProperty("Dedicated") == null) { //$NON-NLS-1$
						if (logger.isLoggable(Level.INFO)) {
							logger.logp(Level.INFO, CLASSNAME,
									"createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
									"Found a match between fcport " //$NON-NLS-1$
											+ foundFcport.getResourceName()
											+ " and " + volumeids[i]); //$NON-NLS-1$

						}
						
						mappingCol.addResourceInstance("Server", fcportServ[0]); //$NON-NLS-1$
						// Create relationship between the server and the
						// storagevolume
						addRelationship(mappingCol, fcportServ[0], "Uses", //$NON-NLS-1$
								relatedVolume);
						mappingCounter = mappingCounter + 2;
					}//end of if
				} else {
					/*
					 * We did not find an FC Port.  We need to add a placeholder
					 * FC Port resource instance.
					 */
					foundFcport = new ResourceInstance(currentWWPN, null, "FCPort");
					try{
						foundFcport.setProperty(new Property("Name", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("DeviceID", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("PermanentAddress", new String(currentWWPN), 1)); //$NON-NLS-1$
						foundFcport.setProperty(new Property("Speed", new Long(0), 8));
						foundFcport.setProperty(new Property("PortType", new Short("0"), 6));						
					} catch(ResourceCollectionException rce){
						// The placeholder is still added with whatever properties were set before
						// the failure.
						logger.logp(Level.WARNING,
								CLASSNAME, "createStorageVolumeToFCPortRelationship", "Can't set property for place holder FC Port due to RCS Exception.",rce);
					}
				}//else
				
				mappingCol.addResourceInstance("FCPort", foundFcport); //$NON-NLS-1$
				addRelationship(mappingCol, relatedVolume,
						"mappedTo", foundFcport); //$NON-NLS-1$
				
				mappingCounter = mappingCounter + 2;
			} // End Inner While iteration through the HashMap keyset
			
			// The count is checked only after a whole volume, so a batch closes at the first
			// volume boundary at or past 5000 entries and may exceed that by one volume's entries.
			if (mappingCounter >= RC_FLUSH_THRESHOLD){
				mappingCounter = 0;
				resultList.add(mappingCol);
				mappingCol = new ResourceCollection();
			}
		} // End Outer For loop through the wwpns array
		
		// Flushes the last partial batch; when the count is zero, the last batch already went into
		// resultList above.
		if (mappingCounter > 0){
			resultList.add(mappingCol);
		}
		
		// Batches are integrated in order. The catch sits outside the loop, so one failure skips
		// every batch after it.
		try{
			for(ResourceCollection col: resultList){
				this.IntegrateStorageData(col, attributes);
			}
		} catch (DiscoveryIntegratorException die){
			logger.logp(Level.SEVERE, CLASSNAME, "createStorageVolumeToFCPortRelationship", //$NON-NLS-1$
					"RCS exception occur when integrate the mapping data.", die); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, "createStorageVolumeToFCPortRelationship"); //$NON-NLS-1$
		}

		return;
	}

	/**
	 * Retrieve the list of CIMOMs that manage switches.
	 */
	private List<CIMOM> getCIMOMsForSwitch(IFabricManagerService service,
			String switchIdFilter) {

		String methodName = "getCIMOMsForSwitch"; //$NON-NLS-1$
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, "getCIMOMsForSwitch"); //$NON-NLS-1$
		}

		// define the returned value
		List<CIMOM> switchCimomList = new ArrayList<CIMOM>();
		try {
			CIMOM[] cimoms = service.getCIMOMs();
			logger
					.logp(Level.FINEST, CLASSNAME, methodName,
							"the managed CIMOMs : " + Arrays.asList(cimoms)); //$NON-NLS-1$

			for (CIMOM cimom : cimoms) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASSNAME, methodName,
							"retrieving devices for cimom : " + cimom.getServiceUrl()); //$NON-NLS-1$
				}
				/**
				 * Get the devices that are managed by this cimom.
				 */
				List managedDevices = service.getCIMOMtoDevices(cimom
						.getServiceUrl());
				if (managedDevices != null && managedDevices.size() > 0) {
					// traverse through each device
					for (int i = 0; i < managedDevices.size(); i++) {
						// Each device entry is a String array with the device type at index 0 and
						// the device id at index 1.
						String[] deviceInfo = (String[]) managedDevices.get(i);
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASSNAME, methodName,
									"retriev a device : " + Arrays.asList(deviceInfo)); //$NON-NLS-1$
						}
						// the first element of deviceInfo is the device type,
						// the second one is the device id
						if (deviceInfo[0].equalsIgnoreCase("Switch")) { //$NON-NLS-1$
							// A CIMOM is added once for every matching switch, so a CIMOM managing
							// several switches appears several times in the result when no filter
							// is given.
							if (switchIdFilter == null) {
									switchCimomList.add(cimom);
							} else if (deviceInfo[1].equalsIgnoreCase(switchIdFilter)) {
									switchCimomList.add(cimom);
							} else {
								if (logger.isLoggable(Level.FINEST)) {
									logger.logp(Level.FINEST, CLASSNAME, methodName,
											"not match it when the filter is not null"); //$NON-NLS-1$
								}
							}
						}

					} // end of inner loop for each device
				} else {
					logger
							.logp(
									Level.WARNING,
									CLASSNAME,
									methodName,
									"CIMOM " + cimom.getServiceUrl() + " didn't have any device managed , please run rmdatasource and mkdatasource for the cimom"); //$NON-NLS-1$ //$NON-NLS-2$
				}

			} // end of for loop through the CIMOMs

		} catch (TPCServerException ex) {
			// We will just log the exception and return the CIMOMs found so far
			logger.throwing(CLASSNAME, "getCIMOMsForSwitch", ex); //$NON-NLS-1$ 

		} catch (TPCRemoteException ex) {
			// We will just log the exception and return the CIMOMs found so far
			logger.throwing(CLASSNAME, "getCIMOMsForSwitch", ex); //$NON-NLS-1$ 
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, "getCIMOMsForSwitch"); //$NON-NLS-1$
		}
		return switchCimomList;
	}

    /**
     * Returns a map that may hold MachineType, Model, SerialNumber and NodeName. It returns an
     * empty map, with no CLI call made, when sshRSAp is null. V840, SVC and SVC_BFN devices are
     * read through lsnode. Other types use lsenclosure and fall back to lsnode when it returns no
     * rows.
     */
    private Map<String, String> RefreshMTMSbySSH(ResourceCachingService rcs,
            ResourceInstance storageRI, ResourceInstance sshRSAp, SCDeviceType deviceType) {
        final String METHOD = "RefreshMTMSbySSH";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, "RefreshMTMSbySSH");
        }

        Map<String, String> mtmsMap = new HashMap<String, String>();
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(
                    Level.FINEST,
                    CLASSNAME,
                    METHOD,
                    "[TPC Inventory] [SSH] SVC family device found and will try to refresh MTMS from SSH.");
        }
        if (sshRSAp == null) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH] No SSH RSAP found. Ignore the SSH CLI retrieval.");
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, METHOD, "Empty Map");
            }
            return mtmsMap;
        }

        /* Get the cli service through activator */
        ISVCCLIService cliSvc = Activator.getDefault().getIsvcliService();

        String sshMachineType = null;
        String sshModel = null;
        String sshSerial = null;

        String sshAccessInfo = sshRSAp.getProperty("AccessInfo").getValue();
        // -1 never counts as success, so a job that throws is treated as failed.
        int sshRC = -1;
        int cliRC = -1;

        // These device types are read through lsnode instead of lsenclosure
        if (deviceType == SCDeviceType.FLASHSYSTEM_V840
                || deviceType == SCDeviceType.SAN_VOLUME_CONTROLLER
                || deviceType == SCDeviceType.SVC_BFN) {
            mtmsMap = RefreshMTMSbySSHForDallas(sshAccessInfo, deviceType);
        }
        else {

            ISVCCLIJob job = cliSvc.executeCLI(sshAccessInfo, "lsenclosure");

            List<Map<String, String>> resultMap = null;
            try {
                /* get the result */
                sshRC = job.getSSHConnCode();
                cliRC = job.getCLIReturnCode();
                // The SSH code must be 1 and the CLI code 0. Anything else leaves resultMap null,
                // which sends the code to the lsnode path in the else branch below.
                if (sshRC == 1 && cliRC == 0) {
                    resultMap = job.getResultAsMap();
                }
            } catch (InterruptedException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH] CLI service exceution interrupted", e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH] CLI service exceution error", e);
            }

            if (resultMap != null && resultMap.size() > 0) {
                // This map is filled only for FLEX_V7000, so for other types the lookup below is
                // never reached. Two enclosures with the same serial keep the later one.
                Map<String, ResourceInstance> SN2EnclosureMap = new HashMap<String, ResourceInstance>();
                if (deviceType == SCDeviceType.FLEX_V7000) {
                    List<ResourceInstance> storageEnclosures = ResourceDBUtils.getRelatedRIs(rcs,
                            storageRI, "contains", "StoragePlatform");
                    if (storageEnclosures != null) {
                        for (ResourceInstance encri : storageEnclosures) {
                            if (encri.getProperty("SerialNumber") != null
                                    && encri.getProperty("SerialNumber").getValue() != null) {
                                SN2EnclosureMap.put(encri.getProperty("SerialNumber").getValue(),
                                        encri);
                            }
                            else {
                                logger.logp(
                                        Level.WARNING,
                                        CLASSNAME,
                                        METHOD,
                                        "[TPC Inventory] One of the storage platform doesn't have serial number, or serial number value is null. OID:"
                                                + encri.getResourceId());
                            }
                        }
                    }
                }

                for (Map<String, String> line : resultMap) {
                    String enclosureID = line.get("id");
                    String serialNum = line.get("serial_number");
                    String MTM = line.get("product_MTM");
                    String enclosureType = line.get("type");

                    // For Flex V7000, store the enclosure ID on the matching storage enclosure
                    if (enclosureID != null && serialNum != null
                            && deviceType == SCDeviceType.FLEX_V7000) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(
                                    Level.FINEST,
                                    CLASSNAME,
                                    METHOD,
                                    "[TPC Inventory] [SSH] Search for enclosure ID [" + enclosureID
                                            + "] with Serial [" + serialNum
                                            + "] in storage enclosures");
                        }
                        // The enclosure is matched by serial number, not by enclosure ID.
                        ResourceInstance foundEnclosure = SN2EnclosureMap.get(serialNum);
                        if (foundEnclosure != null) {
                            try {
                                // A non-numeric id is caught below, so this enclosure is skipped
                                // and the loop carries on with the next row.
                                foundEnclosure.setProperty(new Property(
                                        "EnclosureID", Long
                                                .valueOf(Long.parseLong(enclosureID)),
                                        11));
                                // A failed property set or cache change is logged only, and the
                                // MTMS lookup still goes ahead.
                                rcs.changeResource(foundEnclosure);
                            } catch (ResourceCachingException e) {
                                logger.logp(
                                        Level.WARNING,
                                        CLASSNAME,
                                        METHOD,
                                        "[TPC Inventory] RCS exception occur when change the storage enclosure property.",
                                        e);
                            } catch (NumberFormatException e) {
                                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                                        "[TPC Inventory] EnclosureID not a number:" + enclosureID,
                                        e);
                            } catch (ResourceCollectionException e) {
                                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                                        "[TPC Inventory] RCS exception occur when set the property",
                                        e);
                            }
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.logp(Level.FINEST, CLASSNAME, METHOD,
                                        "[TPC Inventory] [SSH] Found enclosure ID [" + enclosureID
                                                + "] with Serial [" + serialNum
                                                + "] have a match of " + foundEnclosure
                                                        .getResourceName());
                            }
                        }
                    }
                    if (enclosureType != null && enclosureType.equalsIgnoreCase("control")) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD,
                                    "[TPC Inventory] [SSH] Found the fist control enclosure");
                        }
                        // The MTM is split at its first hyphen, so "1234-ABC" gives MachineType
                        // "1234" and Model "ABC". A value with no hyphen, or a control row with no
                        // product_MTM, fails here. The loop does not break, so the last control
                        // row sets all three values.
                        sshMachineType = MTM.substring(0, MTM.indexOf("-"));
                        sshModel = MTM.substring(MTM.indexOf("-") + 1);
                        sshSerial = serialNum;

                    }
                }
            } else {
                logger.logp(
                        Level.WARNING,
                        CLASSNAME,
                        METHOD,
                        "[TPC Inventory] [SSH] No result map returned from CLI. Try to read lsnode");
                // This is the fallback when lsenclosure gives nothing. The ssh* locals then stay
                // null, so the checks below keep the lsnode values rather than overwriting them.
                mtmsMap = RefreshMTMSbySSHForDallas(sshAccessInfo, deviceType);
            }

            // Each key is added only when a control enclosure was seen. With no control row the
            // map stays without MTMS keys.
            if (sshMachineType != null) {
                mtmsMap.put("MachineType", sshMachineType);
            }

            if (sshModel != null) {
                mtmsMap.put("Model", sshModel);
            }

            if (sshSerial != null) {
                mtmsMap.put("SerialNumber", sshSerial);
            }
        }

        // This runs for every device type, including those read through lsnode. It only adds
        // NodeName and never touches the MTMS keys.
        ISVCCLIJob nodenameJob = cliSvc.executeCLI(sshAccessInfo, "svcinfo lscluster");
        List<Map<String, String>> NodeNameResultMap = null;
        try {
            /* get the result */
            sshRC = nodenameJob.getSSHConnCode();
            cliRC = nodenameJob.getCLIReturnCode();
            if (sshRC == 1 && cliRC == 0) {
                NodeNameResultMap = nodenameJob.getResultAsMap();
            }
        } catch (InterruptedException e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD,
                    "[TPC Inventory] [SSH] CLI service exceution interrupted", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD,
                    "[TPC Inventory] [SSH] CLI service exceution error", e);
        }

        if (NodeNameResultMap != null && NodeNameResultMap.size() > 0) {
            for (Map<String, String> nodeline : NodeNameResultMap) {
                String nodenameValue = nodeline.get("name");
                if (nodenameValue != null && nodenameValue.isEmpty() == false) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD,
                                "[TPC Inventory] [SSH] Setting the Cluster Name to "
                                        + nodenameValue + " by CLI service.");
                    }
                    // Only the first row with a non-empty name is used.
                    mtmsMap.put("NodeName", nodenameValue);
                    break;
                }
            }
        } else {
            logger.logp(Level.WARNING, CLASSNAME, METHOD,
                    "[TPC Inventory] [SSH] No result map returned for CLI of Nodename.");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD);
        }

        return (mtmsMap);
    }

    /**
     * Reads MTMS from the configuration node through lsnode and lsnodevpd. Every failure returns
     * an empty map and is logged, and nothing is thrown.
     */
    private Map<String, String> RefreshMTMSbySSHForDallas(String sshAccessInfo, SCDeviceType deviceType) {
        final String METHOD = "RefreshMTMSbySSHForDallas";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASSNAME, METHOD, sshAccessInfo);
        }

        Map<String, String> mtmsMap = new HashMap<String, String>();
        ISVCCLIService cliSvc = Activator.getDefault().getIsvcliService();
        String sshSerial = null;

        ISVCCLIJob job = cliSvc.executeCLI(sshAccessInfo, "svcinfo lsnode");
        int sshRC = -1;
        int cliRC = -1;
        List<Map<String, String>> resultMap = null;
        try {
            /* get the result */
            sshRC = job.getSSHConnCode();
            cliRC = job.getCLIReturnCode();
            if (sshRC == 1 && cliRC == 0) {
                resultMap = job.getResultAsMap();
            }
        } catch (InterruptedException e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD,
                    "[TPC Inventory] [SSH] CLI service exceution interrupted", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD,
                    "[TPC Inventory] [SSH] CLI service exceution error", e);
        }

        if (resultMap != null && resultMap.size() > 0) {
            // Find the id of the configuration node
            String nodeid = null;
            // No break here, so if several rows report config_node "yes", the last one wins.
            for (Map<String, String> nodemap : resultMap) {
                if (nodemap.containsKey("config_node")
                        && nodemap.get("config_node").trim().equalsIgnoreCase("yes")
                        && nodemap.containsKey("id")) {
                    nodeid = nodemap.get("id");
                }
            }
            // Without a configuration node id, the per-node commands cannot be built.
            if (nodeid == null) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH]node id not found, the nodes info : " + resultMap);
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASSNAME, METHOD, mtmsMap);
                }
                return mtmsMap;
            }

            List<String> cliList = new ArrayList<String>();
            cliList.add("svcinfo lsnode " + nodeid);
            cliList.add("svcinfo lsnodevpd " + nodeid);
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH]Execute cli " + cliList);
            }
            // Both commands go in one job so their results come back in order: index 0 is lsnode,
            // index 1 is lsnodevpd.
            job = cliSvc.executeCLI(sshAccessInfo, cliList, SVCConnToken.NORMAL, true);
            resultMap = null;
            String MTM = null;
            try {
                sshRC = job.getSSHConnCode();
                cliRC = job.getCLIReturnCode();
                // A length of exactly 2 guarantees both result indices exist before they are read.
                if (sshRC == 1 && cliRC == 0 && job.getResultsLength() == 2) {
                    if (job.getResultAsMap(0) != null && job.getResultAsMap(1) != null) {
                        // Only the first row of each result is read.
                        MTM = (String) ((Map) job.getResultAsMap(0).get(0)).get("product_mtm");
                        sshSerial = (String) ((Map) job.getResultAsMap(1).get(0))
                                .get("system_serial_number");
                    } else {
                        logger.logp(Level.WARNING, CLASSNAME, METHOD,
                                "[TPC Inventory] [SSH]return info incorrect for " + cliList);
                    }
                } else {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD,
                            "[TPC Inventory] [SSH] error when execute cli : " + cliList
                                    + ", the connection result :" + sshRC
                                    + ", the execute result : " + cliRC
                                    + ", the cli result length : " + job.getResultsLength());
                }
            } catch (InterruptedException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH] CLI service exceution interrupted :" + cliList, e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.logp(Level.WARNING, CLASSNAME, METHOD,
                        "[TPC Inventory] [SSH] CLI service exceution error :" + cliList, e);
            }

            // All three keys are set together or none at all. An empty MTM or serial counts as
            // missing. A non-empty MTM still needs a hyphen for the split below.
            if (MTM != null && !MTM.isEmpty() && sshSerial != null && !sshSerial.isEmpty()) {
                mtmsMap.put("MachineType", MTM.substring(0, MTM.indexOf("-")));
                mtmsMap.put("Model", MTM.substring(MTM.indexOf("-") + 1));
                mtmsMap.put("SerialNumber", sshSerial);
            } else {
                logger.logp(Level.SEVERE, CLASSNAME, METHOD,
                        "MTMS info missing : MTM -- " + MTM + ",Serial -- " + sshSerial);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, METHOD, mtmsMap);
            }
            return mtmsMap;
        }

        logger.logp(Level.WARNING, CLASSNAME, METHOD,
                "[TPC Inventory] [SSH] No result map returned from CLI.");
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASSNAME, METHOD, mtmsMap);
        }
        return mtmsMap;
    }

	/**
	 * Returns the SSH RSAP for the subsystem, or null. A hosted RSAP whose address matches none of
	 * tpcStorageIPs is moved to the new address along with its credential. If none is hosted, an
	 * orphan RSAP matching any of the addresses is linked to the subsystem through collection.
	 */
	private ResourceInstance getSSHRSAP(ResourceCachingService rcs, ResourceInstance subsystem,
			String[] tpcStorageIPs, ResourceCollection collection) {

		String METHOD = "getSSHRSAP";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);

		ResourceInstance SSHRSAP = null;
		// An empty array makes a caching failure look like "no RSAP found" instead of failing the
		// loop.
		ResourceInstance[] saps = new ResourceInstance[0];
		try {
			saps = rcs.getRelatedResources(subsystem.getResourceReference(), "hosts",
					"RemoteServiceAccessPoint");
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"[TPC Inventory] Resource caching service returns error when search for ssh rsap from storage.",
					e);
		}
		for (ResourceInstance sapInstance : saps) {
			Property accessClassProperty = sapInstance.getProperty("accessClass");
			if (null != accessClassProperty) {
				String className = accessClassProperty.getValue();
				if ("com.ibm.usmi.systems.accesspoint.ssh.sshsap".equals(className)) {
					if (logger.isLoggable(Level.FINEST))
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"[TPC Inventory] Find existed SSH RSAP from storagesubsystem.");
					SSHRSAP = sapInstance;
					break;
				}
			}
		}
		if (SSHRSAP != null) {
			String sshIP = SSHRSAP.getProperty("IPAddress").getValue();
			String[] formattedIPs = new String[tpcStorageIPs.length];
			// One case-insensitive match between a formatted address and the stored one leaves the
			// RSAP untouched.
			boolean ipchanged = true;
			for (int i = 0; i < tpcStorageIPs.length; i++) {
				String formattedIP = IpAddrUtil.getManageableIPAddress(tpcStorageIPs[i].trim());
				if (formattedIP.equalsIgnoreCase(sshIP)) {
					ipchanged = false;
					break;
				}
				// This slot is filled only for addresses before a match. Sorting runs only when
				// nothing matched, so by then every slot is set.
				formattedIPs[i] = formattedIP;
			}
			if (!ipchanged) {
				if (logger.isLoggable(Level.FINER))
					logger.exiting(CLASSNAME, METHOD);
				return SSHRSAP;
			}
			formattedIPs = SVCServiceUtils.sortIPs(formattedIPs);
			// tpcStorageIPs must be non-empty here. The new address is the first one after
			// sorting, whatever order TPC reported.
			String newip = formattedIPs[0];

			// update the credential here
			String oldSSHAccessInfo = SSHRSAP.getProperty("AccessInfo").getValue();
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] the ip of storage is changed from "
						+ oldSSHAccessInfo + " to " + newip);

			String accessInfoIP = newip;
			if (accessInfoIP.contains(":") && accessInfoIP.indexOf("[") == -1) {
				accessInfoIP = "[" + accessInfoIP + "]";
			}
			String newSSHAccessInfo = new StringBuilder().append("http://").append(accessInfoIP).append(":")
					.append(SSH_RSAP_PORT).append("/").toString();
			// Credentials are keyed by the old AccessInfo, so they must be read and removed here,
			// before the properties below replace AccessInfo. After that the old key can no longer
			// be found.
			Map<String, String> credMap = CredentialUtil.getCredentials(oldSSHAccessInfo, 2);
			String uid = null;
			String keyfile = null;
			String keypassphrass = null;
			if ((credMap != null) && (!credMap.isEmpty())) {
				uid = credMap.get("CRED_UID");
				keyfile = credMap.get("CRED_KEYFILE");
				keypassphrass = credMap.get("CRED_PASSPHRASE");
				// remove the old credential
				boolean oldCredRemoved = CredentialUtil.removeCredentials(oldSSHAccessInfo, 2);
				if (!oldCredRemoved)
					logger.logp(Level.WARNING, CLASSNAME, METHOD, "Failed to remove cerdential for "
							+ oldSSHAccessInfo);
			} else {
				logger.logp(Level.WARNING, CLASSNAME, METHOD, "No credential found in rsap " + SSHRSAP);
			}

			SSHRSAP.setExistence(true);
			try {
				SSHRSAP.setProperty(new Property("Name", newSSHAccessInfo, 1));
				SSHRSAP.setProperty(new Property("DisplayName", newSSHAccessInfo, 1));
				SSHRSAP.setProperty(new Property("AccessInfo", newSSHAccessInfo, 1));
				SSHRSAP.setProperty(new Property("IPAddress", newip, 1));
				rcs.changeResource(SSHRSAP);
			} catch (ResourceCollectionException e) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"[TPC Inventory] RCS error when update the collection.", e);
				newSSHAccessInfo = oldSSHAccessInfo;
			} catch (ResourceCachingException e) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"[TPC Inventory] RCS error when update the collection.", e);
				newSSHAccessInfo = oldSSHAccessInfo;
			}
			// uid is null when no credential was found above, and then nothing is saved under the
			// new AccessInfo. When the access point could not be changed, the credential goes back
			// under the old AccessInfo that the cached access point still has.
			if (uid != null) {
				boolean credCreated = CredentialUtil
						.saveCredential(newSSHAccessInfo, uid, keyfile, keypassphrass);
				if (!credCreated)
					logger.logp(Level.WARNING, CLASSNAME, METHOD, "Failed to create cerdential for "
							+ newSSHAccessInfo);
			}

		} else {
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"[TPC Inventory] Can't find SSH RSAP from storagesubsystem :"
								+ subsystem.getResourceName());

			String accessfilterString = "";
			for (String ip : tpcStorageIPs) {
				String formattedIP = IpAddrUtil.getManageableIPAddress(ip.trim());
				if (formattedIP == null)
					continue;
				if (!accessfilterString.isEmpty())
					accessfilterString = accessfilterString + " OR ";
				if (formattedIP.contains(":")) {
					formattedIP = "[" + formattedIP + "]";
				}
				accessfilterString = new StringBuilder().append(accessfilterString)
						.append("AccessInfo='http://").append(formattedIP).append(":").append(SSH_RSAP_PORT).append("/'")
						.toString();
			}

			String rcsQuery = "AccessClass='com.ibm.usmi.systems.accesspoint.ssh.sshsap' AND ("
					+ accessfilterString + ")";
			ResourceListCriteria listCriteria = new ResourceListCriteria();

			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD,
						"[TPC Inventory] Searching for orphan RSAP in IP address query: " + rcsQuery);

			listCriteria.addResourceFilter(new ResourceFilter("RemoteServiceAccessPoint", null, rcsQuery));

			// An empty array keeps a failed query from reaching the match check as an error.
			ResourceInstance[] rsaps = new ResourceInstance[0];
			try {
				rsaps = rcs.getResources(listCriteria);
			} catch (ResourceCachingException e) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"[TPC Inventory] RCS error when retrieve orphan RSAPs.", e);
			}

			if ((rsaps != null) && (rsaps.length > 0)) {
				// When several orphans match, only the first is used.
				SSHRSAP = rsaps[0];
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASSNAME, METHOD,
							"[TPC Inventory] Found ssh rsap : " + SSHRSAP);

				collection.addResourceInstance("RemoteServiceAccessPoint", SSHRSAP);
				// The subsystem gets both a hosts and an accessedVia link to the RSAP, each marked
				// Primary.
				RelationshipInstance sshhosts = new RelationshipInstance(null, "hosts");

				sshhosts.setSourceReference(subsystem);
				sshhosts.setTargetReference(SSHRSAP);
				try {
					sshhosts.setProperty(new Property("Primary", Boolean.TRUE, 15));
				} catch (ResourceCollectionException e) {
					logger.logp(Level.SEVERE, CLASSNAME, METHOD,
							"[TPC Inventory] RCS error when set ssh rsap hosts rel in primary.", e);
				}

				collection.addRelationshipInstance("hosts", sshhosts);
				RelationshipInstance sshaccessedVia = new RelationshipInstance(null, "accessedVia");

				sshaccessedVia.setSourceReference(subsystem);
				sshaccessedVia.setTargetReference(SSHRSAP);
				try {
					sshaccessedVia.setProperty(new Property("Primary", Boolean.TRUE, 15));
				} catch (ResourceCollectionException e) {
					logger.logp(Level.SEVERE, CLASSNAME, METHOD,
							"[TPC Inventory] RCS error when set ssh accessedvia rel in primary.", e);
				}

				collection.addRelationshipInstance("accessedVia", sshaccessedVia);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, METHOD);
		}
		return SSHRSAP;
	}

	/**
	 * Looks up StoragePlatforms whose ManagementIPs contain any of the addresses. Each address
	 * goes through InetAddress first, which may do a DNS lookup for host names. If resolution
	 * fails, the trimmed input is used as it is. A caching error gives an empty array.
	 */
	private ResourceInstance[] getStoragePlatformFromMGMTIP(String[] ipaddrs) {
		String METHOD = "getStoragePlatformFromMGMTIP";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, ipaddrs);

		ResourceCachingService rcs = Activator.getDefault().getResourceCachingService();
		InetAddress addr = null;

		String mgmtipFilterString = "";
		for (int i = 0; i < ipaddrs.length; i++) {
			String ipAddress = ipaddrs[i].trim();
			try {
				addr = InetAddress.getByName(ipAddress);
				ipAddress = addr.getHostAddress();
			} catch (UnknownHostException e) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD, "failed to init InetAddress for ip : "
						+ ipAddress, e);
			}

			if (mgmtipFilterString.isEmpty()) {
				mgmtipFilterString = "ManagementIPs array-contains '" + ipAddress + "'";
			} else {
				mgmtipFilterString = mgmtipFilterString + "OR " + "ManagementIPs array-contains '"
						+ ipAddress + "'";
			}

		}

		ResourceListCriteria rcsCriteria = new ResourceListCriteria("StoragePlatform");
		rcsCriteria
				.addResourceFilter(new ResourceFilter("StoragePlatform", null, mgmtipFilterString));
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "the resource creteria " + rcsCriteria);
		ResourceInstance[] findExistedMEP = new ResourceInstance[0];
		try {
			findExistedMEP = rcs.getResources(rcsCriteria);
		} catch (ResourceCachingException e) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"RCS exeption found when trying to get a related Storage Platform", e);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, Arrays.asList(findExistedMEP));

		return findExistedMEP;
	}

	/**
	 * CIMOMs are discovered one at a time. A single unreachable or failed CIMOM is only reported
	 * as a partial failure, but a thrown TPC or caching exception stops the rest.
	 */
	private void discoverFabric(IFabricManagerService fabricProxy, CIMOM[] cimoms)
			throws TPCRemoteException, ResourceCachingException {
		String METHOD = "discoverFabric";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, METHOD);
		}
		for (CIMOM cimom : cimoms) {
			discoverCimom(fabricProxy, cimom);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
	}

	/**
	 * Returns true only when the CIMOM is reachable and its discovery job ends with status 1.
	 * waitForJobToComplete blocks until the job finishes.
	 */
	private boolean discoverCimom(IFabricManagerService fabricProxy, CIMOM cimom)
			throws TPCRemoteException, ResourceCachingException {
		String METHOD = "discoverCimom";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, METHOD);
		}
		boolean isReachable = isReachable(fabricProxy, cimom);
		// If unreachable, report a partial failure.
		if (!isReachable) {
			String message = "The cimom "
					+ cimom.getServiceUrl()
					+ " is unavailable, the switch managed by this cimom are in unknown state, please check the switch and provider status and retry";

			reportPartialFailure(message);
		} else {
			TPCAsyncResult job = fabricProxy.discoverDevicesFromCIMOM(new String[] { cimom
					.getServiceUrl() });
			TPCAsyncResult jobResult = fabricProxy.waitForJobToComplete(job.getJobId());
			if (jobResult.getStatus() != 1) {
				String message = "[TPC Inventory] The cimom discover call is not successful. Returned status:"
						+ jobResult.getStatus();
				logger.logp(Level.WARNING, CLASSNAME, METHOD, message);
				reportPartialFailure(message);
				isReachable = false;
			} else {
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASSNAME, METHOD,
							"[TPC Inventory] The cimom discovery is successful.");
				isReachable = true;
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, METHOD);
		}
		return isReachable;

	}

	/**
	 * Writes the token "TOMAP=<farmOid>,<tid>" into SourceTokens, e.g. farm "F1" and tid 7 give
	 * "TOMAP=F1,7". An existing token for the same farm is replaced, and tokens of other farms are
	 * kept. If tid or farmOid is null, this only logs.
	 */
	private void setSourceTokenProperty(Integer tid, ResourceInstance resource) {
		String METHOD = "setSourceTokenProperty";

		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, new Object[] { tid, resource });

		if (tid != null) {
			if (farmOid != null) {
				if (logger.isLoggable(Level.FINER))
					logger.logp(Level.FINE, CLASSNAME, METHOD,
							"[TPC INVENTORY]set TID " + tid + " in source token for resource --> " + resource);

				String tidToken = String.format("%s=%s,%s", "TOMAP", farmOid, tid);
				Property tokensProp = resource.getProperty("SourceTokens");
				if (tokensProp != null && ((String[]) tokensProp.getValueObject()).length != 0) {
					// replace an existing TOMAP token for this farm, or append a new one
					String[] tokens = (String[]) tokensProp.getValueObject();
					boolean isTidTokenFound = false;
					for (int i = 0; i < tokens.length; i++) {
						// The prefix includes the trailing comma, so a farm "F1" never matches a
						// token for farm "F12".
						if (tokens[i] != null && tokens[i].startsWith("TOMAP=" + farmOid + ",")) {
							tokens[i] = tidToken;
							isTidTokenFound = true;
							break;
						}
					}
					if (!isTidTokenFound) {
						List<String> tokenList = new ArrayList<>(Arrays.asList(tokens));
						tokenList.add(tidToken);
						tokens = tokenList.toArray(new String[0]);
					}

					try {
						// If this constructor throws, tokensProp still holds the original
						// property, and the unchanged tokens are written back below.
						tokensProp = new Property("SourceTokens", tokens, 20);
					} catch (ResourceCollectionException e) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"[TPC INVENTORY]Failed to construct source token property", e);
					}
				} else {
					// no source token yet, create a new one with the TID
					try {
						tokensProp = new Property("SourceTokens", new String[] { tidToken }, 20);
					} catch (ResourceCollectionException e) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD,
								"[TPC INVENTORY]Failed to construct source token property", e);
					}
				}
				if (tokensProp != null) {
					if (logger.isLoggable(Level.FINEST))
						logger.logp(Level.FINEST, CLASSNAME, METHOD,
								"[TPC INVENTORY]setting source token in resource : " + tokensProp);
					try {
						resource.setProperty(tokensProp);
					} catch (ResourceCollectionException e) {
						logger.logp(Level.SEVERE, CLASSNAME, METHOD,
								"[TPC INVENTORY]Exception when setting source token", e);
					}
				} else {
					logger.logp(Level.WARNING, CLASSNAME, METHOD,
							"[TPC INVENTORY]Failed to generate source token property");
				}
			} else {
				logger.logp(Level.WARNING, CLASSNAME, METHOD,
						"[TPC INVENTORY]Farm Oid not found, the TID Source Token is not set");
			}
		} else {
			logger.logp(Level.WARNING, CLASSNAME, METHOD,
					"[TPC INVENTORY]TID not found for instance : " + resource);
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD);
	}

	/**
	 * Only the first status is checked, since one CIMOM is tested. LOGIN_FAILED counts as
	 * reachable. A null or empty status array counts as unreachable.
	 */
	private boolean isReachable(IFabricManagerService fabricProxy, CIMOM cimom)
			throws TPCServerException, TPCRemoteException {
		String METHOD = "isReachable";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, METHOD);
		}
		boolean result = false;
		CIMOMConnectionStatus[] statuses = fabricProxy.testCIMOMConnection(new CIMOM[] { cimom });
		if (statuses != null && statuses.length != 0) {
			if (!statuses[0].isSuccess()) {
				// a failed login still means the CIMOM answered
				if (statuses[0] == CIMOMConnectionStatus.LOGIN_FAILED) {
					logger.logp(Level.FINEST, CLASSNAME, METHOD,
							"testCIMOMConnection return LOGIN_FAILED ,but we think is reasonable ");
					result = true;
				} else {
					logger.logp(Level.SEVERE, CLASSNAME, METHOD, "the cimon " + cimom.getServiceUrl()
							+ " can't be reachable as the status is " + statuses[0].toString());
				}
			} else {
				result = true;
			}
		} else {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD,
					"can't get any statuses from testCIMOMConnection for" + cimom.getServiceUrl());
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, METHOD);
		}
		return result;
	}

}
