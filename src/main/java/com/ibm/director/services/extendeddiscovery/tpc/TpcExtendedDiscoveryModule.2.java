package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.mep.StorageManageableEndpoint;
import com.ibm.director.services.etpc.datasource.common.InventoryTimeOutHelper;
import com.ibm.director.services.storage.common.CredentialUtil;
import com.ibm.director.tpc.common.DirectorServerUtility;
import com.ibm.director.tpc.common.TpcInit;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceReference;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.sysmgmt.utils.IpAddrUtil;
import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.IJobMgmtService;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.tpc.fabric.api.IFabricManagerService;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import com.ibm.usmi.services.manageableelement.IManageableElement;
import com.ibm.usmi.services.manageableendpoint.IManageableEndpoint;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule
{
  private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc"); //$NON-NLS-1$

  private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

  // The Remote-Service-Access-Point instance that you are actively discovering
  private ResourceInstance tpcrsap = null;

  private String farmOid = null;

  private String discoveryID;

  private IExtendedDiscoveryStatusListener myListener;

  private ResourceCollectionCriteria criteria;

  private String groupName = null;

  /**
   * Cleared at the start of each discovery.
   */
  private HashMap<String, Object> RAID_ATTR = new HashMap<String, Object>();

  private HashMap<String, Object> SVC_Pool_RAID = new HashMap<String, Object>();

  // Database
  private Connection connection = null;

  // At any point in time, only one thread should be doing inventory of
  // storage subsystems.
  private Object inventorySynchronizationObject = new Object();

  private int inventoryProgress = 0;

  /**
   * Set only for single-switch inventory and reset at the start of each discovery.
   */
  private boolean isSingleSwitchInventory = false;

  /**
   * Cleared at the start of each discovery, under the inventory lock.
   */
  private Queue<String> surface_err_messages = new LinkedList<String>();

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

    // Reset the group name for this collection
    groupName = null;

    // Every per-discovery field is cleared and reassigned inside this lock, so two concurrent
    // discoveries cannot mix listener, criteria, progress or RAID maps.
    synchronized (inventorySynchronizationObject) {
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
        dbPort = "50000";
        
		// (1) Get the Farm related to the access point
		// (2) Get the TPCDBPort Property
		ResourceInstance[] recRIsType = cachingService.getRelatedResources(
				tpcrsap.getResourceReference(), "hosts",
				"Farm");
		
		// Use the first related Farm
		if (recRIsType != null && recRIsType.length > 0) {
			// Only the first Farm hosting the access point is consulted. Without a TPCDBPORT value
			// the default port "50000" set above is kept.
			ResourceInstance parentFarm = recRIsType[0];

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
                    
                    if (recRIsType != null && recRIsType.length > 0) {
                        ResourceInstance farm = recRIsType[0];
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
      final long maxElapsedTime = 300000; // 5minutes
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
                  // If the sleep is interrupted, the increment below is skipped and that pass does
                  // not count toward the time limit. Polling still continues.
                  Thread.sleep(waitTime);
                  elapsedTime += waitTime;
              }catch(InterruptedException iex){
                  logger.logp(Level.SEVERE, CLASSNAME, METHOD, "waitForTPCTask interrupted", iex);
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
}
