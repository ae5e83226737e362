package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.director.services.endpoint.storage.svc.ISVCCLIJob;
import com.ibm.director.services.endpoint.storage.svc.ISVCCLIService;
import com.ibm.director.services.endpoint.storage.svc.internal.SVCServiceUtils;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovery module that builds DiskDrive instances from TPC physical volume data, enriched with
 * slot and drive details read over SSH CLI.
 */
@Copyright(
        "\n" +
                "\n" +
                "Licensed Materials - Property of Acme Systems\n" +
                "\n" +
                "(C) Copyright Acme Systems 1999, 2014 All Rights Reserved.\n" +
                "\n" +
                "US Government Users Restricted Rights - Use, duplication or\n" +
                "disclosure restricted by GSA ADP Schedule Contract with\n" +
                "Acme Systems.\n" +
                "\n" +
                "\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

    private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc"); //$NON-NLS-1$

    private static final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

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
                                Short.valueOf((short) 1),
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
        short rc = 1;

        if(devType!=null){
            // "sas_ssd" must match exactly and is case-sensitive, while "hdd" matches anywhere in
            // the value, ignoring case, e.g. "SAS_HDD" gives 3.
            if("sas_ssd".equals(devType)) {
                rc = 15;
            }
            else if(devType.toLowerCase().contains("hdd")){
                rc = 3;
            }
        }
        return rc;
    }
}
