/*
 * Exposes functional items over JSON-RPC: it looks items up by UID through the tracker access
 * class, applies security-manager and access-hook checks, and converts items into
 * FunctionalItemInfo snapshots of their readable properties. getFunctionalItemObject drives the
 * conversion with a shared map that collects items referenced from ITEM-typed properties,
 * following them to a given depth and skipping cycles. Errors are mapped to RemoteServiceException
 * with JSON-RPC error codes. The log comes from Activator's static field, so the bundle must be
 * started before construction, and setFIHelper must be called before convert needs the helper's
 * invoker.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemInfo;
import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemInstance;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.remote.spi.FunctionalItemAccessHook;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

public class FIMTracker {
  protected final Log log;
  /**
   * Read once from the mbs.measurements.full framework property; when true, convert logs its
   * timing through logMeasure.
   */
  protected final boolean hasMeasurements;
  protected FunctionalItemAccessHook accessHook;
  protected FunctionalItemHelper helper;
  protected BundleContext bc;

  public FIMTracker(BundleContext bc) {
    super();
    this.bc = bc;
    this.log = Activator.getLog();
    hasMeasurements = PropertyUtils.getBoolean(bc, "mbs.measurements.full");
  }

  public void setAccessHook(FunctionalItemAccessHook accessHook) {
    this.accessHook = accessHook;
  }

  public void setFIHelper(FunctionalItemHelper helper) {
    this.helper = helper;
  }

  /**
   * Returns null when the item is absent or fails the security-manager check. With throwException
   * set, a missing item becomes a RemoteServiceException with -32602, the JSON-RPC invalid-params
   * code.
   */
  protected FunctionalItem getFunctionalItemServiceObject(String uid, boolean throwException) throws RemoteServiceException {
    FunctionalItem functionalItem = null;
    if (checkFunctionalItemServiceAccess(uid, throwException)) {
      functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(uid);
    }
    if (functionalItem == null && throwException) {
      throw new RemoteServiceException(NLS.fmt("There is no functional item with UID {0}.", uid), -32602);
    }

    return functionalItem;
  }

  /**
   * Returns null for a null item or one without registration properties. Otherwise the access hook
   * must allow the item, or the SecurityException propagates, before conversion.
   */
  protected FunctionalItemInfo getFunctionalItemInfo(FunctionalItem functionalItem, int level, Map<String, Object> strongRefs) {
    if (functionalItem == null) {
      return null;
    }

    String uid = functionalItem.getUID();
    Map<String, Object> regProperties = FunctionaItemTrackerAccess.getFIServiceProperties(uid);
    if (regProperties == null) {
      return null;
    }
    checkFunctionalItemAccess(accessHook, uid, regProperties);

    return convert(functionalItem, level, strongRefs);
  }

  /**
   * After conversion the map holds only referenced items, because the root's in-progress marker is
   * removed in convert's finally block. An empty map yields a null references array rather than an
   * empty one.
   */
  protected FunctionalItemInstance getFunctionalItemObject(FunctionalItem functionalItem, int level) {
    Map<String, Object> strong = new HashMap<String, Object>();
    FunctionalItemInfo info = getFunctionalItemInfo(functionalItem, level, strong);
    if (info == null) {
      return null;
    }

    FunctionalItemInfo[] references = new FunctionalItemInfo[strong.size()];
    Iterator<Object> values = strong.values().iterator();
    for (int i = 0; i < references.length; i++) {
      references[i] = (FunctionalItemInfo) values.next();
    }

    return new FunctionalItemInstance(info, references.length > 0 ? references : null);
  }

  /**
   * Logs the original error, then unwraps InvocationTargetException to its target.
   * SecurityException is rethrown and RemoteServiceException is passed through.
   * IllegalArgumentException (with its cause's message appended when present) and
   * NoSuchMethodException become -32602, invalid params; anything else becomes -32603, internal
   * error.
   */
  protected RemoteServiceException createRemoteException(String debug, Throwable error) {
    log.error(debug, error);
    if (error instanceof InvocationTargetException) {
      Throwable cause = ((InvocationTargetException) error).getTargetException();
      error = cause != null ? cause : error;
    }

    if (error instanceof SecurityException) {
      throw (SecurityException) error;
    }

    if (error instanceof RemoteServiceException) {
      return (RemoteServiceException) error;
    }

    if (error instanceof IllegalArgumentException) {
      String causeMsg = error.getCause() == null ? null : error.getCause().getMessage();
      String msg = causeMsg == null ? error.getMessage() : error.getMessage() + ", cause: " + causeMsg;
      return new RemoteServiceException(msg, -32602, error);
    }

    if (error instanceof NoSuchMethodException) {
      return new RemoteServiceException(error.getMessage(), -32602, error);
    }

    return new RemoteServiceException(error.getMessage(), -32603, error);
  }

  /**
   * Reads each property that has a getter through RemoteUtil and the helper's invoker. A failing
   * property is logged and left out, so one bad getter does not drop the item. level counts
   * remaining hops: with level 2, the root's ITEM values are converted at level 1 and theirs at
   * level 0, which are not followed further.
   */
  protected FunctionalItemInfo convert(FunctionalItem functionalItem, int level, Map<String, Object> strongRefs) {
    String fiUID = functionalItem.getUID();
    // Layout is {previous mark, latest mark, start tick}, as set up by initTime and advanced by
    // logMeasure.
    long[] time = null;
    if (hasMeasurements) {
      time = initTime();
      logMeasure(time, "[FIM JSON-RPC] [BEGIN - convert method] convert " + fiUID);
    }
    ItemMetadata itemMetadata = functionalItem.getItemMetadata();

    Map<String, Object> properties = null;
    if (itemMetadata != null) {
      Map<String, PropertyMetadata> propsMetadata = itemMetadata.getProperties();
      Set<String> propertyNames = itemMetadata.getProperties().keySet();
      int len = propertyNames.size();
      if (len > 0) {
        FunctionalItemInvoker fiInvoker = helper.getInvoker();
        properties = new HashMap<String, Object>(len);
        for (String propertyName : propertyNames) {
          try {
            PropertyMetadata propMetadata = propsMetadata.get(propertyName);
            if (propMetadata != null && propMetadata.getGetter() != null) { // only readable properties
              Object propertyValue = RemoteUtil.getPropertyValue(functionalItem, propertyName, propMetadata, fiInvoker);
              properties.put(propertyName, propertyValue);
              // Only non-null ITEM values are followed, and only while hops remain and a
              // collecting map was supplied.
              if (level > 0 && strongRefs != null && propertyValue != null && propMetadata.getType() == TypeMetadata.Type.ITEM) {
                // mark this item as in progress so that cyclic references are not followed
                if (!strongRefs.containsKey(fiUID)) {
                  strongRefs.put(fiUID, Boolean.TRUE);
                }

                try {
                  addReferences(propertyValue, level - 1, strongRefs);
                } finally {
                  // Removes the marker only while it is still the TRUE placeholder, so an entry
                  // already holding a resolved FunctionalItemInfo is kept.
                  if (strongRefs.get(fiUID) == Boolean.TRUE) {
                    strongRefs.remove(fiUID);
                  }
                }
              }
            }
          } catch (Exception e) {
            log.error(NLS.fmt("Cannot get property {0} for functional item {1}.", propertyName, functionalItem.getUID()) + e.getMessage(), e);
          }
        }
      }
    }

    if (time != null) {
      // Resets the latest mark to the start tick, so the END entry reports the total time. Started
      // at tick 100, BEGIN logged at 103, ending at 150: the entry logs 50.
      time[1] = time[2];
      logMeasure(time, "[FIM JSON-RPC] [END - convert method] convert took: ");
    }
    return new FunctionalItemInfo(functionalItem, properties);
  }

  /**
   * Walks arrays, collections and maps recursively. A map with a String under "uid" is taken as an
   * item reference and resolved, and its other values are not searched. Values of any other kind
   * are ignored.
   */
  private void addReferences(Object propertyValue, int level, Map<String, Object> strongRefs) {
    if (propertyValue.getClass().isArray()) {
      int len = Array.getLength(propertyValue);
      for (int i = 0; i < len; i++) {
        addReferences(Array.get(propertyValue, i), level, strongRefs);
      }
    }

    if (propertyValue instanceof Collection) {
      for (Object i : (Collection<Object>) propertyValue) {
        addReferences(i, level, strongRefs);
      }
    }

    if (propertyValue instanceof Map) {
      Object uid = ((Map<String, Object>) propertyValue).get("uid");
      if (uid instanceof String) {
        addStrongReference((String) uid, level, strongRefs);
      } else {
        for (Object i : ((Map<String, Object>) propertyValue).values()) {
          addReferences(i, level, strongRefs);
        }
      }
    }
  }

  private void addStrongReference(String referenceUID, int level, Map<String, Object> strongRefs) {
    // A UID already in the map is either resolved or being converted further up the chain, so
    // returning here prevents duplicates and endless recursion on cycles.
    if (strongRefs.containsKey(referenceUID))
      return;
    try {
      // Passing false turns a missing or hidden item into null rather than an exception. A hook
      // denial raised as SecurityException is caught below and logged at debug, so denied
      // references are simply omitted.
      FunctionalItemInfo fiInfo = getFunctionalItemInfo(getFunctionalItemServiceObject(referenceUID, false), level, strongRefs);
      if (fiInfo != null) {
        strongRefs.put(referenceUID, fiInfo);
      }
    } catch (Exception e) {
      log.debug(e.getMessage(), e);
    }
  }

  /**
   * Keeps UIDs that pass the security-manager check, match ldapFilter (null matches all) and are
   * allowed by the hook. The checks short-circuit in that order. No tracked properties gives an
   * empty array.
   */
  protected String[] filterFunctionalItems(FunctionalItemAccessHook accessHook, Filter ldapFilter) {
    Collection<Map<String, Object>> allProperties = FunctionaItemTrackerAccess.getAllFIServiceProperties();

    if (allProperties == null) {
      return new String[0];
    }
    Iterator<Map<String, Object>> allPropertiesIter = allProperties.iterator();
    List<String> filteredUIDs = new ArrayList<String>();
    while (allPropertiesIter.hasNext()) {
      Map<String, Object> regProperties = allPropertiesIter.next();
      String uid = (String) regProperties.get("uid");

      if (checkFunctionalItemServiceAccess(uid, false) &&
          (ldapFilter == null || ldapFilter.matches(regProperties)) &&
          checkFunctionalItemAccessNoExc(accessHook, uid, regProperties)) {
        filteredUIDs.add(uid);
      }
    }

    String[] result = new String[filteredUIDs.size()];
    result = filteredUIDs.toArray(result);
    return result;
  }

  /**
   * With no UIDs given, all tracked items are checked without a filter. Otherwise the result keeps
   * the length and order of uids, and a denied entry stays null: [a, b] with b denied gives [a,
   * null].
   */
  protected String[] filterFunctionalItems(FunctionalItemAccessHook accessHook, String[] uids) {
    Collection<Map<String, Object>> allProperties = FunctionaItemTrackerAccess.getAllFIServiceProperties();

    if (uids == null || uids.length == 0) {
      if (allProperties == null) {
        return new String[0];
      }
      List<String> filteredUIDs = new ArrayList<String>(allProperties.size());
      for (Map<String, Object> regProperties : allProperties) {
        String uid = (String) regProperties.get("uid");
        if (checkFunctionalItemServiceAccess(uid, false) && checkFunctionalItemAccessNoExc(accessHook, uid, regProperties)) {
          filteredUIDs.add(uid);
        }
      }
      return filteredUIDs.toArray(new String[filteredUIDs.size()]);
    }
    String[] filteredUIDs = new String[uids.length];
    for (int i = 0; i < uids.length; i++) {
      Map<String, Object> regProperties = getFunctionaItemRegProps(uids[i]);
      if (checkFunctionalItemServiceAccess(uids[i], false) && checkFunctionalItemAccessNoExc(accessHook, uids[i], regProperties)) {
        filteredUIDs[i] = uids[i];
      }
    }
    return filteredUIDs;
  }

  private static Map<String, Object> getFunctionaItemRegProps(String uid) {
    return FunctionaItemTrackerAccess.getFIServiceProperties(uid);
  }

  /**
   * Without an installed SecurityManager every UID passes. Otherwise the decision and the
   * throwException flag go to the tracker access.
   */
  private static boolean checkFunctionalItemServiceAccess(String uid, boolean throwException) {
    SecurityManager sm = System.getSecurityManager();
    if (sm == null) {
      return true;
    }
    return FunctionaItemTrackerAccess.checkFIServiceAccess(uid, sm, null, throwException, false);
  }

  /**
   * Returns true or throws SecurityException; it never returns false.
   */
  private static boolean checkFunctionalItemAccess(FunctionalItemAccessHook accessHook, String uid, Map<String, Object> properties) {
    if (checkFunctionalItemAccessNoExc(accessHook, uid, properties)) {
      return true;
    }

    throw new SecurityException(NLS.fmt("Accessing item {0} is not allowed!", uid));
  }

  private static boolean checkFunctionalItemAccessNoExc(FunctionalItemAccessHook accessHook, String uid, Map<String, Object> properties) {
    if (accessHook == null) {
      return true;
    }
    return accessHook.checkFunctionalItem(uid, properties);
  }

  /**
   * Returns true or throws. An exception from the hook is logged at debug and treated as a
   * refusal, so it surfaces as SecurityException. The set and invoke checks below work the same
   * way.
   */
  protected boolean checkGetPropertyAccess(FunctionalItemAccessHook accessHook, String uid, String propertyName) {
    if (accessHook == null)
      return true;

    try {
      if (accessHook.checkGetProperty(uid, propertyName, getFunctionaItemRegProps(uid))) {
        return true;
      }
    } catch (Throwable t) {
      log.debug(t.getMessage(), t);
    }

    throw new SecurityException(NLS.fmt("Getting property {0} for functional item {1} is not allowed!", propertyName, uid));
  }

  protected boolean checkSetPropertyAccess(FunctionalItemAccessHook accessHook, String uid, String propertyName) {
    if (accessHook == null)
      return true;
    try {
      if (accessHook.checkSetProperty(uid, propertyName, getFunctionaItemRegProps(uid))) {
        return true;
      }
    } catch (Throwable t) {
      log.debug(t.getMessage(), t);
    }

    throw new SecurityException(NLS.fmt("Setting property {0} for functional item {1} is not allowed!", propertyName, uid));
  }

  protected boolean checkInvokeOperationAccess(FunctionalItemAccessHook accessHook, String uid, String operationName) {
    if (accessHook == null)
      return true;

    try {
      if (accessHook.checkInvokeOperation(uid, operationName, getFunctionaItemRegProps(uid))) {
        return true;
      }
    } catch (Throwable t) {
      log.debug(t.getMessage(), t);
    }

    throw new SecurityException(NLS.fmt("Invoking {0} operation of functional item {1} is not allowed!", operationName, uid));
  }

  /**
   * Returns {0, now, now}: index 1 is the latest mark used by logMeasure, and index 2 keeps the
   * start tick.
   */
  protected static long[] initTime() {
    long[] time = {0, Time.getTick(), 0};
    time[2] = time[1];
    return time;
  }

  /**
   * Moves the latest mark into index 0, stores the current tick in index 1 and logs the
   * difference, so each call reports the time since the previous mark.
   */
  void logMeasure(long[] time, String message) {
    time[0] = time[1];
    time[1] = Time.getTick();
    log.measure(message + (time[1] - time[0]));
  }
}
