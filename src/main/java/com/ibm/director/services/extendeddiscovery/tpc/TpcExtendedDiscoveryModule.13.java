package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.endpoint.storage.svc.ISVCCLIJob;
import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.services.endpoint.storage.svc.SVCConnToken;
import com.ibm.director.services.extendeddiscovery.tpc.utilities.ResourceDBUtils;
import com.ibm.director.tpc.service.SCDeviceType;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 1999, 2014 All Rights Reserved.\n\nUS Government"
        + " Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM"
        + " Corp.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

    /**
     * logger
     */

    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

    /**
     * class name
     */
    private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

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

}
