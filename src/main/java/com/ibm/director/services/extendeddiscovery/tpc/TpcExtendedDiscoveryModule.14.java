package com.ibm.director.services.extendeddiscovery.tpc;
import com.ibm.director.services.endpoint.storage.svc.internal.SVCServiceUtils;
import com.ibm.director.services.storage.common.CredentialUtil;
import com.ibm.sysmgmt.resource.caching.ResourceCachingException;
import com.ibm.sysmgmt.resource.caching.ResourceCachingService;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionException;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.sysmgmt.utils.IpAddrUtil;
import com.ibm.tpc.common.api.CIMOM;
import com.ibm.tpc.common.api.CIMOMConnectionStatus;
import com.ibm.tpc.common.api.TPCAsyncResult;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.fabric.api.IFabricManagerService;
import com.ibm.usmi.services.discovery.IExtendedDiscoveryModule;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Sample Vendor\n\n(C) Copyright Sample Vendor 1999, 2014 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nSample Vendor.\n\n\n")
public class TpcExtendedDiscoveryModule implements IExtendedDiscoveryModule {

	private static final Logger logger = Logger.getLogger("com.ibm.director.services.extendeddiscovery.tpc");

	static private final String CLASSNAME = TpcExtendedDiscoveryModule.class.getName();

	private String farmOid = null;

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
			String sshIP = (String) SSHRSAP.getProperty("IPAddress").getValue();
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
			String oldSSHAccessInfo = (String) SSHRSAP.getProperty("AccessInfo").getValue();
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "[TPC Inventory] the ip of storage is changed from "
						+ oldSSHAccessInfo + " to " + newip);

			String accessInfoIP = newip;
			if (accessInfoIP.contains(":") && accessInfoIP.indexOf("[") == -1) {
				accessInfoIP = "[" + accessInfoIP + "]";
			}
			String newSSHAccessInfo = new StringBuilder().append("http://").append(accessInfoIP).append(":")
					.append(22).append("/").toString();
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
			} catch (ResourceCachingException e) {
				logger.logp(Level.SEVERE, CLASSNAME, METHOD,
						"[TPC Inventory] RCS error when update the collection.", e);
			}
			// uid is null when no credential was found above, and then nothing is saved under the
			// new AccessInfo.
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
				if (!accessfilterString.isEmpty())
					accessfilterString = accessfilterString + " OR ";
				if (formattedIP.contains(":")) {
					formattedIP = "[" + formattedIP + "]";
				}
				accessfilterString = new StringBuilder().append(accessfilterString)
						.append("AccessInfo='http://").append(formattedIP).append(":").append(22).append("/'")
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

				collection.addResourceInstance("RemoteServiceAccesspoint", SSHRSAP);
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
		CIMOMConnectionStatus[] statuses = null;
		statuses = fabricProxy.testCIMOMConnection(new CIMOM[] { cimom });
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
