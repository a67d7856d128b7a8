/*
 * Serializes functional-item events for JSON transport. Once registered as a Marshaller service
 * for the property-changed and operation-executed topics, toJson sends the work through
 * PrivilegedRunner with this dispatcher and TO_JSON, which dispatchPrivileged routes to
 * toJsonSecured. That method finds the item named by the event's uid and the metadata of the
 * changed property or executed operation. It converts only BEAN and ITEM values into maps with the
 * helper's invoker, then hands a rebuilt Event to the default Introspector. Every case it does not
 * handle returns null, as does every fromJson overload. setFIHelper must be called before any
 * event is serialized.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.remote.event.Event;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.json.SerializationException;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FIMarshaller implements Marshaller, PrivilegedDispatcher {
  public static final String PID = "com.zalnoren.mbs.services.fim.marshaller";
  private static final int TO_JSON = 0;
  private ServiceRegistration<Marshaller> marshallerServiceReg;
  private volatile FunctionalItemHelper helper;
  private BundleContext bc;

  public FIMarshaller(BundleContext bc) {
    this.bc = bc;
  }

  protected void setFIHelper(FunctionalItemHelper helper) {
    this.helper = helper;
  }

  protected void register() {
    if (bc != null) {
      // A capacity of 3 with load factor 1 holds the three properties without rehashing.
      Dictionary<String, Object> props = new Hashtable<String, Object>(3, 1f);
      props.put("service.pid", PID);
      // These are the two topics that toJsonSecured accepts; events on any other topic would
      // serialize to null.
      props.put("event.topics", new String[] {"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"});
      props.put("mbs.json.decapitalize.beans", Boolean.TRUE);
      marshallerServiceReg = bc.registerService(Marshaller.class, this, props);
    }
  }

  protected void unregister() {
    // Clearing bc first makes a later register call do nothing.
    bc = null;
    if (marshallerServiceReg != null) {
      marshallerServiceReg.unregister();
      marshallerServiceReg = null;
    }
  }

  @Override
  public Object toJson(Object object) throws SerializationException {
    return toJson(object, null);
  }

  @Override
  public Object toJson(Object object, Class<?> inputType) throws IllegalArgumentException, SerializationException {
    try {
      return PrivilegedRunner.doPrivileged(null, this, TO_JSON, object, inputType, null, null);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public Object fromJson(JSONArray data, Class<?> outputType, Class<?>... elementTypes) throws SerializationException {
    return null;
  }

  @Override
  public Object fromJson(JSONObject data, Class<?> outputType) throws SerializationException {
    return null;
  }

  @Override
  public Object fromJson(JSONObject data, Class<?> outputType, Class<?> keyType, Class<?> valueType) throws SerializationException {
    return null;
  }

  @Override
  public Object fromJson(String data, Class<?> outputType) throws SerializationException {
    return null;
  }

  @Override
  public Object fromJson(Number data, Class<?> outputType) throws SerializationException {
    return null;
  }

  @Override
  public Object fromJson(Boolean data, Class<?> outputType) throws SerializationException {
    return null;
  }

  @Override
  public Object dispatchPrivileged(int type, Object first, Object second, Object third, Object fourth) throws Exception {
    switch (type) {
      case TO_JSON:
        return toJsonSecured(first, (Class<?>) second);
    }
    return null;
  }

  /**
   * Returns null when the object is not an Event, has no uid, has an unrelated topic, lacks the
   * property or operation name, or the item is no longer tracked.
   */
  private Object toJsonSecured(Object object, Class<?> inputType) throws SerializationException {
    if (!(object instanceof Event)) {
      return null;
    }
    Event event = (Event) object;
    Map<String, ?> eventProps = event.getproperties();
    String uid = (String) eventProps.get("uid");
    if (uid == null) {
      return null;
    }
    if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(event.gettopic())) {
      String propName = (String) eventProps.get("property.name");
      if (propName != null) {
        FunctionalItem functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(uid);
        if (functionalItem == null) {
          return null;
        }
        return serializePropertyChanged(functionalItem, propName, event, inputType);
      }
    }
    if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(event.gettopic())) {
      String opName = (String) eventProps.get("operation.name");
      if (opName != null) {
        FunctionalItem functionalItem = FunctionaItemTrackerAccess.getFunctionalItem(uid);
        if (functionalItem == null) {
          return null;
        }
        return serializeOperationExecuted(functionalItem, opName, event, inputType);
      }
    }
    return null;
  }

  /**
   * Returns null unless the property is BEAN or ITEM. The event properties are copied, so the
   * original event stays unchanged. The copy drops event.topics and is wrapped in a new Event with
   * the same topic.
   */
  private Object serializePropertyChanged(FunctionalItem fi, String propName, Event event, Class<?> inputType) throws SerializationException {
    ItemMetadata imd = fi.getItemMetadata();
    if (imd == null) {
      return null;
    }
    PropertyMetadata pm = imd.getProperties().get(propName);
    if (pm == null) {
      return null;
    }
    TypeMetadata.Type type = pm.getType();
    if (type != TypeMetadata.Type.BEAN && type != TypeMetadata.Type.ITEM) {
      return null;
    }
    Map<String, Object> result = new HashMap<String, Object>(event.getproperties());
    Object v = result.get("property.value.old");
    serializeValue("property.value.old", v, pm, fi.getUID(), result);
    v = result.get("property.value.new");
    serializeValue("property.value.new", v, pm, fi.getUID(), result);
    result.remove("event.topics");
    return Introspector.getDefaultInstance().toJson(new Event(event.gettopic(), result), inputType);
  }

  /**
   * Looks the operation up in three steps: by name among eventable operations, then by name among
   * all operations, then by matching event name. Breaking out of the labeled block ends the last
   * search at its first match.
   */
  private Object serializeOperationExecuted(FunctionalItem fi, String opName, Event event, Class<?> inputType) throws SerializationException {
    ItemMetadata imd = fi.getItemMetadata();
    if (imd == null) {
      return null;
    }
    Map<String, OperationMetadata> eventableOperations = imd.getEventableOperations();
    OperationMetadata om = eventableOperations.get(opName);
    search: {
      if (om == null) {
        Map<String, OperationMetadata> operationsMetadata = imd.getOperations();
        // An item without operations cannot match, so null is returned at once.
        if (operationsMetadata.isEmpty()) {
          return null;
        }
        om = operationsMetadata.get(opName);
        if (om == null) {
          for (OperationMetadata omd : operationsMetadata.values()) {
            if (opName.equals(omd.getEventName())) {
              om = omd;
              break search;
            }
          }
        }
      }
    }
    if (om == null) {
      return null;
    }
    Map<String, TypeMetadata> eventPropsMeta = om.getEventProperties();
    if (eventPropsMeta.isEmpty()) {
      return null;
    }
    // Created only when some event property is BEAN or ITEM, so an operation whose event
    // properties are all plain types yields null.
    Map<String, Object> result = null;
    for (Map.Entry<String, TypeMetadata> eventProperty : eventPropsMeta.entrySet()) {
      String propName = eventProperty.getKey();
      TypeMetadata propType = eventProperty.getValue();
      TypeMetadata.Type type = propType.getType();
      if (type != TypeMetadata.Type.BEAN && type != TypeMetadata.Type.ITEM) {
        continue;
      }
      if (result == null) {
        result = new HashMap<String, Object>(event.getproperties());
      }
      Object propValue = result.get(propName);
      serializeValue(propName, propValue, propType, fi.getUID(), result);
    }
    if (result != null) {
      result.remove("event.topics");
      return Introspector.getDefaultInstance().toJson(new Event(event.gettopic(), result), inputType);
    }
    return null;
  }

  /**
   * Replaces the value under name with the invoker's map form of it. On InvocationTargetException
   * the error is logged when a log exists, and the original value stays in the map.
   */
  private void serializeValue(String name, Object value, TypeMetadata type, String uid, Map<String, Object> result) {
    FunctionalItemInvoker invoker = helper.getInvoker();
    try {
      result.put(name, invoker.containerToMap(value, type));
    } catch (InvocationTargetException e) {
      Log log = Activator.getLog();
      if (log != null) {
        log.error("Unable to serialize event property value for '" + name + "' of item '" + uid + '\'', e);
      }
    }
  }

}
