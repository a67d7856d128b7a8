/*
 * Exposes functional items over JSON-RPC as an OSGi service: register publishes this object with
 * remote-export properties, and unregister withdraws it. Each remote method logs, opens a
 * benchmark section when a BenchmarkUtil is available, does its work, and closes the section in a
 * finally block. Item lookups narrow UIDs through the inherited access hook before converting
 * items, while property and operation calls pass an access check first. Failures come back as
 * RemoteServiceException. RemoteServiceManager sets the hook and helper through setAccessHook and
 * setFIHelper and decides when register and unregister run.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemInfo;
import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemSet;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.jsonrpc.FunctionalItemRemoteService;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;

/**
 * Extends FIMTracker, which supplies bc, log, accessHook, helper and the filtering and
 * access-check methods used below.
 */
public class FunctionalItemRemoteImpl extends FIMTracker implements
		FunctionalItemRemoteService {

	/**
	 * Benchmark property keys.
	 */
	private static final String CLASS_NAMES = "classNames";
	private static final String INCLUDE_BEANS = "includeBeans";

	/**
	 * Service PID; the same text prefixes every entry of remote.exported.methods, e.g.
	 * FIM/getProperty.
	 */
	private static final String PID = "FIM";


	/**
	 * Set by register and cleared by unregister; null while the service is not published.
	 */
	private ServiceRegistration remoteServiceReg;



	public FunctionalItemRemoteImpl(BundleContext bc){
		super(bc);
	}

	protected void register() {
		// A capacity of 3 with a load factor of 1.0 holds the three properties without rehashing.
		Hashtable props = new Hashtable(3, 1.0F);
		props.put("service.pid", PID);
		// The "*" value is the OSGi Remote Services way of exporting every interface the service
		// is registered under.
		props.put("service.exported.interfaces",
				new String[] { "*" });
		// Lists the callable methods, each written as PID/methodName.
		props
				.put(
						"remote.exported.methods",
						new String[] { "FIM/getFunctionalItemUIDs",
								"FIM/getFunctionalItems",
								"FIM/getFunctionalItem",
								"FIM/getProperty", "FIM/setProperty",
								"FIM/invokeOperation",
								"FIM/getItemsMetadata",
								"FIM/getItemsCreationMetadata",
								"FIM/getBeansMetadata",
								"FIM/getBeansCreationMetadata" });

		// Registers under the FunctionalItemRemoteService interface name only, with this instance
		// as the service object.
		remoteServiceReg = bc.registerService(FunctionalItemRemoteService.class
				.getName(), this, props);
	}

	protected void unregister() {
		// The null check and the reset make a second call, or a call before register, do nothing.
		if (remoteServiceReg != null) {
			remoteServiceReg.unregister();
			remoteServiceReg = null;
		}
	}



	/**
	 * Returns the UIDs that match an LDAP filter string, as narrowed by filterFunctionalItems with
	 * the current access hook.
	 */
	public String[] getFunctionalItemUIDs(String filter)
			throws RemoteServiceException {
		if (log.getDebug())
			log.debug("Calling getFunctionalItemUIDs " + filter, null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin(
					"FunctionalItemRemoteService.getFunctionalItemUIDs",
					new String[] { filter });
		}
		// A blank filter such as "  " is passed on as null, the same as no filter, instead of
		// failing to parse.
		if ((filter != null) && (filter.trim().length() == 0)) {
			filter = null;
		}

		try {
			// bc.createFilter throws InvalidSyntaxException for malformed text such as "(uid=",
			// and the catch turns that into an invalid-params error.
			Filter ldapFilter = filter == null ? null : bc
					.createFilter(filter);

			return filterFunctionalItems(accessHook, ldapFilter);
		} catch (InvalidSyntaxException ise) {
			// -32602: JSON-RPC "invalid params" error code
			throw new RemoteServiceException(ise.getMessage(),
													-32602, ise);
		} finally {
			// The benchmark section is closed on every exit from the try, including the error
			// path.
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getFunctionalItemUIDs");
			}
		}
	}

	/**
	 * Like getFunctionalItemUIDs, but converts each permitted item to a FunctionalItemInfo at the
	 * given depth. It also returns the referenced items that were not themselves matched.
	 */
	public Map<String, Object> getFunctionalItemsByFilter(String filter, int level)
															throws RemoteServiceException {
		long[] time = null;
		// hasMeasurements turns on the timing logs; otherwise time stays null, which the finally
		// block checks.
		if (hasMeasurements) {
			time = initTime();
			logMeasure(time, "[FIM JSON-RPC] [BEGIN - getFunctionalItemsByFilter method] getFunctionalItemsByFilter " + filter);
		}

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			bench.begin("FunctionalItemRemoteService.getFunctionalItemsByFilter",
							new String[] { filter, "level: " + level });
		}
		
		if ((filter != null) && (filter.trim().length() == 0)) {
			filter = null;
		}
		if (log.getDebug())
			log.debug("Calling getFunctionalItems " + filter, null);

		
		try {
			// convert fills this map with infos of the items referenced by the converted ones,
			// keyed the same way they are removed below, by uid.
			Map strongRefs = new HashMap();
			Filter ldapFilter = filter == null ? null : bc.createFilter(filter);
			String[] uids = filterFunctionalItems(accessHook, ldapFilter);

			// When nothing matches, the result is an empty item array with no references rather
			// than null.
			if (uids == null || uids.length == 0) {
				return new FunctionalItemSet(new FunctionalItemInfo[0], null);
			}

			List<FunctionalItemInfo> infos = new ArrayList<FunctionalItemInfo>(uids.length);
			for (int i = 0; i < uids.length; i++) {
				FunctionalItem functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(uids[i]);
				Map<String, Object> regProperties = FunctionaItemTrackerAccess.getFIServiceProperties(uids[i]);
				// Items that left the tracker between filtering and lookup, or that have no
				// registration properties, are skipped, so infos may be shorter than uids.
				if (functionalItem != null && regProperties != null) {
					infos.add(convert(functionalItem, level, strongRefs));
				}
			}

			/* Remove from strong references those that we want to return */
			for (int i = 0, size = infos.size(); i < size; i++) {
				// Drops references that are already in the main result, so each item appears once.
				// Example: requesting A and B, where A refers to B and C, leaves only C in
				// references.
				strongRefs.remove(infos.get(i).get("uid"));
			}

			// Copies the remaining references into an array; strongRefs.size() bounds the iterator
			// walk exactly.
			FunctionalItemInfo[] references = new FunctionalItemInfo[strongRefs.size()];
			Iterator<FunctionalItemInfo> it = strongRefs.values().iterator();
			for (int i = 0; i < references.length; i++) {
				references[i] = it.next();
			}

			FunctionalItemInfo[] infoArray = new FunctionalItemInfo[infos.size()];
			infoArray =  infos.toArray(infoArray);
			// An empty reference array is sent as null.
			return new FunctionalItemSet(infoArray, references.length > 0 ? references: null);
		} catch (InvalidSyntaxException ise) {
			// Uses the same invalid-params mapping as getFunctionalItemUIDs.
			throw new RemoteServiceException(ise.getMessage(),
													-32602, ise);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getFunctionalItemsByFilter");
			}

			if(time != null){
				time[1] = time[2];
				logMeasure(time, "[FIM JSON-RPC] [END - getFunctionalItemsByFilter method] getFunctionalItemsByFilter took: ");				
			}
		}
	}

	/**
	 * Works like getFunctionalItemsByFilter but starts from an explicit UID list, and each result
	 * slot keeps the position of its UID in filteredUIDs.
	 */
	public Map<String, Object> getFunctionalItems(String[] uids, int level)
			throws RemoteServiceException {
		long[] time = null;
		if (hasMeasurements) {
			time = initTime();
			String uidsString = RemoteUtil.arrayToString(uids);
			logMeasure(time, "[FIM JSON-RPC] [BEGIN - getFunctionalItems method] getFunctionalItems " + uidsString);			
		}

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put("uids", uids);
			props.put("level", new Integer(level));

			bench.begin("FunctionalItemRemoteService.getFunctionalItems",
						 props);
		}

		if (log.getDebug()) {
			String uidsString = RemoteUtil.arrayToString(uids);
			log.debug("Calling getFunctionalItems " + uidsString, null);			
		}

		try {
			// filterFunctionalItems, given the access hook, decides which of the given UIDs are
			// returned; null entries in its result are skipped below.
			String[] filteredUIDs = filterFunctionalItems(accessHook, uids);
			if(filteredUIDs == null || filteredUIDs.length == 0) {
				return new FunctionalItemSet(new FunctionalItemInfo[0], null);
			}

			Map strongRefs = new HashMap();
			// Sized to filteredUIDs, so a slot stays null where the UID is null or where the item
			// or its properties are missing.
			FunctionalItemInfo[] infoArray = new FunctionalItemInfo[filteredUIDs.length];
			for (int i = 0; i < filteredUIDs.length; i++) {
				if(filteredUIDs[i] != null) {
					FunctionalItem functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(filteredUIDs[i]);
					Map<String, Object> regProperties = FunctionaItemTrackerAccess.getFIServiceProperties(filteredUIDs[i]);
					if (functionalItem != null && regProperties != null) {
						infoArray[i] = convert(functionalItem, level, strongRefs);
					}
				}
			}

			/* Remove from strong references those that we want to return */
			for (int i = 0; i < infoArray.length; i++) {
				// Null slots from skipped items must be passed over before their uid is read.
				if (infoArray[i] != null) {
					strongRefs.remove(infoArray[i].get("uid"));
				}
			}

			FunctionalItemInfo[] references = new FunctionalItemInfo[strongRefs.size()];
			Iterator it = strongRefs.values().iterator();
			for (int i = 0; i < references.length; i++) {
				references[i] = (FunctionalItemInfo) it.next();
			}

			return new FunctionalItemSet(infoArray, references.length > 0 ? references : null);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getFunctionalItems");
			}

			if(time != null){
				time[1] = time[2];
				logMeasure(time, "[FIM JSON-RPC] [END - getFunctionalItems method] getFunctionalItems took: ");				
			}
		}
	}

	/**
	 * Resolves one item through getFunctionalItemServiceObject and converts it at the given level;
	 * no strong-reference list is built here.
	 */
	public Map<String, Object> getFunctionalItem(String uid, int level) throws RemoteServiceException {
		if (log.getDebug())
			log.debug("Calling getFunctionalItem " + uid, null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put("uid", uid);
			props.put("level", new Integer(level));

			bench.begin("FunctionalItemRemoteService.getFunctionalItem",
							props);
		}

		try {
			return getFunctionalItemObject(getFunctionalItemServiceObject(uid, true), level);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getFunctionalItem");
			}
		}
	}

	public Object getProperty(String uid, String propertyName)
			throws RemoteServiceException {
		if (log.getDebug())
			log.debug("Calling getProperty " + uid, null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put("uid", uid);
			props.put("propertyName", propertyName);

			bench.begin("FunctionalItemRemoteService.getProperty", props);
		}

		// Runs before the try, so an access failure leaves the method as the check threw it, not
		// wrapped in GET_PROPERTY_ERROR.
		checkGetPropertyAccess(accessHook, uid, propertyName);

		try {
			FunctionalItem functionalItem = getFunctionalItemServiceObject(
					uid, true);

			// The metadata found here is handed to getPropertyValue together with the helper's
			// invoker.
			PropertyMetadata metadata = RemoteUtil
					.checkAndGetPropertyMetadata(functionalItem, propertyName,
												true, helper);

			return RemoteUtil.getPropertyValue(functionalItem, propertyName, metadata, helper.getInvoker());
		} catch(Exception e) {
			throw createRemoteException(
					NLS.fmt(Messages.GET_PROPERTY_ERROR,
							propertyName, uid), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getProperty");
			}
		}
	}

	public void setProperty(String uid, String propertyName,
							Object propertyValue) throws RemoteServiceException {
		if (log.getDebug())
			log.debug("Calling setProperty " + uid, null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(3, 1.0f);
			props.put("uid", uid);
			props.put("propertyName", propertyName);
			props.put("propertyValue", propertyValue);

			bench.begin("FunctionalItemRemoteService.setProperty", props);
		}

		// As in getProperty, the access check runs outside the try, so its exception is not
		// wrapped.
		checkSetPropertyAccess(accessHook, uid, propertyName);
		try {
			RemoteUtil.setProperty(getFunctionalItemServiceObject(uid, true),
									propertyName, propertyValue, helper);
		} catch (Exception e) {
			throw createRemoteException(
					NLS.fmt(Messages.SET_PROPERTY_ERROR,
							propertyName, uid), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.setProperty");
			}
		}
	}

	public Object invokeOperation(String uid, String operationName,
								  List<?> parameters) throws RemoteServiceException {
		if (log.getDebug())
			log.debug("Calling invokeOperation " + uid, null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(3, 1.0f);
			props.put("uid", uid);
			props.put("operationName", operationName);
			props.put("parameters", parameters);

			bench.begin("FunctionalItemRemoteService.invokeOperation",
							props);
		}

		// Checks access for the named operation, then resolves the item and invokes the operation
		// with the given parameters through RemoteUtil.
		checkInvokeOperationAccess(accessHook, uid, operationName);
		try {
			return RemoteUtil.invokeMethod(getFunctionalItemServiceObject(uid,
					true), operationName, parameters, helper);
		} catch (Exception e) {
			throw createRemoteException(
					NLS.fmt(Messages.INVOKE_OPERATION_ERROR,
							operationName, uid), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.invokeOperation");
			}
		}
	}

	public Map<String, Map<String, ?>[]> getItemsMetadata(String[] classNames,
														   boolean includeReferencedBeansMetadata)
			throws RemoteServiceException {
		if (log.getDebug())
			log.debug(
					"Calling getItemsMetadata "
							+ RemoteUtil.arrayToString(classNames), null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put(CLASS_NAMES, classNames);
			props.put(INCLUDE_BEANS, includeReferencedBeansMetadata);

			bench.begin("FunctionalItemRemoteService.getItemsMetadata",
						 props);
		}

		try {
			// The cast through the raw Map lets RemoteUtil's result be returned under this
			// method's generic type.
			return (Map<String, Map<String, ?>[]>) (Map) RemoteUtil.getItemsMetadata(classNames,
												includeReferencedBeansMetadata, helper);
		} catch (Exception e) {
			// Unlike the property and operation methods, this reuses the exception's own message
			// as the remote error text.
			throw createRemoteException(e.getMessage(), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getItemsMetadata");
			}
		}
	}

	public Map<String, Map<String, ?>[]> getItemsCreationMetadata(String factoryUID, String[] classNames) throws RemoteServiceException {
		if (log.getDebug())
			log.debug(
					"Calling getItemsCreationMetaData "
							+ RemoteUtil.arrayToString(classNames), null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put(CLASS_NAMES, classNames);
			props.put("factoryUID", factoryUID);

			bench.begin(
					"FunctionalItemRemoteService.getItemsCreationMetadata",
					props);
		}

		try {
			// Returns the creation metadata as RemoteUtil builds it; any exception is rethrown
			// with its own message.
			return RemoteUtil.getItemsCreationMetadata(factoryUID, classNames, helper);
		} catch (Exception e) {
			throw createRemoteException(e.getMessage(), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getItemsCreationMetadata");
			}
		}
	}

	public Map<String, Map<String, ?>[]> getBeansMetadata(String[] classNames, boolean includeReferencedBeansMetadata) throws RemoteServiceException {
		if (log.getDebug())
			log.debug(
					"Calling getBeansMetaData "
							+ RemoteUtil.arrayToString(classNames), null);

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put(CLASS_NAMES, classNames);
			props.put(INCLUDE_BEANS, includeReferencedBeansMetadata);

			bench.begin("FunctionalItemRemoteService.getBeansMetadata",
					props);
		}

		try {
			return RemoteUtil.getBeansMetadata(classNames, includeReferencedBeansMetadata, helper);
		} catch (Exception e) {
			throw createRemoteException(e.getMessage(), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getBeansMetadata");
			}
		}
	}

	public Map<String, Map<String, ?>[]> getBeansCreationMetadata(String[] classNames,
																  boolean includeReferencedBeansMetadata)
																  throws RemoteServiceException {
		if (log.getDebug()) {
			log.debug("Calling getBeansCreationMetaData "
							+ RemoteUtil.arrayToString(classNames), null);
		}

		BenchmarkUtil bench = Activator.getBenchUtil();
		if (bench != null) {
			Map props = new HashMap(2, 1.0f);
			props.put(CLASS_NAMES, classNames);
			props.put(INCLUDE_BEANS, includeReferencedBeansMetadata);

			bench.begin("FunctionalItemRemoteService.getBeansCreationMetadata", props);
		}

		try {
			// Needs the same raw cast as getItemsMetadata.
			return (Map<String, Map<String, ?>[]>) (Map) RemoteUtil.getBeansCreationMetadata(classNames, includeReferencedBeansMetadata, helper);
		} catch (Exception e) {
			throw createRemoteException(e.getMessage(), e);
		} finally {
			if (bench != null) {
				bench.end("FunctionalItemRemoteService.getBeansCreationMetadata");
			}
		}
	}

}
