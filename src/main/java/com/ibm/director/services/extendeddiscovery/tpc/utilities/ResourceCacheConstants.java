/*
 * Holds shared string and integer constants that name storage and network resource types, the
 * relationships between them, the property keys read from or written to resources, and a few
 * property values. Everything is a public static final field, so callers read them directly
 * without creating an instance. Each field is a compile-time constant, so the Java compiler copies
 * its value into every class that uses it; changing a value here means recompiling those classes
 * too.
 */
package com.ibm.director.services.extendeddiscovery.tpc.utilities;

import com.ibm.sysmgmt.utils.Copyright;

/**
 * Attaches the notice text to the class as an annotation value; the annotation has no effect on
 * the constants below.
 */
@Copyright("\n\nLicensed Materials - Property of Acme Vendor\n\n" +
		"(C) Copyright Acme Vendor 2012 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"Acme Vendor\n\n\n"
		)

public class ResourceCacheConstants {
    /**
     * Resource type names; each value is the type name spelled exactly as the field suffix reads,
     * with CamelCase preserved, so exact-match lookups must use these values and not the field
     * names.
     */
    public static final String RESOURCE_TYPE_STORAGE_VOLUME = "StorageVolume";
    public static final String RESOURCE_TYPE_STORAGE_POLICY = "StoragePolicy";  
    public static final String RESOURCE_TYPE_SERVER = "Server";  
    public static final String RESOURCE_TYPE_ZONE = "Zone";  
    public static final String RESOURCE_TYPE_SWITCH = "Switch";  
    public static final String RESOURCE_TYPE_STORAGESUBSYSTEM = "StorageSubsystem";  
    public static final String RESOURCE_TYPE_LOGICALVOLUME = "LogicalVolume";  
    public static final String RESOURCE_TYPE_PHYSICALCONNECTOR = "PhysicalConnector";
    public static final String RESOURCE_TYPE_FCPORT = "FCPort";  
    public static final String RESOURCE_TYPE_SASPORT = "SASPort";
    public static final String RESOURCE_TYPE_PHYSICALVOLUME = "PhysicalVolume";  
    public static final String RESOURCE_TYPE_DISKGROUP = "DiskGroup";
    public static final String RESOURCE_TYPE_STORAGE_POOL = "StoragePool";
    public static final String RESOURCE_TYPE_STORAGE_EXTENT = "StorageExtent";
    public static final String RESOURCE_TYPE_SERVICE_ACCESS_POINT = "ServiceAccessPoint";
    public static final String RESOURCE_TYPE_FILE_SYSTEM = "FileSystem";
    public static final String RESOURCE_TYPE_FILE = "File";
    public static final String RESOURCE_TYPE_FILE_SHARE = "FileShare";
    /**
     * Unlike its neighbours, this field name abbreviates its value, so searching for the string
     * must use the full "RemoteServiceAccessPoint".
     */
    public static final String RESOURCE_TYPE_RSAP = "RemoteServiceAccessPoint";
    public static final String RESOURCE_TYPE_IPPROTOCOLENDPOINT = "IPProtocolEndpoint";
    public static final String RESOURCE_TYPE_OPERATINGSYSTEM = "OperatingSystem";
    public static final String RESOURCE_TYPE_SYSTEM_POOL = "SystemPool";
    public static final String RESOURCE_TYPE_COMPUTER_SYSTEM = "ComputerSystem";
    public static final String RESOURCE_TYPE_FABRIC = "Fabric";
    public static final String RESOURCE_TYPE_SWITCHPORT = "SwitchPort";
    public static final String RESOURCE_TYPE_SCSIPROTOCOLENDPOINT = "SCSIProtocolEndpoint";
    public static final String RESOURCE_TYPE_ZONESET = "ZoneSet";
    public static final String RESOURCE_TYPE_DISKDRIVE = "DiskDrive";
    public static final String RESOURCE_TYPE_PORTCONTROLLER = "PortController";
    public static final String RESOURCE_TYPE_SPIPORT = "SPIPort";
    public static final String RESOURCE_TYPE_ZONEMEMBER = "ZoneMember";
    public static final String RESOURCE_TYPE_FARM = "Farm";


    /**
     * Relationship type names between resources; most values start with a lower-case letter.
     */
    public static final String RELATIONSHIP_TYPE_MEMBEROF = "memberOf";
    public static final String RELATIONSHIP_TYPE_REALIZES = "realizes";
    public static final String RELATIONSHIP_TYPE_CONNECTEDTO = "connectedTo";
    public static final String RELATIONSHIP_TYPE_ALLOCATEDFROM = "allocatedFrom";
    public static final String RELATIONSHIP_TYPE_CONTAINS = "contains";
    public static final String RELATIONSHIP_TYPE_HOSTS = "hosts";
    public static final String RELATIONSHIP_TYPE_BASEDON = "basedOn";
    /**
     * This value starts with a capital letter, unlike most relationship names, so a case-sensitive
     * comparison against "provides" will not match it.
     */
    public static final String RELATIONSHIP_TYPE_PROVIDES = "Provides";
    public static final String RELATIONSHIP_TYPE_ACCESSEDVIA = "accessedVia";
    /**
     * Also capitalised, as "Uses", so it differs in case from the lower-case relationship names
     * around it.
     */
    public static final String RELATIONSHIP_TYPE_USES = "Uses";
    public static final String RELATIONSHIP_TYPE_EXPOSES = "exposes";
    public static final String RELATIONSHIP_TYPE_FEDERATES = "federates";
    public static final String RELATIONSHIP_TYPE_CONTROLLEDBY = "controlledBy";
    public static final String RELATIONSHIP_TYPE_MAPPEDTO = "mappedTo";

	/* property name */
	public static final String PROP_NAME_PRIMORDIAL = "Primordial";
	/**
	 * Property keys are mostly capitalised, but this key and the next are lower-case, so keep
	 * their exact spelling when reading properties by name.
	 */
	public static final String PROP_NAME_RAIDLEVEL = "raidLevel";
    public static final String PROP_NAME_SECURITY = "security";
    public static final String PROP_NAME_CAPACITY = "Capacity";
    public static final String PROP_NAME_GUID = "Guid";
    public static final String PROP_NAME_DISPLAY_NAME = "DisplayName";
    public static final String PROP_NAME_ATTACHED_ADDRESS = "AttachedAddress";
    public static final String PROP_NAME_PERMANENT_ADDRESS = "PermanentAddress";
    public static final String PROP_NAME_ACCESS_INFO = "AccessInfo";
    /**
     * The field name carries an extra qualifier, but the key itself is just "Name", so it matches
     * any property called "Name".
     */
    public static final String PROP_NAME_RI_NAME = "Name";
    public static final String PROP_NAME_CIDEVICETYPE = "CIDeviceType";
    public static final String PROP_NAME_INDEXINDISKGROUP = "IndexInDiskGroup";
    public static final String PROP_NAME_OID = "OID";
	public static final String PROP_NAME_COLLECTIONID = "CollectionID";
	/**
	 * File system property keys; the root key is the short "Root" rather than a name that repeats
	 * the file system prefix.
	 */
	public static final String PROP_NAME_FILE_SYSTEM_ROOT = "Root";
	public static final String PROP_NAME_FILE_SYSTEM_TYPE = "FileSystemType";
	public static final String PROP_NAME_FILE_SYSTEM_SIZE = "FileSystemSize";
	public static final String PROP_NAME_FILE_PATH = "Path";
	public static final String PROP_NAME_SIZE = "Size";
	public static final String PROP_NAME_MOUNT_POINT = "MountPoint";
	public static final String PROP_NAME_REFERENCE_POINT = "ReferencePoint";
	public static final String PROP_NAME_AVAILABLE_SPACE = "AvailableSpace";
	public static final String PROP_NAME_ACCESS_TYPE = "AccessType";
	public static final String PROP_NAME_ACCESS_CLASS = "AccessClass";
	public static final String PROP_NAME_IPADDRESS="IPAddress";
	/**
	 * IPv4 addresses have their own key, distinct from the general "IPAddress" key above, so the
	 * two are read and written as separate properties.
	 */
	public static final String PROP_NAME_IPv4ADDRESS="IPv4Address";
	public static final String PROP_NAME_CONSISTENCY="Consistency";
	public static final String PROP_NAME_IOOPS="Ioops";
	public static final String PROP_NAME_SETTINGID="SettingID";
	public static final String PROP_NAME_ZONE_MEMBER_OF="ZoneMemberOf";
	public static final String PROP_NAME_SYSTEM_ID="SystemId";
	public static final String PROP_NAME_REMAINING_MANAGED_SPACE = "RemainingManagedSpace";
    /**
     * The field name adds an FC prefix, but the stored key is plain "WWN".
     */
    public static final String PROP_NAME_FC_WWN = "WWN";
    public static final String PROP_NAME_DEVICEID = "DeviceID";
    public static final String PROP_NAME_SERIALNUMBER = "SerialNumber";
    public static final String PROP_NAME_MODEL = "Model";
    public static final String PROP_NAME_MANUFACTURER = "Manufacturer";
    public static final String PROP_NAME_VERSION = "Version";
    public static final String PROP_NAME_CHANGEDDATE = "ChangedDate";
    public static final String PROP_NAME_DEVICETYPE = "DeviceType";
    public static final String PROP_NAME_ENCLOSUREID = "EnclosureID";
    public static final String PROP_NAME_SLOTID = "SlotID";
    public static final String PROP_NAME_PORT = "Port";

	/* property value */
	public static final int PROP_VALUE_NFS_TYPE = 25;
	/**
	 * Zero is used as the unknown value, so a property left at the int default also reads as this
	 * value.
	 */
	public static final int PROP_VALUE_UNKNOWN_TYPE = 0;
	/**
	 * String value written in the form of a package-qualified class name, stored as the access
	 * class property value.
	 */
	public static final String PROP_VALUE_TPC_DB_ACCESSCLASS = "com.ibm.director.services.endpoint.tpc.tpcdbsap";
}
