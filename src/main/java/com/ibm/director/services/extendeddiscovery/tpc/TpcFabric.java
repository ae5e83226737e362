/*
 * Collects a SAN fabric configuration from a fabric manager service, through
 * TpcFabricDiscoveryProxy, and caches it in instance maps that the getters read later.
 * retrieveTPCConfiguration must run first. It discovers fabrics and computers, then walks each
 * fabric's switches, each switch's ports and the remote ports connected to them. It then walks
 * each fabric's zone sets, their zones and the ports in each zone, filling attribute collections
 * and parent-to-child mapping tables. Zone sets and zones are keyed as fabricID:name so equal
 * names in different fabrics stay apart. verifyCachedDataItems only logs what was cached, and most
 * collections are not cleared between runs.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.tpc.common.DirectorServerUtility;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.fabric.api.IFabricManagerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to retrieve the SAN fabric configuration for this Tpc FCSM.
 */
@Copyright(
  "\n\n"
  + "Licensed Materials - Property of IBM\n\n"
  + "(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\n"
  + "US Government Users Restricted Rights - Use, duplication or\n"
  + "disclosure restricted by GSA ADP Schedule Contract with\n"
  + "IBM Corp.\n\n\n")
public class TpcFabric 
{
	/**
     * The class name used in log records
     */
    private static final String CLASSNAME = TpcFabric.class.getName();
    
    /**
     * The logger object
     */
    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");    	
	
    /**
     * Status from retrieveTPCConfiguration.
     */    
    public int status = -1;
    
    /**
     * attributes for fabric. 
     */
    private String[] fabricIDs = null;
    /**
     * Never assigned after declaration, so retrieveFabricAttributes always receives null as its
     * attribute list.
     */
    private String[] fabricAttrList = null;
    
    /**
     * attributes for zone set. 
     */
    private String[] ZoneSetNames = null;
    /**
     * ZoneSetNames above is overwritten for each fabric with the zone sets returned for a false
     * active flag. This list is never assigned, so retrieveZoneSetAttributes always receives null
     * for it.
     */
    private String[] ZoneSetAttrList = null;
    
    /**
     * attributes for zone. 
     */
    private String[] ZoneNames = null;
    /**
     * ZoneNames above is overwritten for each zone set. This list is never assigned, so
     * retrieveZoneAttributes always receives null for it.
     */
    private String[] ZoneAttrList = null;
    
    /**
     * attributes for Port. 
     */
    private String[] PortAttribList = null;
    
    /**
     * attributes for Switch. 
     */
    private String[] allSwitches = null;
    
    /**
     * attributes for switch ports and PortsInZone. 
     */
    private String[] portsInSwitch = null;
    /**
     * portsInSwitch above is overwritten for each switch and forced to null when its discovery
     * throws. PortsInZoneAll is overwritten for each zone visited.
     */
    private String[] PortsInZoneAll = null;
    
    
    /**
     * attributes for computers and connected ports. 
     */
    private String[] allComputers = null;
    /**
     * Scratch reference used only by verifyCachedDataItems while it logs SwitchPortsCollection.
     */
    private String[] SwitchPorts = null;
    /**
     * Scratch reference used only by verifyCachedDataItems while it logs PortsConnectedCollection.
     */
    private String[] PortsConnected = null;
    
 
    /**
     *  attributes for fabric. 
    */    
    HashMap<String, HashMap<String, Object>> fabricAttributes = new HashMap<String, HashMap<String, Object>>();
    /**
     * fabricAttributes above is replaced as a whole by retrieveFabricAttributes and feeds
     * getFabricIds and every fabric getter. This value map is only a per-fabric scratch reference.
     */
    HashMap<String, Object> fabricAttributeVals = new HashMap<String, Object>();
    
    /**
     * attributes for ZoneSet.
     */
    HashMap<String, HashMap<String, Object>> ZoneSetAttributes = new HashMap<String, HashMap<String, Object>>();
    /**
     * ZoneSetAttributes is replaced by a one-name proxy result for each zone set.
     * ZoneSetAttributeVals is that name's entry, from which only ZSET_ID is copied into the
     * collection.
     */
    HashMap<String, Object> ZoneSetAttributeVals = new HashMap<String, Object>();

    /**
     * attributes for ZoneConfig.
     */
    HashMap<String, HashMap<String, Object>> ZoneAttributes = new HashMap<String, HashMap<String, Object>>();
    /**
     * ZoneAttributes is cleared and then refilled for each zone set, so the zone loop only sees
     * the current set's zones. ZoneAttributeVals is scratch for verifyCachedDataItems.
     */
    HashMap<String, Object> ZoneAttributeVals = new HashMap<String, Object>();
    
    
    /**
     * attributes for Port
     */
    HashMap<String, HashMap<String, Object>> PortAttributes = new HashMap<String, HashMap<String, Object>>();
    /**
     * Scratch reference assigned only by verifyCachedDataItems while it logs
     * PortAttributesCollection.
     */
    HashMap<String, Object> PortAttributeVals = new HashMap<String, Object>();
    /**
     * Never assigned, so discoverAllSwitches always receives null here.
     */
    HashMap<String, HashMap<String, Object>> switchAttrib = null;
    /**
     * Never assigned, so discoverAllPortsForSwitch always receives null here.
     */
    HashMap<String, HashMap<String, Object>> portAttrib = null;
    
    

    /**
     *  Attribute collections.
     */
    HashMap<String, HashMap<String, Object>> ZoneSetAttributesCollection = new HashMap<String, HashMap<String, Object>>(); 
    /**
     * Keyed by fabricID:zoneName. The first map stored for a key stays unless a later map for it
     * carries ACTIVE 1. ZoneSetAttributesCollection above is keyed by fabricID:zoneSetName and
     * keeps its first entry.
     */
    HashMap<String, HashMap<String, Object>> ZoneAttributesCollection = new HashMap<String, HashMap<String, Object>>(); 
    /**
     * Keyed by switch-port ID as returned by retrievePortAttributes; the first map for a port
     * wins. isPortConnectedToFabric tests membership here.
     */
    HashMap<String, HashMap<String, Object>> PortAttributesCollection = new HashMap<String, HashMap<String, Object>>();
    /**
     * Keyed by computer name, so a later run replaces the map for a name it sees again.
     */
    HashMap<String, HashMap<String, Object>> ComputerAttributesCollection = new HashMap<String, HashMap<String, Object>>();
    /**
     * Holds remote-port attribute maps by port ID, first map wins. Read by the getters whose names
     * end in an underscore.
     */
    HashMap<String, HashMap<String, Object>> PortConnectedAttributesCollection = new HashMap<String, HashMap<String, Object>>();
 
    /*
     * sets of all Collection.
     */
    HashSet<String> switchIDs = new HashSet<String>();
    /**
     * switchIDs, zoneSetIDs, zoneIDs and portIDs are reassigned only in verifyCachedDataItems, as
     * scratch references to sets held by the mapping tables.
     */
    HashSet<String> zoneSetIDs = new HashSet<String>();
    HashSet<String> zoneIDs = new HashSet<String>();
    HashSet<String> portIDs = new HashSet<String>();

    /*
     * mapping hashtable.
     */
    Hashtable<String, HashSet <String>> fabricMappings = new Hashtable<String, HashSet <String>>();
    /**
     * fabricMappings above maps a fabric ID to bare zone-set names, without the fabricID prefix
     * that ZoneSetAttributesCollection keys need. This table maps fabricID:zoneSetName to bare
     * zone names. Being Hashtables, these reject null keys and values.
     */
    Hashtable<String, HashSet <String>> zoneSetMappings = new Hashtable<String, HashSet <String>>();
    /**
     * Maps fabricID:zoneName to port IDs. Zones whose port list is null or empty get no entry, and
     * a later visit with ports replaces the set.
     */
    Hashtable<String, HashSet <String>> zoneMappings = new Hashtable <String, HashSet <String>>();
    /**
     * Holds a single entry under the literal key "fabric", whose set collects every discovered
     * computer name.
     */
    Hashtable<String, HashSet <String>> computerMappings = new Hashtable <String, HashSet <String>>();
    /**
     * Maps a fabric ID to switch names, and only for fabrics whose switch attribute result had at
     * least one entry.
     */
    Hashtable<String, HashSet <String>> switchMappings = new Hashtable <String, HashSet <String>>();

    /*
     * All Collection.
     */
    HashMap<String, HashMap<String, Object>> SwitchAttributesCollection=new HashMap<String, HashMap<String, Object>>();
    /**
     * SwitchAttributesCollection is keyed by switch name across all fabrics, so a switch reached
     * through a second fabric replaces its earlier map. SwitchAttributeVals is scratch for
     * verifyCachedDataItems.
     */
    HashMap<String, Object> SwitchAttributeVals = new HashMap<String, Object>();
    /**
     * Maps a switch ID to its port IDs. Only non-null, non-empty arrays are stored, and
     * getSwitchPortWWPN returns the stored array itself.
     */
    HashMap<String, String[]> SwitchPortsCollection = new HashMap<String, String[]>();
    /**
     * Maps a local switch-port ID to the remote port IDs connected to it. Only non-empty arrays
     * are stored, and a port seen again is overwritten.
     */
    HashMap<String, String[]> PortsConnectedCollection = new HashMap<String, String[]>();
    /**
     * Replaced by each switch's port attribute result. Its entries are copied into
     * PortAttributesCollection.
     */
    HashMap<String, HashMap<String, Object>> switchPortAttributes = new HashMap<String, HashMap<String, Object>>();
    /**
     * Replaced for each local port that has connections. Its entries are copied into
     * PortConnectedAttributesCollection.
     */
    HashMap<String, HashMap<String, Object>> connectedPortAttributes = new HashMap<String, HashMap<String, Object>>();
    
    
    
    /**
     * Active ZoneSetNames.
     */
    private String[] ZoneSetNames_ = null;
    
    /**
     * selected fabric ID 
     */    
    private String selectedFabricID = null;
    /**
     * When selectedFabricID above is non-null, fabric discovery is skipped and only that ID is
     * used. When this switch ID is non-null, every fabric's switch list becomes this one ID.
     */
    private String selectedSwitchID = null;

    
    /**
     * build object for TPC SAN configuration.
     */
    public TpcFabric() {
    	
	}

    /**
     * build object for TPC SAN configuration.
     */
    public TpcFabric(String fabricID, String switchID) {
        // Either argument may be null, and then that level is discovered rather than fixed,
        // matching the no-argument constructor for that level.
        this.selectedFabricID   	= fabricID;
    	this.selectedSwitchID     = switchID;
	}
    
    /**
     * Disover TPC SAN configuration.
     */
    public int retrieveTPCConfiguration(String username, String password, String accessInfo, IFabricManagerService fabProxy) 
    {
        // Runs four phases in order: fabrics, computers, fabric attributes with switches and
        // ports, then zone sets and zones. Any failure in fabric, computer, switch or zone
        // discovery returns -1 at once. Failures while reading ports or connected ports are only
        // logged.
        final String METHOD = "retrieveTPCConfiguration"; 
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "retrieveTPCConfiguration");
    	}
    	// status stays -1 until the last step. Every early return therefore reports -1, and
    	// whatever was cached before the failure stays in the fields.
    	status = -1;
       
    	/* Get the fabrics */    	
        try {
        	// With a preset fabric ID no discovery call is made; that ID alone drives every later
        	// phase.
        	if(this.selectedFabricID == null) {
        		fabricIDs = TpcFabricDiscoveryProxy.discoverFabrics(fabProxy);
        	} else {
        		fabricIDs = new String[1];
        		fabricIDs[0] = this.selectedFabricID;
        	}
        } catch(Exception e) {
            // A failure here leaves nothing cached by this run.
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
            }
            return status;        	
        }
    	    	  
        // A null or empty fabric list skips computers, switches and ports. The zone phase below
        // tests the same condition, so it is skipped too and the method still returns 0.
        if(fabricIDs != null){
           if(fabricIDs.length !=0){
              if (logger.isLoggable(Level.FINEST)) {
                for (int i = 0; i<fabricIDs.length; i++){
				    logger.logp(Level.FINEST, CLASSNAME, METHOD, "The fabric Names: " + fabricIDs[i]);
                }
			  }
			  if (logger.isLoggable(Level.INFO)) {
        		 logger.logp(Level.INFO, CLASSNAME, METHOD, "The fabric identifiers ends !!! \n\n\n");
			  }	  	
			  
			  /* First, retrieve all computers */
			  
			  try {
                  // computerAttr stays null and is passed as the attribute list to
                  // retrieveComputerAttributes.
                  String[] computerAttr = null;
                  HashSet<String> tmpComputerNames = new HashSet<String>();
                  HashMap<String, Object> tmpComputerAttributeVals = new HashMap <String, Object>();

                  // Computers are discovered once, with null as the first argument, not once per
                  // fabric, so the result is not tied to any fabric ID.
                  allComputers = TpcFabricDiscoveryProxy.discoverAllComputers(null, fabProxy);
                  HashMap<String, HashMap<String, Object>> tmpComputersAttributes = new HashMap <String, HashMap<String, Object>>();
                
			      // Only a non-empty computer list is expanded. The else branch only logs whether
			      // the result was null or empty.
			      if(allComputers != null && allComputers.length!=0) {
        	         tmpComputersAttributes = TpcFabricDiscoveryProxy.retrieveComputerAttributes(allComputers, computerAttr, fabProxy);
        	                    
                     /* Populate in computer Attribute values */
                     for (String computerName : tmpComputersAttributes.keySet()) {
                          // tmpComputerNames is one set shared by every iteration and re-put under
                          // the key "fabric" in computerMappings, so it ends holding all computer
                          // names. The current computer's map is then stored under its name in
                          // ComputerAttributesCollection.
                          tmpComputerNames.add(computerName);
                          tmpComputerAttributeVals = tmpComputersAttributes.get(computerName);                    	       	
        	       	      
                          // These values only feed FINEST logs, yet the casts run at every log
                          // level. Each key must hold a String, or an Integer for OS_TYPE and
                          // CPU_ARCHITECTURE. Otherwise the ClassCastException ends the run
                          // through the catch below with status -1.
                          String tmpHostName = (String)tmpComputerAttributeVals.get("HOST_NAME");
                          String tmpVendorID = (String)tmpComputerAttributeVals.get("VENDOR_ID");
                          if (logger.isLoggable(Level.FINEST)) {
          	                   logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Computer Name value: " + tmpHostName);
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Vendor: " + tmpVendorID);
                          }
                          String tmpGUID = (String)tmpComputerAttributeVals.get("GUID");
                          if (logger.isLoggable(Level.FINEST)) {
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The GUID value: " + tmpGUID);
                          }
            	 
                          String tmpIPAddress = (String)tmpComputerAttributeVals.get("IP_ADDRESS");
                          if (logger.isLoggable(Level.FINEST)) {
                              logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Computer IP address: " + tmpIPAddress);
                          }
            	 
                          Integer tmpOS_Type = (Integer)tmpComputerAttributeVals.get("OS_TYPE");
                          String tmpOS_Version = (String)tmpComputerAttributeVals.get("OS_VERSION");
                          String tmpDomainName = (String)tmpComputerAttributeVals.get("DOMAIN_NAME");
            	       
                          if (logger.isLoggable(Level.FINEST)) {
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Domain Name value: " + tmpDomainName);
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The OS type value: " + tmpOS_Type);
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The OS version value: " + tmpOS_Version);
                          }
            	 
                          Integer tmpCPU = (Integer)tmpComputerAttributeVals.get("CPU_ARCHITECTURE");
                          if (logger.isLoggable(Level.FINEST)) {
                               logger.logp(Level.FINEST, CLASSNAME, METHOD, "The CPU architecture value: " + tmpCPU);
                          }
            	 
                          String tmpManufacturer = (String)tmpComputerAttributeVals.get("MANUFACTURER");
                          String tmpModel = (String)tmpComputerAttributeVals.get("MODEL");
                          String tmpSN = (String) tmpComputerAttributeVals.get("SERIAL_NUMBER");
                          if (logger.isLoggable(Level.FINEST)) {
                              logger.logp(Level.FINEST, CLASSNAME, METHOD, "Manufacturer: " + tmpManufacturer + "\n Model: " + tmpModel + "\n Serial Number: " + tmpSN + "   \n\n");
                          }
                  
                
                          /*
                          * For each Computer, Populate the computer Mappings
                          */
                          computerMappings.put("fabric", tmpComputerNames);
        	                
                          /*
                           * For each Computer, Populate the Collection  
                           */
                            
                          ComputerAttributesCollection.put(new String(computerName), tmpComputerAttributeVals);
        	       
                     }
        	     } else { 
    		         if(allComputers == null) {
			             if (logger.isLoggable(Level.INFO)) {
        		         logger.logp(Level.INFO, CLASSNAME, METHOD, "The computers returned null !!!");
			             } 
		             } else {
		            	 if (logger.isLoggable(Level.INFO)) {
        		             logger.logp(Level.INFO, CLASSNAME, METHOD, "The returned computers in fabric are: " + allComputers.length);
		                 }
		             } 
        	     } 
		   
	         } catch(Exception e) {
                 // A computer-phase failure aborts the whole run before any fabric or zone data is
                 // fetched.
                 logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                 if (logger.isLoggable(Level.FINER)) {
                     logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                 }
                 return status;        	
             }
   
             /* Get the fabric data now */
             try {
                 // The result replaces fabricAttributes and is keyed by fabric ID; getFabricIds
                 // and the fabric getters read it.
                 fabricAttributes = TpcFabricDiscoveryProxy.retrieveFabricAttributes(fabricIDs, fabricAttrList, fabProxy);
             } catch(Exception e) {
                 logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                 if (logger.isLoggable(Level.FINER)) {
                     logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                 }
                 return status;        	
             }

         /*
          * For each Fabric, Collect the fabric attributes for each ID 
          * then population the collection
          */
         for (int i=0; i<fabricIDs.length; i++) {
        	 fabricAttributeVals = fabricAttributes.get(fabricIDs[i]); 
        	       	      	    
        	 try {
        		 /* Get the Switches */
                 String[] switchAttr = null;
                 // myfabricID keys this fabric's switchMappings entry.
                 String myfabricID = new String (fabricIDs[i]);
                 HashSet<String> tmpswitchNames = new HashSet <String>();
                 HashMap<String, Object> tmpSwitchAttributeVals = new HashMap <String, Object>();
                 // The override applies to each fabric in turn. With fabrics F1 and F2 and
                 // selected switch S, S's attributes are fetched twice, and switchMappings lists S
                 // under both F1 and F2.
                 if(selectedSwitchID == null) {
                	 allSwitches = TpcFabricDiscoveryProxy.discoverAllSwitches(fabricIDs[i], switchAttrib, fabProxy);
                 } else {
                	 allSwitches = new String[1];
                	 allSwitches[0] = this.selectedSwitchID;
                 }                        
                 HashMap<String, HashMap<String, Object>> tmpSwitchesAttributes = new HashMap <String, HashMap<String, Object>>();
          	             
                 // switchAttr is null. Attributes are fetched for exactly the IDs in allSwitches,
                 // and the result is keyed by switch name.
                 tmpSwitchesAttributes = TpcFabricDiscoveryProxy.retrieveAllSwitchAttributes(allSwitches, switchAttr, fabProxy);
        	    	            
        	     /* Populate in switch Attribute values */
        	     for (String switchName : tmpSwitchesAttributes.keySet()) {
                	 // The same tmpswitchNames set is re-put under myfabricID for every switch, so
                	 // after the loop it holds all of this fabric's switch names. The switch's map
                	 // then goes into SwitchAttributesCollection under its name.
                	 tmpswitchNames.add(switchName);
        	         tmpSwitchAttributeVals = tmpSwitchesAttributes.get(switchName);                    	       	  
        	    	
        	         // Unlike the computer phase, the casts here sit inside the level check, so
        	         // they run only when FINEST logging is on.
        	         if (logger.isLoggable(Level.FINEST)) {
        	        	 
                         String tmpSwitchWWN = (String)tmpSwitchAttributeVals.get("SWITCH_WWN");
                         String tmpSwitchVI = (String)tmpSwitchAttributeVals.get("VENDOR_ID");
                         String tmpSwitchModel = (String)tmpSwitchAttributeVals.get("MODEL_ID");
                         String tmpSwitchSN = (String) tmpSwitchAttributeVals.get("SERIAL_NUMBER");
                         String tmpSwitchIP = (String) tmpSwitchAttributeVals.get("IP_ADDRESS");
                         String tmpSwitchLabel = (String) tmpSwitchAttributeVals.get("LABEL");
                         String tmpDisplayName = (String) tmpSwitchAttributeVals.get("DISPLAY_NAME");
                         String tmpDescription = (String) tmpSwitchAttributeVals.get("DESCRIPTION");
                         logger.logp(Level.FINEST, CLASSNAME, METHOD, "\nThe switch attributes: " + tmpSwitchWWN + " " + tmpSwitchVI + " " + tmpSwitchModel + " " + tmpSwitchSN + " " + tmpSwitchIP + " " + tmpDisplayName);
                         logger.logp(Level.FINEST, CLASSNAME, METHOD, "The switch attributes ext: " + tmpDisplayName + " " + tmpDescription + " " + tmpSwitchLabel );
                     }
        	         
        	         /*
                      * For each Fabric, Populate the mappings 
                      */
                     switchMappings.put(myfabricID, tmpswitchNames);
        	        	
        	         /*
                      * For each Switch, Populate the Collection  
                      */
            	            
                     SwitchAttributesCollection.put(new String(switchName), tmpSwitchAttributeVals);
        	     }

        	 } catch(Exception e) {
                 // A switch-level failure for any fabric aborts the whole run, including the zone
                 // phase for all fabrics.
                 logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Exception: " + e.getLocalizedMessage());
                 if (logger.isLoggable(Level.FINER)) {
                     logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                 }
                 return status;        	
             }

        	/* For each Switch, retrieve the ports */

             for(int j = 0; j<allSwitches.length; j++) {
        	  	
            	// The port walk iterates allSwitches, the IDs passed to the proxy, not the keys of
            	// the attribute result.
            	if (logger.isLoggable(Level.INFO)) {
        		   logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\n\nThe switch: "+ allSwitches[j] + " in fabric: " + fabricIDs[i] + "\n" );
		        }                  	
        	    
            	/* Retrieve switch ports data */
            	             	
                try {
                    // A failure for one switch is logged and turned into null, so the loop moves
                    // on to the next switch rather than aborting.
                    portsInSwitch = TpcFabricDiscoveryProxy.discoverAllPortsForSwitch(allSwitches[j], portAttrib, fabProxy);                              
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception obtaining portsInSwitch: " + e.getLocalizedMessage());
                    portsInSwitch = null;
                }

                // A null or empty port list only logs a warning in the else branch, and the switch
                // gets no SwitchPortsCollection entry.
                if (portsInSwitch != null && portsInSwitch.length !=0) {
                        	 
        	         if (logger.isLoggable(Level.FINEST)) {
                          logger.logp(Level.FINEST, CLASSNAME, METHOD, "begining to obtaining the ports info...");
        	         }
        		         
        		     /***************************************************
        		      * Retrieve switch ports Info
        		      **************************************************/             
        		         
        	         try {
                         // PortAttribList is null here. The result is keyed by port ID.
                         switchPortAttributes = TpcFabricDiscoveryProxy.retrievePortAttributes(portsInSwitch, PortAttribList, fabProxy);              
                         HashMap<String, Object> tmpPortAttributeVals = new HashMap<String, Object> ();

                         for(String myPort : switchPortAttributes.keySet()) {
                             tmpPortAttributeVals = switchPortAttributes.get(myPort);
                             // The containsKey check keeps the first map, so a port reported under
                             // two switches or in an earlier run keeps its first attributes.
                             if(!PortAttributesCollection.containsKey(myPort)) {
                            	PortAttributesCollection.put(myPort, tmpPortAttributeVals);
        	                 }
        	             }    	           
                     } catch (Exception ex) {
                         logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception obtaining switchPortAttributes: " + ex.getLocalizedMessage());
                         // A failure here loses only the attributes. The port IDs are still
                         // recorded in SwitchPortsCollection right after, and the connection walk
                         // still runs.
                         DirectorServerUtility.logStackTrace(logger, Level.WARNING, ex);
                     }
                    		    	     
                     /* Populate switch ports data */
                     SwitchPortsCollection.put(new String(allSwitches[j]), portsInSwitch);
                   
                     /* For each switch port, record the remote ports connected to it */  
                     for (int k=0; k<portsInSwitch.length; k++) {
                    	 // Each local port is queried on its own, so one failing port is logged
                    	 // and the walk continues with the next.
                    	 if (logger.isLoggable(Level.FINEST)) {
                             logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Port WWN: " + portsInSwitch[k] + " in switch: "+ allSwitches[j] );
                         }

                         try {                       		   
                             // The remote port IDs come back as a plain array of identifiers for
                             // this local port.
                             String[] portConnected = TpcFabricDiscoveryProxy.discoverAllPortsConnected(portsInSwitch[k], fabProxy);
                             
                             // Only non-empty results are stored. They go into
                             // PortsConnectedCollection under the local port ID, replacing any
                             // earlier array for it.
                             if(portConnected != null && portConnected.length != 0) {
                                 /* For each port, populate portConnected Collection */                   
            	        	     PortsConnectedCollection.put(new String(portsInSwitch[k]), portConnected);                          
                    	         try {
                                     // Remote ports are fetched with the same null attribute list.
                                     // A failure loses only their attributes; the connection array
                                     // stays stored.
                                     connectedPortAttributes = TpcFabricDiscoveryProxy.retrievePortAttributes(portConnected, PortAttribList, fabProxy);              
                                     HashMap<String, Object> tmpPortAttributeVals_ = new HashMap<String, Object> ();
                                     for(String myPort_ : connectedPortAttributes.keySet()) {
                                         tmpPortAttributeVals_ = connectedPortAttributes.get(myPort_);
                                         // First map wins here too, so a remote port linked to
                                         // several local ports keeps the first map fetched.
                                         if(!PortConnectedAttributesCollection.containsKey(myPort_)) {
                                        	 PortConnectedAttributesCollection.put(myPort_, tmpPortAttributeVals_);
                                         }
                                     }    	           
                    	        } catch (Exception ex) {
                                    logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception obtaining connectedPortAttributes: " + ex.getLocalizedMessage());
                    	        }    
        	        		       	
                                /*
                                 * Log the connected ports for debugging
                                 */
                                if (logger.isLoggable(Level.FINEST)) {            	   
        	        	           // Logs each remote-to-local pair at FINEST only.
        	        	           for (int m=0; m<portConnected.length; m++){                        	  
        	        		           logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Remote WWPN : " + portConnected[m] + " connects to Local WWPN: "+ portsInSwitch[k]);
        	        	           }
                                }
                             } 
                         } catch (Exception portE){
                             logger.logp(Level.WARNING, CLASSNAME, METHOD, "Exception obtaining portConnected: " + portE.getLocalizedMessage());
        	             }
                     }
        	            	
        	       } else {
        	    	   // Reached when the port list is null, including after a discovery failure,
        	    	   // or empty.
        	    	   if (logger.isLoggable(Level.WARNING)) {
    			         logger.logp(Level.WARNING, CLASSNAME, METHOD, "The portsInSwitch is null with switch: " + allSwitches[j] );
        	       }   
        	       }
             }
         }
        	           	 
         if (logger.isLoggable(Level.INFO)) {
        	 logger.logp(Level.INFO, CLASSNAME, METHOD, "The fabric configuration data ends !!! \n\n\n");
         }   
        } else {
    	   // The fabric list was present but empty.
    	   if (logger.isLoggable(Level.WARNING)) {
	             logger.logp(Level.WARNING, CLASSNAME, METHOD, "No fabrics get discovered !!!");
          }    
        }
    } else {
        // The fabric list was null.
        if (logger.isLoggable(Level.WARNING)) {
            logger.logp(Level.WARNING, CLASSNAME, METHOD, "No fabrics data gets retrieved !!");
        }
    }        		   
        		  
    // SZActive (false) and SZActive_ (true) are the flags passed to discoverAllZoneSets to get two
    // lists per fabric. Neither is changed afterwards.
    boolean SZActive = false;
    boolean SZActive_ = true;
        
    // the active status
    boolean ZoneActive = true;
        
    // declare for computing
    String fabricID = null;
    // ZoneActive, activeStatus and ZoneSetActive are reassigned for each zone set before use, so
    // no value carries from one zone set to the next.
    String ZoneSetName_ = null;
    String ZoneName_ = null;
    String activeZoneSet = null;
    Integer activeStatus = null;
    boolean ZoneSetActive = false;
        
    // Obtain all ZoneSetNames
    if (fabricIDs != null && fabricIDs.length !=0) {        	
    	
    	for (int m=0; m<fabricIDs.length; m++) {
    	 
    		fabricID = fabricIDs[m]; 	
    		// The reset stops a previous fabric's active zone-set name from matching a zone set
    		// here.
    		activeZoneSet = null;
    	
    		// first get the zone sets with the active flag set to false
            try {
			    // The false-flag list supplies every zone set that is cached and mapped. A failure
			    // aborts the run.
			    ZoneSetNames = TpcFabricDiscoveryProxy.discoverAllZoneSets(fabricID, SZActive, fabProxy);   
            } catch (Exception e) {
            	logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining ZoneSetNames: " + e.getLocalizedMessage());  	
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                }
                return status;        	
            }

            try {
            	// The true-flag list only decides which zone set is marked active. A failure
            	// aborts the run as well.
            	ZoneSetNames_ = TpcFabricDiscoveryProxy.discoverAllZoneSets(fabricID, SZActive_, fabProxy);   
            } catch (Exception e) {
            	logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining ZoneSetNames_ : " + e.getLocalizedMessage());  	
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                }
                return status;        	
            }       
        	
            // Both lists are only logged here. Processing starts after the active name is chosen.
            if (ZoneSetNames != null && ZoneSetNames.length !=0) {
            	
            	if (logger.isLoggable(Level.INFO)) {
            	    logger.logp(Level.INFO, CLASSNAME, METHOD, "The ZoneSet total with length: " + ZoneSetNames.length);
            	}

                if (logger.isLoggable(Level.FINEST)) {
                    for (int i = 0; i<ZoneSetNames.length; i++){            	        	
    	        	    logger.logp(Level.FINEST, CLASSNAME, METHOD, "The inactive ZoneSet array: " + ZoneSetNames[i] + " index " + i);
    	            }            	   
            	}    
       	    } else if (logger.isLoggable(Level.WARNING)) {
       		            logger.logp(Level.WARNING, CLASSNAME, METHOD, "The ZoneSet active false returned: null " + fabricID);
       	    }
            // Only element 0 of the true-flag list decides activity; other names in it are logged
            // but never marked. If that list is null or empty, activeZoneSet stays null and every
            // zone set of this fabric gets ACTIVE 0.
            if (ZoneSetNames_ != null && ZoneSetNames_.length !=0) {
            	if (logger.isLoggable(Level.INFO)) {
    	            logger.logp(Level.INFO, CLASSNAME, METHOD, "The ZoneSet active with length:" + ZoneSetNames_.length);
    	        }
                for (int i = 0; i<ZoneSetNames_.length; i++){          	
                    if (logger.isLoggable(Level.FINEST)) {
                       logger.logp(Level.FINEST, CLASSNAME, METHOD, "The active ZoneSet: " + ZoneSetNames_[i] + " index " + i);
	                }
	            } 
            	// the zone set to determine the active status is always the
            	// first element in ZoneSetNames_ array
            	activeZoneSet = ZoneSetNames_[0];
            	if(logger.isLoggable(Level.INFO)) {
    	       	    logger.logp(Level.INFO, CLASSNAME, METHOD, "The active ZoneSet: " + activeZoneSet);
    	        }
            }
       	    else if (logger.isLoggable(Level.WARNING)) {
       		      logger.logp(Level.WARNING, CLASSNAME, METHOD, "The ZoneSet active true returned: null " + fabricID);
        	}

            // Initialize the temporary fabric mapping data set
            HashSet<String> tmpZoneSetNames = new HashSet<String>();
            
            // populate in ZoneSet data
            if (ZoneSetNames != null && ZoneSetNames.length !=0) {         
                // Only names from the false-flag list are processed. A name present only in the
                // true-flag list is never cached.
                for (int i=0;i<ZoneSetNames.length;i++) {
                	
                    ZoneSetName_ = ZoneSetNames[i];
                    // tmpZoneSetNames gathers bare names for fabricMappings, without the fabricID
                    // prefix.
                    tmpZoneSetNames.add(new String(ZoneSetName_));
           
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set " + i + " Name: " + ZoneSetNames[i] + " in fabric " + fabricID);
                    }
                    
                    // The match is case-insensitive, and equalsIgnoreCase(null) is false. Example:
                    // list {cfgA, CFGB} with active cfgb gives CFGB ACTIVE 1 and cfgA ACTIVE 0.
                    if(ZoneSetName_.equalsIgnoreCase(activeZoneSet) ) {
                    	if(logger.isLoggable(Level.FINEST)) {
                    		logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set Active status: " + "true");
                    	}
                        // activeStatus becomes the stored ACTIVE value and sets ZoneActive below.
                        // ZoneSetActive is passed to the attribute lookup.
                        activeStatus = new Integer(1);
                        ZoneSetActive = true;
                    } else {
                    	if(logger.isLoggable(Level.FINEST)) {
                    		logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set Active status: " + "false");
                    	}
                        activeStatus = new Integer(0);
                        ZoneSetActive = false;
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set Description: ");
                        logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set ends !!! \n\n\n");
                    }

   		         /*
  		          * Get Zone Set specific information 
  		          */
                    try {
                        // Queries one zone set at a time, with its active flag. The result map is
                        // keyed by that zone set's name.
                        ZoneSetAttributes = TpcFabricDiscoveryProxy.retrieveZoneSetAttributes(fabricID, new String[] { ZoneSetName_ }, ZoneSetActive, ZoneSetAttrList, fabProxy);
                        // The stored entry below reads ZSET_ID from this map outside the try, so
                        // the result must contain the zone set name as a key.
                        ZoneSetAttributeVals =ZoneSetAttributes.get(ZoneSetName_);
                   
                        if (logger.isLoggable(Level.FINEST)) {
                   	        logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set TPC VIEW_ID: " + ZoneSetAttributeVals.get("ZSET_ID"));
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Set TPC NAME: " + ZoneSetAttributeVals.get("ZSET_NAME"));
                        }
                    } catch (Exception e) {
			            // On failure the stack frames are logged at WARNING, then the run aborts
			            // with -1.
			            StackTraceElement[] debugE = e.getStackTrace();
			            for (int k = 0; k<debugE.length; k++){
				            logger.logp(Level.WARNING, CLASSNAME, METHOD, "dbugging getZoneSetAttributes(): " + debugE[k].toString());
			            }                 	
                        if (logger.isLoggable(Level.FINER)) {
                            logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                        }
                        return status;   
                    }
               
                    // ok, populate the zone set collection
                    String ZoneSetKey = new String(fabricID + ":" + ZoneSetName_);
                    // ZoneSetKey is fabricID:name, for example F1:cfgA. The new map holds ACTIVE
                    // (1 or 0), DESCRIPTION (the bare name returned by getZoneSetName) and ZSET_ID
                    // from the proxy. An existing key is kept.
                    HashMap <String, Object> tmpZoneSetAttributeVals = new HashMap<String, Object>();
                    tmpZoneSetAttributeVals.put("ACTIVE", activeStatus);
                    tmpZoneSetAttributeVals.put("DESCRIPTION", new String(ZoneSetNames[i]));
                    tmpZoneSetAttributeVals.put("ZSET_ID", ZoneSetAttributeVals.get("ZSET_ID"));
                    if (!ZoneSetAttributesCollection.containsKey(ZoneSetKey)) {
                        ZoneSetAttributesCollection.put(ZoneSetKey, tmpZoneSetAttributeVals);
                    }
                     
                    /*
                     * Get Associated Zones
                     */ 
                    if (activeStatus.intValue()==1) {
                    	ZoneActive = true;
                    } else if (activeStatus.intValue()==0) {
                    	ZoneActive = false;
                    }
                    // ZoneActive mirrors activeStatus and goes to the zone, zone attribute and
                    // port-in-zone calls. Zones of the active set are thus fetched with true and
                    // all others with false.
                    try {
                       ZoneNames = TpcFabricDiscoveryProxy.discoverAllZones(fabricID, ZoneSetNames[i], ZoneActive, fabProxy);
                       // Clearing stops zones of the previous zone set from being processed again
                       // when this set has no zones and the attribute call below is skipped.
                       ZoneAttributes.clear();
                       // populate Zone Names         					
                       if (ZoneNames != null && ZoneNames.length != 0) {   
           			       // Runs only for a non-empty zone list; otherwise ZoneAttributes stays
           			       // empty and the zone loop does nothing.
           			       ZoneAttributes = TpcFabricDiscoveryProxy.retrieveZoneAttributes (fabricID, ZoneNames, ZoneActive, ZoneAttrList, fabProxy);                    	
                       }
					}catch (Exception e) {
                        // A failure here aborts the run, leaving earlier zone sets cached.
                        logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error retrieving ZoneNames: " + e.getLocalizedMessage());  	
                        if (logger.isLoggable(Level.FINER)) {
                            logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                        }
                        return status;        	
					}
					
                    // Initialize the temporary zone mapping data set
                    HashSet<String> tmpZoneNames_ = new HashSet<String>();
                       
                    // Iterates the attribute result's keys, so a zone name with no attribute entry
                    // is skipped.
                    for (String tmpZoneName : ZoneAttributes.keySet()) {
                    		
                    	ZoneName_ = tmpZoneName;
                    		
                        /*
                         * Stage for mapping  
                         */
                    	tmpZoneNames_.add(tmpZoneName);

                    	if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Name " + ZoneName_ + " in fabric " + fabricID);
                        }
                        		
                        // declare temp zone attributes 
                        HashMap <String, Object> tmpZoneAttributeVals = new HashMap<String, Object>();
                        
                        // The zone key uses the fabric, not the zone set, so the same zone name in
                        // two zone sets of one fabric shares one entry.
                        String ZoneKey = new String(fabricID + ":" + ZoneName_);
                        	
                        // This is the proxy's own map, which is changed and stored below.
                        tmpZoneAttributeVals = ZoneAttributes.get(ZoneName_);
                       
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Type: " + tmpZoneAttributeVals.get("ZONE_TYPE"));
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Active: " + tmpZoneAttributeVals.get("ACTIVE"));
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Description: " + tmpZoneAttributeVals.get("DESCRIPTION"));
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Vendor Type: " + tmpZoneAttributeVals.get("ZONE_TYPE"));
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Vendor Subtype: " + tmpZoneAttributeVals.get("ZONE_SUBTYPE"));   
                        }      
                           	                        
                        // DESCRIPTION is overwritten with the zone name, so getZoneName returns
                        // the name whatever the service put there. The FINEST log above shows the
                        // earlier value.
                        tmpZoneAttributeVals.put("DESCRIPTION", ZoneName_);
                                    
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The Zone Configuration ends: " + ZoneName_ );
                        }
                        	
                        /*
                         * For each Zone Set, Populate Zone attribute collection 
                         */
                           	
                        if (!ZoneAttributesCollection.containsKey(ZoneKey)) {
                            // A key seen before is replaced only when the new map's ACTIVE is 1,
                            // an unboxed Integer that must be present. Example: z1 first from
                            // inactive cfgA (ACTIVE 0), then active cfgB (ACTIVE 1), ends with
                            // cfgB's map. In the reverse order, cfgB's map is kept.
                            ZoneAttributesCollection.put(ZoneKey, tmpZoneAttributeVals);
                        } else {
                        	// look for the active and update the collection if necesssary
                        	if( (Integer) tmpZoneAttributeVals.get("ACTIVE") == 1) {
                        		ZoneAttributesCollection.put(ZoneKey, tmpZoneAttributeVals );
                        	} else if (logger.isLoggable(Level.WARNING)) {
                                logger.logp(Level.WARNING, CLASSNAME, METHOD, "Can not add zone configuration");
                            }    
                        }
                     
                        /*
                         * Population for Zone 
                         */
                        try {                        		   	           						
                            // Initialize the temporary port mapping data set
                            HashSet<String> tmpPortNames = new HashSet<String>();

                            // Ports are fetched per zone name and active flag. A failure aborts
                            // the whole run.
                            PortsInZoneAll = TpcFabricDiscoveryProxy.discoverAllPortsInZone(fabricID, ZoneName_, ZoneActive, fabProxy);                     	
                     	    
                            if (logger.isLoggable(Level.INFO)) {
                                logger.logp(Level.INFO, CLASSNAME, METHOD, "The All Ports in Zone configuration starts: " + ZoneName_);
                            }           	    
                     	   
                            // Only a non-empty port list creates or replaces the zone's
                            // zoneMappings entry. An empty later visit leaves an earlier entry in
                            // place.
                            if (PortsInZoneAll != null && PortsInZoneAll.length !=0) {
                                for (int k=0; k<PortsInZoneAll.length; k++) {            
                                /*
                                 * Merge Port Names 
                                 */
                                    tmpPortNames.add(PortsInZoneAll[k]);
                                }
                                
                                zoneMappings.put(ZoneKey, tmpPortNames);
           
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.logp(Level.INFO, CLASSNAME, METHOD, "All Ports in Zone configuration ends: " + ZoneName_);
                                }
                            }
                        } catch (Exception e) {
                            // Ends the run with -1; zones already processed stay cached.
                            logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining PortsInZone: " + e.getLocalizedMessage());  	
                            if (logger.isLoggable(Level.FINER)) {
                                logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
                            }
                            return status;        	
                        }                  
                     
                        if (logger.isLoggable(Level.INFO)) {
                            logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nZone: " + ZoneName_ + " configuration ends !!! \n\n\n");
                        }       	        	
                                    
                    } /* end ZoneNames */
                    
                    // now added the data set into the mapping object
                   zoneSetMappings.put(ZoneSetKey, tmpZoneNames_);
                   
                   // zoneSetMappings has just received this zone set's zone names under
                   // ZoneSetKey, replacing any earlier set, even an empty one.
                   if (logger.isLoggable(Level.INFO)) {
                       logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nZoneSet: " + ZoneSetNames[i] + " configuration ends !!! \n\n\n");
                   }       	     
                 
                } /* For each ZoneSet ends */
            }
            // Now added the data set into the mapping object
            fabricMappings.put(fabricID, tmpZoneSetNames);
            
            // fabricMappings has just received this fabric's bare zone-set names. The set is empty
            // when the false-flag list was null or empty.
            if (logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nTotal Fabric: " + fabricID + " configuration ends !!! \n\n\n");
            }            
    	} 
    	
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nTotal Fabric configuration ends !!! \n\n\n");
        }       	  
        	  
    } else if (logger.isLoggable(Level.WARNING)) {
	   logger.logp(Level.WARNING, CLASSNAME, METHOD, "\n\nNo Fabric configurations are found !!! \n\n\n");
    }  
    
	// Reached only when no phase aborted. Failures while reading ports or connected ports still
	// give 0.
	status = 0; 	
	if (logger.isLoggable(Level.FINER)) {
		logger.exiting(CLASSNAME, "retrieveTPCConfiguration", status);
	}
	return status;
    }




    /**
     * Retrieve fabric Main Ids for ths TPC FCSM
     */
	
	public Set<String> getFabricIds() {
		// Returns the live key view of fabricAttributes, which covers only the latest run. It is
		// empty before any run, and later changes to the map show through.
		return this.fabricAttributes.keySet();
	}
	
    /**
     * id must be a key of fabricAttributes. Otherwise HashMap.get returns null and the chained get
     * throws NullPointerException. The value must be an Integer for the cast.
     */
    public Integer getFabric_VIEW_ID(String id) {
        return (Integer)fabricAttributes.get(id).get("FABRIC_ID");
  	}
	
    /**
     * Same precondition as above; NAME must hold a String.
     */
    public String getFabricName(String id) {
	    return (String)fabricAttributes.get(id).get("NAME");
	}
	
    /**
     * Same precondition; LABEL must hold a String.
     */
    public String getFabricLabel(String id) {
	    return (String)fabricAttributes.get(id).get("LABEL");
	}
    
    /**
     * Same precondition; SUPPORTS_ZONING must hold an Integer.
     */
    public Integer getFabricZoning(String id) {
	    return (Integer)fabricAttributes.get(id).get("SUPPORTS_ZONING");
	}


    /**
     * Retrieve ZoneSet for ths TPC FCSM
     */
	  
    public Integer getZoneSet_VIEW_ID(String id) {
        // id is fabricID:zoneSetName, as built in the zone phase, for example F1:cfgA. An unknown
        // id throws NullPointerException.
        return (Integer)ZoneSetAttributesCollection.get(id).get("ZSET_ID");
  	}

    /**
     * Returns the bare zone set name stored as DESCRIPTION when the entry was built.
     */
    public String getZoneSetName(String id) {
	    return (String)ZoneSetAttributesCollection.get(id).get("DESCRIPTION");
	}	  

    /**
     * Returns 1 for the zone set matched to the first true-flag name of its fabric, otherwise 0.
     */
    public Integer getZoneSetAvtive(String id) {
	    return (Integer)ZoneSetAttributesCollection.get(id).get("ACTIVE");
	}	

    /**
     * Retrieve Zone for ths TPC FCSM
     */    
    public String getZoneName(String id) {
	    // id is fabricID:zoneName. The result is the zone name, because DESCRIPTION was
	    // overwritten with it.
	    return (String)ZoneAttributesCollection.get(id).get("DESCRIPTION");
	}	  

    /**
     * ACTIVE here comes from the proxy's zone map, not from the zone set's 1 or 0. It is the value
     * that decided replacement in the collection.
     */
    public Integer getZoneActive(String id) {
	    return (Integer)ZoneAttributesCollection.get(id).get("ACTIVE");
	}
  
    /**
     * ZONE_ID comes straight from the proxy's zone map and must be an Integer.
     */
    public Integer getZone_VIEW_ID(String id) {
	    return (Integer)ZoneAttributesCollection.get(id).get("ZONE_ID");
	}

    /**
     * ZONE_TYPE must be an Integer for this cast.
     */
    public Integer getZoneType(String id) {
	    return (Integer)ZoneAttributesCollection.get(id).get("ZONE_TYPE");
	}  

	

    /**
     * Retrieve Local Ports for ths TPC FCSM
     */
    public boolean isPortConnectedToFabric(String id) {
        // True only for IDs cached as switch ports whose attributes were fetched. Remote ports
        // alone, or switches whose attribute call failed, give false.
        boolean connectedToFabric = false;
        if (PortAttributesCollection.get(id) == null) {
        	connectedToFabric = false;
        } else {
        	connectedToFabric = true;
        }
        
	    return connectedToFabric;
	}

    /**
     * id is a switch-port ID. Unknown IDs throw NullPointerException, so check
     * isPortConnectedToFabric first.
     */
    public Integer getPort_VIEW_ID(String id) {
        return (Integer)PortAttributesCollection.get(id).get("PORT_ID");
  	}

    public String getPortName(String id) {
	    return (String)PortAttributesCollection.get(id).get("NAME");
	}	

    /**
     * PORT_SPEED must be a Long for this cast.
     */
    public Long getPortSpeed(String id) {
	    return (Long)PortAttributesCollection.get(id).get("PORT_SPEED");
	}	

    public String getPortOpStatus(String id) {
	    return (String)PortAttributesCollection.get(id).get("OPERATIONAL_STATUS");
	}

    public Integer getPortType(String id) {
	    return (Integer)PortAttributesCollection.get(id).get("TYPE");
	}

    public String getPortNumber(String id) {
	    return (String)PortAttributesCollection.get(id).get("PORT_NUMBER");
	}	

    /**
     * NETWORK_ADDRESSES is cast to a single String.
     */
    public String getPortNetworkAdd(String id) {
    	return (String)PortAttributesCollection.get(id).get("NETWORK_ADDRESSES");
 	}

    /**
     * NODE_ID must be an Integer for this cast.
     */
    public Integer getPortNODEID(String id) {
	    return (Integer)PortAttributesCollection.get(id).get("NODE_ID");
	}

	
    /**
     * Retrieve Remote Ports for ths TPC FCSM
     */
    public String getPortName_(String id) {
        // Reads remote-port maps, so id must come from a PortsConnectedCollection array whose
        // attributes were fetched.
        return (String)PortConnectedAttributesCollection.get(id).get("NAME");
  	}

    public Long getPortSpeed_(String id) {
	    return (Long)PortConnectedAttributesCollection.get(id).get("PORT_SPEED");
	}

    /**
     * TYPE must be an Integer for this cast.
     */
    public Integer getPort_Type_(String id) {
	    return (Integer)PortConnectedAttributesCollection.get(id).get("TYPE");
  	}

    /**
     * Retrieve Switches for ths TPC FCSM
     */
    public Integer getSwitch_VIEW_ID(String id) {
	    // id is a switch name as keyed in SwitchAttributesCollection. Unknown names throw
	    // NullPointerException.
	    return (Integer)SwitchAttributesCollection.get(id).get("SWITCH_ID");
	}	
	
    public String getSwitchModel(String id) {
	    return (String)SwitchAttributesCollection.get(id).get("MODEL_ID");
	}
	
    public String getSwitchManufacturer(String id) {
	    return (String)SwitchAttributesCollection.get(id).get("VENDOR_ID");
	}

    public String getSwitchSN(String id) {
	    return (String)SwitchAttributesCollection.get(id).get("SERIAL_NUMBER");
	}		

    public String getSwitchWWN(String id) {
	    return (String)SwitchAttributesCollection.get(id).get("SWITCH_WWN");
	}

    public String getSwitchIPAd(String id) {
		return (String)SwitchAttributesCollection.get(id).get("IP_ADDRESS");
  	}

    public String getSwitchNickName(String id) {
    	String nickName = null;
    	// Tries LOGICAL_NAME, LABEL, DISPLAY_NAME, then DESCRIPTION, but only the first non-null
    	// one is examined. If that value is empty, id is returned without trying later keys.
    	// Example: LOGICAL_NAME "" with LABEL "edge1" returns id, not edge1.
    	if ((SwitchAttributesCollection.get(id).get("LOGICAL_NAME") != null)) {
    		nickName =(String)SwitchAttributesCollection.get(id).get("LOGICAL_NAME");
    		if(nickName.length() != 0) {
    			return nickName;
    		}
    	} else if ((SwitchAttributesCollection.get(id).get("LABEL") != null)) {
		    nickName = (String)SwitchAttributesCollection.get(id).get("LABEL");
		    if(nickName.length() != 0) {
		    	return nickName;
		    }
		} else if ((SwitchAttributesCollection.get(id).get("DISPLAY_NAME") != null)  ) {
	        nickName = (String)SwitchAttributesCollection.get(id).get("DISPLAY_NAME");
	        if(nickName.length() != 0) {
	    	   return nickName;
	        }
		} else if ((SwitchAttributesCollection.get(id).get("DESCRIPTION") != null)) {
		    nickName = (String)SwitchAttributesCollection.get(id).get("DESCRIPTION");
		    if(nickName.length() != 0) {
			    return nickName;
		    }
		}
    	
    	return id;
 	}

    public String getSwitchVersion(String id) {
    	// Unlike the other switch getters, an unknown id returns null instead of throwing.
    	HashMap<String, Object> switchVals = SwitchAttributesCollection.get(id);
		return switchVals == null ? null : (String)switchVals.get("VERSION");
  	}

    /**
     * Returns the array stored during discovery, or null for a switch without ports, so changes by
     * a caller alter the cache.
     */
    public String[] getSwitchPortWWPN(String switchID) {
		return SwitchPortsCollection.get(switchID);
  	}

    /**
     * Returns null for a port with no recorded connections, since empty results are never stored.
     */
    public String[] getRemotePortWWN(String portID) {
		return PortsConnectedCollection.get(portID);
    }    	
	    
    
    /**
     * A helper method to log the cached collection items
     */
    
    public void verifyCachedDataItems() {
        // Meant to run after retrieveTPCConfiguration. Besides logging, it overwrites the scratch
        // fields fabricAttributeVals, zoneSetIDs, zoneIDs, portIDs, switchIDs and the other value
        // fields.
        final String METHOD = "verifyCachedDataItems()";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(CLASSNAME, "verifyCachedDataItems()");
    	}
    	if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nNow Test population code!!! \n\n\n");
		}
    	

    	// Only reassigns fabricAttributeVals; nothing is logged for fabrics here.
    	for (String FabricID : fabricAttributes.keySet()) {
    		fabricAttributeVals = fabricAttributes.get(FabricID);
    	}
    	
    	// Mappings for fabric information
    	// Retrieve all fabric names then the zoneset names in each fabric 
    	for (String fabricName : fabricMappings.keySet()) {
            if (logger.isLoggable(Level.INFO)) {
    	        logger.logp(Level.INFO, CLASSNAME, METHOD,  "The fabric ID: " + fabricName);
    	    }
            // Each set holds bare zone set names; the ZoneSetAttributesCollection key needs the
            // fabricID: prefix.
            zoneSetIDs = fabricMappings.get(fabricName);
            if (logger.isLoggable(Level.INFO)) {
    	        logger.logp(Level.INFO, CLASSNAME, METHOD,  "The ZoneSet IDs: " + zoneSetIDs.toString());
    	        logger.logp(Level.INFO, CLASSNAME, METHOD,  "\n\n\n");
    	    }
    	}
    	
    	// Keys here are fabricID:zoneSetName.
    	for (String zoneSetID : ZoneSetAttributesCollection.keySet()) {
    		ZoneSetAttributeVals = ZoneSetAttributesCollection.get(zoneSetID);
            if (logger.isLoggable(Level.FINEST)) {
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Set Name: " + zoneSetID);
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Set Active status: " + ZoneSetAttributeVals.get("ACTIVE"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Set Description: " + ZoneSetAttributeVals.get("DESCRIPTION"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Set population ends !!! \n\n\n");
            }
    	}

    	// Mappings for zoneset information
        for (String zoneSetName : zoneSetMappings.keySet()) {
            if (logger.isLoggable(Level.FINEST)) {
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The zoneSet ID: " + zoneSetName);
    	    }
            // The zone names logged are bare names; ZoneAttributesCollection keys are
            // fabricID:zoneName.
            zoneIDs = zoneSetMappings.get(zoneSetName);
            if (logger.isLoggable(Level.FINEST)) {
   	        logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone names: " + zoneIDs.toString());
   	        logger.logp(Level.FINEST, CLASSNAME, METHOD,  "\n\n\n");
   	    }
        }
        
    	// retrieve all zone attributes
        for (String zoneID : ZoneAttributesCollection.keySet()) {
        	// The Integer cast in the ACTIVE log line runs only when FINEST is enabled.
        	ZoneAttributeVals = ZoneAttributesCollection.get(zoneID);
            if (logger.isLoggable(Level.FINEST)) {
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone ID: " + zoneID);
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Type: " + ZoneAttributeVals.get("ZONE_TYPE"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Active: " + (Integer)ZoneAttributeVals.get("ACTIVE"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Description: " + ZoneAttributeVals.get("DESCRIPTION"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Vendor Type: " + ZoneAttributeVals.get("ZONE_TYPE"));
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone Vendor Subtype: " + ZoneAttributeVals.get("ZONE_SUBTYPE"));   
               logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Zone population ends !!! \n\n\n");
            }
        }

    	// maps for zone to ports
        for (String zoneName : zoneMappings.keySet()) {
        	if (logger.isLoggable(Level.FINEST)) {
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The zone ID: " + zoneName);
    	    }
            // Only zones whose port list was non-empty appear in zoneMappings.
            portIDs = zoneMappings.get(zoneName);
            if (logger.isLoggable(Level.FINEST)) {
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The port names: " + portIDs.toString());
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD,  "\n\n\n");
   	        }
        }
        
        // now confirm port attributes
        for (String portName : PortAttributesCollection.keySet()) {
        	// Each key is a switch-port ID from the first switch that reported it.
        	PortAttributeVals = PortAttributesCollection.get(portName);
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Port name " + portName);
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_NAME " + PortAttributeVals.get("NAME"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_NAME_FORMAT " + PortAttributeVals.get("NAME_FORMAT"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_NUMBER " + PortAttributeVals.get("PORT_NUMBER"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_TYPE " + PortAttributeVals.get("TYPE"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_ID " + PortAttributeVals.get("PORT_ID"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The FC_PORT_ID " + PortAttributeVals.get("FC_PORT_ID"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_SPEED " + PortAttributeVals.get("PORT_SPEED"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_NETWORK_ADDRESSES " + PortAttributeVals.get("NETWORK_ADDRESSES"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_OPERATIONAL_STATUS " + PortAttributeVals.get("OPERATIONAL_STATUS"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_CONSOLIDATED_STATUS " + PortAttributeVals.get("CONSOLIDATED_STATUS"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The PORT_DETECTABLE " + PortAttributeVals.get("DETECTABLE"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Port Display Name " + PortAttributeVals.get("DISPLAY_NAME"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Port Node ID " + PortAttributeVals.get("NODE_ID"));
                logger.logp(Level.FINEST, CLASSNAME, METHOD,  "The Port population ends \n\n\n ");
            }
        }
        
        // Mappings for fabric and switch info
    	// Retrieve all fabric names then the switch names in each fabric 
        for (String _fabricName : switchMappings.keySet()) {
            if (logger.isLoggable(Level.FINEST)) {
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The fabric ID: " + _fabricName);
    	    }
            switchIDs = switchMappings.get(_fabricName);
            if (logger.isLoggable(Level.FINEST)) {
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD, "The switch names: " + switchIDs.toString());
   	            logger.logp(Level.FINEST, CLASSNAME, METHOD, "\n\n\n");
   	        }
    	}

    	// now retrieve switch attributes
        for (String switchName : SwitchAttributesCollection.keySet()) {
        	// These casts run at every log level, so a non-String value under any of these keys
        	// throws ClassCastException from this method.
        	SwitchAttributeVals = SwitchAttributesCollection.get(switchName);  
            String tmpSwitchWWN = (String)SwitchAttributeVals.get("SWITCH_WWN");
            String tmpSwitchVI = (String)SwitchAttributeVals.get("VENDOR_ID");
            String tmpSwitchModel = (String)SwitchAttributeVals.get("MODEL_ID");
            String tmpSwitchSN = (String) SwitchAttributeVals.get("SERIAL_NUMBER");
            String tmpSwitchIP = (String) SwitchAttributeVals.get("IP_ADDRESS");
            String tmpSwitchLabel = (String) SwitchAttributeVals.get("LABEL");
            String tmpDisplayName = (String) SwitchAttributeVals.get("DISPLAY_NAME");
            String tmpDescription = (String) SwitchAttributeVals.get("DESCRIPTION");
            String tmpSwitchMgntID = (String) SwitchAttributeVals.get("MANAGEMENT_ID");
            String tmpSwitchVer = (String) SwitchAttributeVals.get("VERSION");
            String tmpSwitchDomain = (String) SwitchAttributeVals.get("DOMAIN");
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "\n\n\nThe switch attributes: " + tmpSwitchWWN + " " + tmpSwitchVI + " " + tmpSwitchModel + " " + tmpSwitchSN + " " + tmpSwitchIP + " " + tmpDisplayName);
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "\n\n\nThe switch attributes ext: " + tmpDisplayName + " " + tmpDescription + " " + tmpSwitchLabel );
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "\n\n\nThe switch attributes ext: " + tmpSwitchMgntID + " " + tmpSwitchVer + " " + tmpSwitchDomain );
            }
        }
        
        // log switch WWPNs
        for (String switchName : SwitchPortsCollection.keySet()) {
        	SwitchPorts = SwitchPortsCollection.get(switchName);
        	   // No null check is needed, because SwitchPortsCollection only receives non-null,
        	   // non-empty arrays.
        	   for (int i=0; i <SwitchPorts.length; i++) {
        		   String tmpWWPN = SwitchPorts[i];
   	               if (logger.isLoggable(Level.FINEST)) {
 			           logger.logp(Level.FINEST, CLASSNAME, METHOD, "The switch WWPN: " + tmpWWPN);
 			       }
        	   }
 			   if (logger.isLoggable(Level.FINEST)) {
			       logger.logp(Level.FINEST, CLASSNAME, METHOD, "\n\nThe switch WWPN ends !!!\n");
			   }
		}
        
        // log port WWN
        for (String portName : PortsConnectedCollection.keySet()) {
        	PortsConnected = PortsConnectedCollection.get(portName);
        	// Stored arrays are always non-empty, so this test passes for every entry.
        	if(PortsConnected != null && PortsConnected.length !=0) {
        	    for (int i=0; i <PortsConnected.length; i++) {
        	    	
        		    String tmpWWN = PortsConnected[i];
   	                if (logger.isLoggable(Level.FINEST)) {
 			           logger.logp(Level.FINEST, CLASSNAME, METHOD, "The port WWN: " + tmpWWN + " connected to port: " + portName);
 			        }
        	    }
        	}
		}
			
		if (logger.isLoggable(Level.INFO)) {
 		    logger.logp(Level.INFO, CLASSNAME, METHOD, "\n\nThe port WWN ends !!!\n");
 		}
        
        
    	// Logs method exit at FINER; the scratch fields keep the values of the last entry each
    	// loop visited.
    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(CLASSNAME, "verifyCachedDataItems()");
    	}
	}	
	

}
