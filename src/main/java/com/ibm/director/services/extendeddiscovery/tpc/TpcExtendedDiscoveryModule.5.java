package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipList;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceList;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.ExtendedDiscoveryModuleAttributes;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryStatusListener;
import com.ibm.usmi.services.discovery.integrator.DiscoveryIntegratorException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright(
    "\n\nLicensed Materials - Property of Example\n\n(C) Copyright Example Corp. 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

  private static final Logger logger = Logger
      .getLogger("com.ibm.director.services.extendeddiscovery.tpc");

  private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

  int counter = 0;
  private IExtendedDiscoveryStatusListener myListener;
  private ResourceCollectionCriteria criteria;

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

    String[] switchPorts = (String[]) info.getSwitchPortWWPN(switchID);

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
          portType_ = new Short((short) 18);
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
          String[] connectedToPorts = (String[]) info.getRemotePortWWN(tmpPortID);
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
              if (portType_.shortValue() == 15) {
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
                  short spt = 0;
                  N_Port.setProperty(new Property("PortType", new Short(spt),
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
              else if (portType_.shortValue() == 14) {

                // don't make a duplicate entries (assume this will catch all duplicates)
                if ((connectedToSwitchPort.contains(tmpWWN) || connectedToSwitchPort
                    .contains(tmpPortID))) {
                  continue;
                }

                // Something on the other end
                connectedToSwitchPort.add(tmpWWN);
                connectedToSwitchPort.add(tmpPortID);

                // This local criteria shadows the field of the same name and matches the peer port
                // by Name.
                ResourceListCriteria criteria = new ResourceListCriteria("SwitchPort", null,
                    "Name='" + tmpWWN + "'");

                ResourceInstance rscInst[] = null;
                try {
                  rscInst = resourceCachingService.getResources(criteria);
                } catch (ResourceCachingException e) {
                  logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                      "RCS Exception: " + e.getLocalizedMessage());
                  logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                      "Resource Caching Service Error : Fail to get resources via criteria : "
                          + criteria);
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
                  SwitchPortListener myListener = new SwitchPortListener(resourceCachingService,
                      sp_cs);
                  try {
                    resourceCachingService.registerListener(myListener, criteria,
                        1);
                  } catch (ResourceCachingException e) {
                    logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                        "RCS Exception: " + e.getLocalizedMessage());
                    logger.logp(Level.SEVERE, CLASSNAME, "inventorySwitch",
                        "Resource Caching Service Error : Fail to register listener for criteria : "
                            + criteria);
                  }
                }
              }
              // port types 10 and 18 are left alone
              else if (portType_.shortValue() != 10 && portType_.shortValue() != 18) {
                if (logger.isLoggable(Level.WARNING)) {
                  logger.logp(Level.WARNING, CLASSNAME, "inventorySwitch", "unknown port type:"
                      + portType_);
                }
              }

            }// end for/loop through connected ports
          }

          // flush to DB once the collection has grown large
          if (counter > 5000) {
            logger.logp(Level.FINEST, CLASSNAME, "inventorySwitch", "counter:[" + counter
                + "] > RC_FLUSH_THRESHOLD" + 5000 + ", start to flush to db!");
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

}
