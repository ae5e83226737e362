/*
 * Wraps calls to a TPC IFabricManagerService in static helpers that list fabrics, switches, ports,
 * zones, zone sets and computers and fetch their attributes. Each method receives the service
 * proxy as an argument, so the class keeps no state beyond its logger and class name. The
 * retrieve* methods pair each requested ID with the attribute map at the same index of the
 * service's reply and return the pairs keyed by ID. The discover* methods mostly hand back the
 * service's ID arrays unchanged. discoverFabrics filters by a DETECTABLE flag,
 * retrievePortAttributes retries once, and the two zone-port methods fall back to reading zone
 * members. In most methods each listed service exception is logged at SEVERE and rethrown.
 */
package com.ibm.director.services.extendeddiscovery.tpc;

import com.ibm.sysmgmt.utils.Copyright;
import com.ibm.tpc.common.api.InvalidParameterException;
import com.ibm.tpc.common.api.MissingParameterException;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.common.api.TPCServerException;
import com.ibm.tpc.fabric.api.IFabricManagerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")
public class TpcFabricDiscoveryProxy {

	/**
	 * Passed as the source class in every logp, entering and exiting record so all records from
	 * these static methods carry the same class name.
	 */
	private static final String CLASSNAME = TpcFabricDiscoveryProxy.class.getName();
	/**
	 * One logger named after the package serves every method. Each call site first checks
	 * isLoggable, so message strings are only concatenated when that level is enabled.
	 */
	private static final Logger logger = Logger
			.getLogger("com.ibm.director.services.extendeddiscovery.tpc"); //$NON-NLS-1$

	/**
	 * Fetches the attributes in attribList for every fabric in fabricIDs with a single service
	 * call, then keys each returned map by the fabric ID at the same index. For example, fabricIDs
	 * {"F1","F2"} with reply [m0, m1] yields {F1=m0, F2=m1}. A duplicate ID keeps only the map of
	 * its last occurrence, because HashMap.put overwrites.
	 */
	public static HashMap<String, HashMap<String, Object>> retrieveFabricAttributes(
			String[] fabricIDs, String[] attribList,
			IFabricManagerService fabProxy) throws InvalidParameterException, MissingParameterException, TPCServerException, TPCRemoteException  {

		// Used as the source method name in every log record this method writes.
		final String METHOD = "retrieveFabricAttributes(String [] fabricIDs, String [] attribList,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME,METHOD);
		
    HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
    try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getFabricAttributes(fabricIDs, attribList)");
			}
   	  // The reply is read as parallel to fabricIDs: entry i describes fabricIDs[i].
   	  HashMap<String, Object>[] attribVals = fabProxy.getFabricAttributes(fabricIDs, attribList);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getFabricAttributes(fabricIDs, attribList)");
			} 
      // The loop is bounded by the input array, so the reply must hold at least fabricIDs.length
      // entries. A null reply would fail here with NullPointerException.
      for (int i=0; i<fabricIDs.length; i++) {
      	results.put(fabricIDs[i], attribVals[i]);
      }
    } catch (TPCRemoteException tre) {
      // Each listed exception is logged with its localized message and rethrown unchanged, so the
      // caller sees the original exception type and the partly filled results map is dropped.
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error collecting fabric attributes: "+tre.getLocalizedMessage() );
      throw tre;
    } catch (TPCServerException tse) {
      logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error collecting fabric attributes: "+tse.getLocalizedMessage());
      throw tse;
    } catch (InvalidParameterException ipe) {
      logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error collecting fabric attributes: "+ipe.getLocalizedMessage());
      throw ipe;
    } catch (MissingParameterException mpe) {
      logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error collecting fabric attributes: "+mpe.getLocalizedMessage());
      throw mpe;
    }

		// Reached only when no exception escaped, because every catch above rethrows. A failed
		// call therefore writes no exit record.
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD,results);
		return results;
	}

	/**
	 * Same pairing as retrieveFabricAttributes, scoped to one fabric. The zones named in
	 * ZoneNames, from the active or the inactive configuration as chosen by active, are keyed by
	 * the names passed in, not by names read back from the reply.
	 */
	public static HashMap<String, HashMap<String, Object>> retrieveZoneAttributes(
			String fabricID, String[] ZoneNames, boolean active,
			String[] attribList, IFabricManagerService fabProxy)
			throws InvalidParameterException, MissingParameterException, TPCServerException, TPCRemoteException {

		final String METHOD = "retrieveZoneAttributes(String fabricID, String [] ZoneNames, boolean active, String [] attribList,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);
    
    HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
    try {
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZoneAttributes(fabricID, ZoneNames, active, attribList)");
		}
   	  // Entry i of the reply is taken to describe ZoneNames[i].
   	  HashMap<String, Object>[] attribVals = fabProxy.getZoneAttributes(fabricID, ZoneNames, active, attribList);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getZoneAttributes(fabricID, ZoneNames, active, attribList)");
			} 
      // Iterates over the requested names, so the reply must be at least as long as ZoneNames.
      for (int i=0; i<ZoneNames.length; i++) {
      	results.put(ZoneNames[i], attribVals[i]);
      }
    } catch (TPCRemoteException tre) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zone attributes: "+tre.getLocalizedMessage() );
      throw tre;
    } catch (TPCServerException tse) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zone attributes: "+tse.getLocalizedMessage() );
      throw tse;
    } catch (InvalidParameterException ipe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zone attributes: "+ipe.getLocalizedMessage() );
      throw ipe;
    } catch (MissingParameterException mpe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zone attributes: "+mpe.getLocalizedMessage() );
      throw mpe;
    }

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, results);
		return results;
	}

	/**
	 * Fetches attributes for the named zone sets of one fabric and keys each reply entry by the
	 * zone-set name at the same index. It also logs its parameters at FINER before the call.
	 */
	public static HashMap<String, HashMap<String, Object>> retrieveZoneSetAttributes(
			String fabricID, String[] ZoneSetNames, boolean active,
			String[] attribList, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCRemoteException,
			TPCServerException, MissingParameterException {


		final String METHOD = "retrieveZoneSetAttributes(String fabricID, String [] ZoneSetNames, boolean active, String [] attribList,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);

		// ZoneSetNames goes through arrayToString because concatenating the array itself would print only
		// its type and hash.
		if (logger.isLoggable(Level.FINER))
				logger.logp(Level.FINER, CLASSNAME, METHOD, "getZoneSetAttributes()"+"parameters active: "+active+" fabricID: " +fabricID+ " ZoneSetIDs: "+arrayToString(ZoneSetNames));

    // Filled only after the service call returns. Any listed exception leaves the method before a
    // single entry is put.
    HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
    try {
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZoneSetAttributes(fabricID, ZoneSetNames, active, attribList)");
		}
   	  // Reply entry i is stored under ZoneSetNames[i]. A shorter reply than the name array would
   	  // throw ArrayIndexOutOfBoundsException in the loop below.
   	  HashMap<String, Object>[] attribVals = fabProxy.getZoneSetAttributes(fabricID, ZoneSetNames, active, attribList);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getZoneSetAttributes(fabricID, ZoneSetNames, active, attribList)");
			} 
      for (int i=0; i<ZoneSetNames.length; i++) {
      	results.put(ZoneSetNames[i], attribVals[i]);
      }
    } catch (TPCRemoteException tre) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zoneset attributes: "+tre.getLocalizedMessage() );
      throw tre;
    } catch (TPCServerException tse) {
      // This message alone names the exception type in its text. The other three handlers differ
      // only in the exception they rethrow.
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zoneset attributes TPCServerException: "+tse.getLocalizedMessage() );
      throw tse;
    } catch (InvalidParameterException ipe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zoneset attributes: "+ipe.getLocalizedMessage() );
      throw ipe;
    } catch (MissingParameterException mpe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining zoneset attributes: "+mpe.getLocalizedMessage() );
      throw mpe;
    }
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, results);
		return results;
	}

	/**
	 * Fetches attributes for the ports in PortIDs and keys them by port ID. If the first
	 * getPortAttributes call throws anything, it calls once more. A null reply leaves the returned
	 * map empty instead of failing.
	 */
	public static HashMap<String, HashMap<String, Object>> retrievePortAttributes(
			String[] PortIDs, String[] PortAttribList,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			MissingParameterException, TPCServerException, TPCRemoteException {

		final String METHOD = "retrievePortAttributes(String [] PortIDs, String [] PortAttribList,IFabricManagerService fabProxy) ";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);

		// Returned empty when the service replies with null, so callers cannot tell "no ports"
		// from "no reply" by type alone.
		HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
    try {
    	// Declared outside the inner try so both the first call and the retry write the same
    	// variable that the null check reads.
    	HashMap<String, Object>[] attribVals = null;
    	try {
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getPortAttributes(PortIDs, PortAttribList)");
		}
    	  // A failure here of any type, checked or runtime, goes to the inner catch rather than
    	  // the outer handlers.
    	  attribVals = fabProxy.getPortAttributes(PortIDs, PortAttribList);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getPortAttributes(PortIDs, PortAttribList)");
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "success for getPortAttributes...");
			}
    	}
    	catch(Exception e){
    		// one retry after any failure of the first call
    		logger.logp(Level.SEVERE, CLASSNAME, METHOD, "error happened when getPortAttributes"+e.getMessage());
    		// Only the retry message is guarded. The SEVERE line above is written on every first
    		// failure.
    		if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "retry getPortAttributes...");
			}
    		// The retry is not wrapped again. If it throws one of the four listed exceptions, the
    		// outer catches below log and rethrow it. Any other exception propagates uncaught.
    		attribVals = fabProxy.getPortAttributes(PortIDs, PortAttribList);
    	}    	
		// Skipping the loop on null is what keeps a null reply from raising NullPointerException.
		if(attribVals!=null) {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "success getting the attribute vals...");
			} 
		
	      // Bounded by PortIDs, so a non-null reply must hold one map per requested port, in the
	      // same order.
	      for (int i=0; i<PortIDs.length; i++) {
	      	results.put(PortIDs[i], attribVals[i]);
	      }
		}
    } catch (TPCRemoteException tre) {
      // Reached only by exceptions from the retry, since the inner catch takes every failure of
      // the first call.
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining port attributes: "+tre.getLocalizedMessage() );
      throw tre;
    } catch (TPCServerException tse) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining port attributes: "+tse.getLocalizedMessage() );
      throw tse;
    } catch (InvalidParameterException ipe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining port attributes: "+ipe.getLocalizedMessage() );
      throw ipe;
    } catch (MissingParameterException mpe) {
      logger.logp(Level.SEVERE,CLASSNAME, METHOD, "Error obtaining port attributes: "+mpe.getLocalizedMessage() );
      throw mpe;
    }

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, results);
		return results;

	}

	/**
	 * Lists the fabrics the service knows, then keeps only those whose DETECTABLE attribute is 1,
	 * at the cost of one getFabricAttributes call per fabric. Failures of the initial listing are
	 * logged and rethrown. Failures in the filtering step are rethrown only if they are
	 * TPCRemoteException.
	 */
	public static String[] discoverFabrics(IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException {

		final String METHOD = "discoverFabrics(IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);

		// Starts as an empty array rather than null, so the method returns an empty array when
		// nothing passes the filter or filtering fails before the assignment below.
		String[] allFabrics = new String[0];
		String[] fabricIDs = null;
		// Never assigned, so getFabrics always receives a null attribute map from this method.
		HashMap<String, Object> attributeNames=null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getFabrics(attributeNames)");
			}
			// MissingParameterException is not declared by this method, so this call is not
			// handled for it in the first catch chain.
			fabricIDs = fabProxy.getFabrics(attributeNames);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getFabrics(attributeNames)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining fabrics: "+inc.getLocalizedMessage());
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining fabrics: "+tse.getLocalizedMessage());
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining fabrics: "+tre.getLocalizedMessage());
			throw tre;
		}
		// If getFabrics returned null, the length check below throws NullPointerException. The
		// generic catch at the end logs it at WARNING and the method returns the empty array.
		try {
			// When getFabrics returns an empty array this block is skipped and allFabrics stays
			// empty.
			if (fabricIDs.length > 0) {
				// keep only the fabrics flagged as detectable
				Set<String> mySet = new HashSet<String>();
				// The catch blocks sit outside this loop, so an exception for any one fabric ends
				// the whole filtering step, not just that fabric.
				for (int i = 0; i < fabricIDs.length; i++) {
					if(logger.isLoggable(Level.FINEST) ) { 
						logger.logp(Level.FINEST, CLASSNAME, METHOD, ": discoverFabrics: fabricID"+fabricIDs[i]);
						logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getFabricAttributes(new String[] {fabricIDs[i]}, null)");
					}
					// A one-element ID array with a null attribute list. Index 0 of the reply is
					// therefore the map for fabricIDs[i].
					HashMap<String, Object>[] allAttribs = fabProxy.getFabricAttributes(new String[] {fabricIDs[i]}, null);
					if(logger.isLoggable(Level.FINEST) ) { 
						logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getFabricAttributes(new String[] {fabricIDs[i]}, null)");
					}
					// A fabric with no attribute reply is skipped, not treated as an error.
					if(allAttribs ==  null || allAttribs.length == 0) continue;
					// DETECTABLE is cast to Integer and only the value 1 keeps the fabric; any
					// other number, or none, drops it.
					Integer detectable = (Integer)allAttribs[0].get("DETECTABLE");
					// The null check keeps a missing flag from unboxing into NullPointerException.
					// For example, DETECTABLE 1 keeps the fabric, 0 or 2 drops it.
					if(detectable != null && detectable.intValue()==1) {
						// The set drops duplicate IDs. HashSet keeps no order, so the returned
						// array may not follow the order getFabrics used.
						mySet.add(fabricIDs[i]);
					}
				}
				// Only after this assignment does allFabrics hold the filtered IDs. An exception
				// before it leaves the empty initial array in place.
				allFabrics = mySet.toArray(new String[0]);
			}
			// These two loops log each kept fabric at FINE with different wording. Neither changes
			// the result.
			for (int i = 0; i < allFabrics.length; i++) {
				if(logger.isLoggable(Level.FINE) ) { 
					logger.logp(Level.FINE, CLASSNAME, METHOD, ": discoverFabrics returned: "+allFabrics[i]);
				}
			}
			for (int j=0; j<allFabrics.length;j++) {
				if(logger.isLoggable(Level.FINE) ) { 
					logger.logp(Level.FINE,CLASSNAME,METHOD,": discoverFabrics retrieved from TPC server: "+ allFabrics[j]);
				} 
			}
		} catch (TPCRemoteException tre) {
			// The only exception from the filtering block that escapes. Checked exceptions such as
			// InvalidParameterException from getFabricAttributes fall to the generic handler
			// below.
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining fabric attributes: "+tre.getLocalizedMessage());
			throw tre;
		} catch (Exception e) {
			// Other failures in the filtering block are not rethrown. The message and every stack
			// frame go out at WARNING, and the method returns whatever allFabrics holds. That is
			// empty if the failure came before the toArray call.
			logger.logp(Level.WARNING, CLASSNAME, METHOD, "discoverFabrics throws exception: " + e.getMessage());
			// The stack is written frame by frame, one WARNING record per frame, since the message
			// alone does not say where the failure arose.
			StackTraceElement[] mystack = e.getStackTrace();
			for(int i = 0; i < mystack.length; i++) {
				logger.logp(Level.WARNING, CLASSNAME, METHOD, "The Fabric check stack trace: " + mystack[i].toString());
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD,allFabrics);
		return allFabrics;
	}

	/**
	 * Returns the switch IDs the service reports for fabricID, passing switchAttrib through
	 * unchanged as the second argument. The reply is returned as is, so null from the service
	 * reaches the caller.
	 */
	public static String[] discoverAllSwitches(String fabricID,
			HashMap switchAttrib, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException {

		final String METHOD = "discoverAllSwitches(String fabricID, HashMap switchAttrib,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);

		// Stays null only if the call throws, and in that case the method exits through a rethrow.
		String[] allSwitches = null;
		try {
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getSwitches(fabricID, null)");
		}
			allSwitches = fabProxy.getSwitches(fabricID, switchAttrib);
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getSwitches(fabricID, null)");
		}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining switches: "+inc.getLocalizedMessage());
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining switches: "+tse.getLocalizedMessage());
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Error obtaining switches: "+tre.getLocalizedMessage());
			throw tre;
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, allSwitches);
		return allSwitches;
	}

	/**
	 * Unlike the fabric, zone and port variants, this loop runs over the reply rather than the
	 * input: entry i of switchAttr is stored under switches[i]. A reply of [m0, m1] for switches
	 * {"S1","S2","S3"} yields {S1=m0, S2=m1}, and S3 is simply absent.
	 */
	public static HashMap<String, HashMap<String, Object>> retrieveAllSwitchAttributes(
			String[] switches, String[] switchAttrib,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException {

		final String METHOD = "retrieveAllSwitchAttributes(String [] switches, String [] switchAttrib,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, switches);
    
    // Kept outside the try so the emptiness check can read it after the call.
    HashMap<String, Object>[] switchAttr = null;
    HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
    try {
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getSwitchAttributes(switches, switchAttrib)");
		}
  		switchAttr = fabProxy.getSwitchAttributes(switches, switchAttrib);
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getSwitchAttributes(switches, switchAttrib)");
		}
    // A null or zero-length reply leaves results empty and returns normally.
    if ((switchAttr==null) || (switchAttr.length==0)) { 
        // nothing returned, results stay empty
    } else {
      // switches must be at least as long as the reply for this indexing to stay in range.
      for (int i=0; i<switchAttr.length; i++) {
      	results.put(switches[i],switchAttr[i]);
      }

    }
    
    } catch (InvalidParameterException inc) {
      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switch attributes: "+inc.getLocalizedMessage() );
      throw inc;
    } catch (TPCServerException tse) {
      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switch attributes: "+tse.getLocalizedMessage() );
      throw tse;
    } catch (TPCRemoteException tre) {
      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switch attributes: "+tre.getLocalizedMessage() );
      throw tre;
    } 

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, results);
		return results;
	}

	/**
	 * Returns the port IDs the service reports for switchID, with portAttrib passed through as the
	 * second argument. A null reply is returned to the caller unchanged.
	 */
	public static String[] discoverAllPortsForSwitch(String switchID,
			HashMap portAttrib, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException {

		final String METHOD = "discoverAllPortsForSwitch(String switchID, HashMap portAttrib,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, switchID);
		String[] allPortsForSwitch = null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getPortsForSwitch(switchID, portAttrib)");
			}
			allPortsForSwitch = fabProxy.getPortsForSwitch(switchID, portAttrib);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getPortsForSwitch(switchID, portAttrib)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switchports: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switchports: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining switchports: "+tre.getLocalizedMessage() );
			throw tre;
		} 

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, allPortsForSwitch);
		return allPortsForSwitch;
	}

	/**
	 * Returns the IDs of ports the service reports as connected to portWWN, without filtering or
	 * null handling.
	 */
	public static String[] discoverAllPortsConnected(String portWWN,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException {

		final String METHOD = "discoverAllPortsConnected(String portWWN,IFabricManagerService fabProxy) ";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, portWWN);
		String[] allPortConnected = null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getPortsConnectedTo(portWWN)");
			}
			allPortConnected = fabProxy.getPortsConnectedTo(portWWN);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getPortsConnectedTo(portWWN)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining ports conected: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining ports conected: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining ports conected: "+tre.getLocalizedMessage() );
			throw tre;
		} 

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, allPortConnected);
		return allPortConnected;
	}

	/**
	 * Returns the zone-set names of fabricID from the active or the inactive configuration as
	 * selected by active. The service reply is returned unchanged.
	 */
	public static String[] discoverAllZoneSets(String fabricID, boolean active,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException, MissingParameterException {

		final String METHOD = "discoverAllZoneSets( String fabricID, boolean active,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);
		String[] result = null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZoneSets(fabricID, active)");
			}
			result = fabProxy.getZoneSets(fabricID, active);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getZoneSets(fabricID, active)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zone sets: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zone sets: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zone sets: "+tre.getLocalizedMessage() );
			throw tre;
		} catch (MissingParameterException mpe) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zone sets: "+mpe.getLocalizedMessage() );
			throw mpe;
		} 
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, result);			
		return result;

	} 

	/**
	 * Returns the zone names within ZoneSetName of fabricID, from the configuration chosen by
	 * active. The reply is returned unchanged, null included.
	 */
	public static String[] discoverAllZones(String fabricID,
			String ZoneSetName, boolean active, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException, MissingParameterException {

		final String METHOD = "discoverAllZones( String fabricID, String ZoneSetName, boolean active,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);
	  
		String[] result = null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZones(fabricID, ZoneSetName, active)");
			}
			result = fabProxy.getZones(fabricID, ZoneSetName, active);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getZones(fabricID, ZoneSetName, active)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zones: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zones: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zones: "+tre.getLocalizedMessage() );
			throw tre;
		} catch (MissingParameterException mpe) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining zones: "+mpe.getLocalizedMessage() );
			throw mpe;
		} 
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, result);
		return result;
         
	}

	/**
	 * Lists the ports of a zone and keeps only those for which getPortAttributes succeeds. The
	 * verifyZone result affects logging only. When the zone lists no ports, the zone members are
	 * fetched and logged, and the port list from getPortsInZone, null or empty, is returned.
	 */
	public static String[] discoverVerifiedPortsInZone(String fabricID,
			String ZoneName, boolean active, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException, MissingParameterException {

		final String METHOD = "discoverVerifiedPortsInZone(String fabricID, String ZoneName, boolean active,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, fabricID);

		// Raw port IDs from the service. This is the value returned when the zone lists no ports.
		String[] allPortsInZone = null;
		// Filled with member names on the fallback path and used for nothing else.
		String[] _allPortsInZone = null;
		String[] realPorts = null;
		if(logger.isLoggable(Level.FINE) ) { 
			logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverVerifiedPortsInZone starts:");
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The fabric: "+fabricID);
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The ZoneName: "+ZoneName);
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The Zone Active: "+active);
		}
  
		String ZM_Name = null;
		Integer ZM_TYPE = null;
		Integer ZM_VENDOR_TYPE = null;
		HashMap[] ZoneMembers = null;
		// One slot, reused for every port, so each check asks the service about exactly one port.
		String[] testPort = new String[1];
		// Stays null, so each check passes a null attribute list.
		String[] testAttrib = null; 
		// Collects passing ports in the order getPortsInZone listed them.
		Vector<String> realPortsInZone = new Vector<String>();
		
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.verifyZone(fabricID, ZoneName)");
			}
			boolean verification = fabProxy.verifyZone(fabricID, ZoneName);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.verifyZone(fabricID, ZoneName)");
			}
			// A false result only skips this FINE message. Execution continues to getPortsInZone
			// either way.
			if (verification) {
				if(logger.isLoggable(Level.FINE) ) { 
					logger.logp(Level.FINE,CLASSNAME, METHOD, "The zone: " + ZoneName+" exits in fabric " + fabricID);
				}
			}
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getPortsInZone(fabricID, ZoneName, active)");
			}
			allPortsInZone = fabProxy.getPortsInZone(fabricID, ZoneName, active); 
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getPortsInZone(fabricID, ZoneName, active)");
			}
			if ((allPortsInZone==null) || (allPortsInZone.length==0)) { 
				// no ports listed, fall through to the zone members
			} else {
				for (int i = 0; i < allPortsInZone.length; i++) {
					if(logger.isLoggable(Level.FINEST) ) { 
						logger.logp(Level.FINEST, CLASSNAME, METHOD, "Ports in Zone configured WWN format: " + i+ " value: " + allPortsInZone[i]);
					}
					// Overwrites the single slot before each check, so the previous port is never
					// sent again.
					testPort[0] = allPortsInZone[i];
					// a port is kept only if TPC returns its attributes
					boolean addPort = true;
					try {
						if(logger.isLoggable(Level.FINEST) ) { 
							logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService" +
							"getPortAttributes(testPort, testAttrib)");
						}
						// The reply is discarded. Only whether the call throws decides if the port
						// is kept.
						fabProxy.getPortAttributes(testPort, testAttrib);
						if(logger.isLoggable(Level.FINEST) ) { 
							logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService" +
							"getPortAttributes(testPort, testAttrib)");
						}
					} catch (InvalidParameterException inc) {
						// TPCRemoteException is not caught here, so it leaves the loop and the
						// outer handler rethrows it, ending the whole method rather than skipping
						// one port.
						logger.logp(Level.WARNING, CLASSNAME, METHOD, "Port verification failed: InvalidParameterException "+ allPortsInZone[i]);
						addPort = false;
					} catch (TPCServerException tse) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD, "Port verification failed: "+ allPortsInZone[i]);
						addPort = false;
					} catch (MissingParameterException mpe) {
						logger.logp(Level.WARNING, CLASSNAME, METHOD, "Port verification failed: MissingParameterException "+ allPortsInZone[i]);
						addPort = false;
					} 
					if (addPort) {
						realPortsInZone.add(allPortsInZone[i]);
					}
				}
				// Copies the kept ports into an array in the same order. For ports {P1,P2,P3}
				// where only P2 fails its check, the result is {P1,P3}, and an empty array if all
				// fail.
				realPorts = new String[realPortsInZone.size()];
				for (int i=0; i<realPorts.length; i++){
					realPorts[i] = realPortsInZone.elementAt(i);
				}
				
				if (logger.isLoggable(Level.FINER))
					logger.exiting(CLASSNAME, METHOD,realPorts);
				// Returns early so the zone-member fallback below runs only when getPortsInZone
				// gave null or no ports.
				return realPorts;
		 }
		
		 // only log the zone members here
		if(logger.isLoggable(Level.FINEST) ) { 
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZoneMembers(fabricID, ZoneName, active)");
		}
		// The reply is used without a null check. A null reply would throw NullPointerException at
		// the length test, and none of the catches below handles it.
		ZoneMembers = fabProxy.getZoneMembers(fabricID, ZoneName, active);
		if(logger.isLoggable(Level.FINEST) ) {
			logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC "+
			"IFabricManagerService.getZoneMembers(fabricID, ZoneName, active)");
		}
		if ((ZoneMembers.length==0)) {
		} else {
			_allPortsInZone = new String[ZoneMembers.length]; 
			for (int i=0;i<ZoneMembers.length;i++) {
				HashMap tmp = ZoneMembers[i];
				// The values are cast to String and Integer. A value of another type throws
				// ClassCastException, which none of the catches below handles.
				ZM_Name = (String)tmp.get("NAME");
				_allPortsInZone[i] = ZM_Name;
				ZM_TYPE = (Integer)tmp.get("TYPE");
				ZM_VENDOR_TYPE = (Integer)tmp.get("VENDOR_TYPE");

				if(logger.isLoggable(Level.FINE) ) {
					logger.logp(Level.FINE,CLASSNAME, METHOD, "Port in Zone configuration: "+ZM_Name +" TYPE: "+ZM_TYPE + " V_TYPE: "+ZM_VENDOR_TYPE);
				}
			}
		}
		  
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+tre.getLocalizedMessage() );
			throw tre;
		} catch (MissingParameterException mpe) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+mpe.getLocalizedMessage() );
			throw mpe;
		} 
		// Reached only through the fallback path, so allPortsInZone here is the null or empty
		// reply from getPortsInZone.
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, allPortsInZone);
		return allPortsInZone; 
	} 
 
	/**
	 * Same flow as discoverVerifiedPortsInZone but without per-port checks. Every port
	 * getPortsInZone lists is returned. When none are listed, the zone members are fetched and
	 * logged only, and the null or empty port list is returned.
	 */
	public static String[] discoverAllPortsInZone(String fabricID,
			String ZoneName, boolean active, IFabricManagerService fabProxy)
			throws InvalidParameterException, TPCServerException,
			TPCRemoteException, MissingParameterException { 

		final String METHOD = "discoverAllPortsInZone(String fabricID, String ZoneName, boolean active,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD, new String[]{fabricID, ZoneName});
  
		String[] allPortsInZone = null;
		String[] _allPortsInZone = null;
		if(logger.isLoggable(Level.FINE) ) {
			logger.logp(Level.FINE, CLASSNAME, METHOD, "discoverAllPortsInZone: "); 
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The fabric: "+fabricID);
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The ZoneName: "+ZoneName);
			logger.logp(Level.FINE,CLASSNAME, METHOD, "The Zone Active: "+active);
		}
  
		String ZM_Name = null;
		Integer ZM_TYPE = null;
		Integer ZM_VENDOR_TYPE = null;
		HashMap[] ZoneMembers = null;
		
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.verifyZone(fabricID, ZoneName)");
			}
			boolean verification = fabProxy.verifyZone(fabricID, ZoneName);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.verifyZone(fabricID, ZoneName)");
			}
			// Logging only. A zone that fails verification still proceeds to getPortsInZone.
			if (verification) {
				if(logger.isLoggable(Level.FINE) ) {
					logger.logp(Level.FINE,CLASSNAME, METHOD, "The zone: " + ZoneName+" exits in fabric " + fabricID);
				}
			}
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getPortsInZone(fabricID, ZoneName, active)");
			}
			allPortsInZone = fabProxy.getPortsInZone(fabricID, ZoneName, active); 
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getPortsInZone(fabricID, ZoneName, active)");
			}
			if ((allPortsInZone==null) || (allPortsInZone.length==0)) { 
				// no ports listed, fall through to the zone members
			} else {
				for (int i = 0; i < allPortsInZone.length; i++) {
					if(logger.isLoggable(Level.FINE) ) { 
						logger.logp(Level.FINE, CLASSNAME, METHOD, "All Ports in Zone configured WWN format: " + i+ " value: " + allPortsInZone[i]);
					}
				} 
				if (logger.isLoggable(Level.FINER))
					logger.exiting(CLASSNAME, METHOD, allPortsInZone);
				// Returns the service's array itself, not a copy, when it holds at least one port.
				return allPortsInZone;
			}
   
			// only log the zone members here
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getZoneMembers(fabricID, ZoneName, active)");
			}
			// Unlike the earlier calls, this reply is not checked for null before its length is
			// read.
			ZoneMembers = fabProxy.getZoneMembers(fabricID, ZoneName, active);
			if(logger.isLoggable(Level.FINEST) ) {
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from IFabricManagerService.getZoneMembers(fabricID, ZoneName, active)");
			}
			if ((ZoneMembers.length==0)) {
			} else {
				_allPortsInZone = new String[ZoneMembers.length]; 
				for (int i=0;i<ZoneMembers.length;i++) {
					HashMap tmp = ZoneMembers[i];
					// Member names are gathered into _allPortsInZone, but that array is not
					// returned. TYPE and VENDOR_TYPE are read only for the FINE message.
					ZM_Name = (String)tmp.get("NAME");
					_allPortsInZone[i] = ZM_Name;
					ZM_TYPE = (Integer)tmp.get("TYPE");
					ZM_VENDOR_TYPE = (Integer)tmp.get("VENDOR_TYPE");
					if(logger.isLoggable(Level.FINE)) { 
						logger.logp(Level.FINE,CLASSNAME, METHOD, "Port in Zone configuration: "+ZM_Name +" TYPE: "+ZM_TYPE + " V_TYPE: "+ZM_VENDOR_TYPE);
					}
				} 
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+tre.getLocalizedMessage() );
			throw tre;
		} catch (MissingParameterException mpe) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error verifying Zone: "+mpe.getLocalizedMessage() );
			throw mpe;
		} 
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, allPortsInZone);
		// On this path the value is whatever getPortsInZone returned, null or an empty array.
		return allPortsInZone; 
	}
          
	/**
	 * Returns the computer IDs the service reports for fabricID, unchanged. The entry record
	 * carries no parameters, unlike most methods here.
	 */
	public static String[] discoverAllComputersInFabric(String fabricID,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException, MissingParameterException {

		final String METHOD = "discoverAllComputersInFabric( String fabricID,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);
    
	  String[] result = null;
	  try {
	   if(logger.isLoggable(Level.FINEST) ) { 
		 logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getComputerInFabric(fabricID)");
	   }
	   result = fabProxy.getComputerInFabric(fabricID);
	   if(logger.isLoggable(Level.FINEST) ) { 
		 logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getComputerInFabric(fabricID)");
	   } 
	  } catch (InvalidParameterException inc) {
	   logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer in fabric: "+inc.getLocalizedMessage() );
	   throw inc;
	  } catch (TPCServerException tse) {
	   logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer in fabric: "+tse.getLocalizedMessage() );
	   throw tse;
	  } catch (TPCRemoteException tre) {
	   logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer in fabric: "+tre.getLocalizedMessage() );
	   throw tre;
	  } catch (MissingParameterException mpe) {
	   logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer in fabric: "+mpe.getLocalizedMessage() );
	   throw mpe;
	  } 
	  if (logger.isLoggable(Level.FINER))
	   logger.exiting(CLASSNAME, METHOD, result);
	  return result;
	}

	/**
	 * Returns the computer IDs the service reports, passing attributes through unchanged as the
	 * filter. A null reply reaches the caller.
	 */
	public static String[] discoverAllComputers(HashMap attributes,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException, MissingParameterException {

		final String METHOD = " discoverAllComputers( HashMap  attributes,IFabricManagerService fabProxy) ";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);

		String[] result = null;
		try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService" +
																"getComputers(attributes)");
			}
			result = fabProxy.getComputers(attributes);
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService" +
																"getComputers(attributes)");
			}
		} catch (InvalidParameterException inc) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computers: "+inc.getLocalizedMessage() );
			throw inc;
		} catch (TPCServerException tse) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computers: "+tse.getLocalizedMessage() );
			throw tse;
		} catch (TPCRemoteException tre) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computers: "+tre.getLocalizedMessage() );
			throw tre;
		} catch (MissingParameterException mpe) {
			logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computers: "+mpe.getLocalizedMessage() );
			throw mpe;
		} 
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, result);
		return result;

	}

	/**
	 * Fetches attributes for the given computers and, like retrieveAllSwitchAttributes, iterates
	 * over the reply. Entry i goes under computers[i], so computers must be at least as long as
	 * the reply. A null or empty reply gives an empty map.
	 */
	public static HashMap<String, HashMap<String, Object>> retrieveComputerAttributes(
			String[] computers, String[] computerAttrib,
			IFabricManagerService fabProxy) throws InvalidParameterException,
			TPCServerException, TPCRemoteException {

		final String METHOD = "retrieveComputerAttributes(String [] computers, String [] computerAttrib,IFabricManagerService fabProxy)";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASSNAME, METHOD);

		HashMap<String, Object>[] computerAttr = null;
	    HashMap<String, HashMap<String, Object>> results = new HashMap<String, HashMap<String, Object>>();
	    try {
			if(logger.isLoggable(Level.FINEST) ) { 
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Calling TPC IFabricManagerService.getComputerAttributes(computers, computerAttrib)");
			}
	  		computerAttr = fabProxy.getComputerAttributes(computers, computerAttrib); 
			if(logger.isLoggable(Level.FINEST) ) {
				logger.logp(Level.FINEST, CLASSNAME, METHOD, "Returned from TPC IFabricManagerService.getComputerAttributes(computers, computerAttrib)");
			}
	    // An empty map, not null, is returned when the service gives nothing back.
	    if ((computerAttr==null) || computerAttr.length==0) {
		    // nothing returned, results stay empty
	    } else  {
	    	for (int i=0; i<computerAttr.length; i++) {
	    		// A duplicate ID in computers keeps only the map at the later index.
	    		results.put(computers[i],computerAttr[i]);
	    	}
	    }
	    
	    } catch (InvalidParameterException inc) {
	      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer attributes: "+inc.getLocalizedMessage() );
	      throw inc;
	    } catch (TPCServerException tse) {
	      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer attributes: "+tse.getLocalizedMessage() );
	      throw tse;
	    } catch (TPCRemoteException tre) {
	      logger.logp(Level.SEVERE, CLASSNAME,METHOD, "Error obtaining computer attributes: "+tre.getLocalizedMessage() );
	      throw tre;
	    } 

			if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASSNAME, METHOD, results);
			return results;
	}
	
    /**
     * Builds a brace-wrapped, comma-separated string for log messages. For example, {"Z1","Z2"}
     * becomes "{Z1,Z2}". Both null and an empty array give "{}", and a null element appears as
     * "null".
     */
    private static String arrayToString(String[] strArr){
    	String res = "{";
    	if(strArr != null){
	    	for(int i=0;i<strArr.length; i++){
	    		// The first element is appended without a leading comma so the output has no comma
	    		// right after the opening brace.
	    		if(i == 0){
	    			res += strArr[i];
	    		} else {
	    			res += "," + strArr[i];	
	    		}
	    	}
    	}
    	res += "}";
    	
    	return res;
    }

}
