/*
 * Turns fim functional item events into log messages for the DA API log areas and reports whether
 * an event was recognised. logEvent checks the topic, then the item's uid and objectClass list,
 * and hands the event to one private helper. The isEventThread flag picks between a "Post event"
 * line in the EVENTS area and a line in the DEVICES or DCO cache area. The debug helpers test
 * their area's debug flag before reading properties or building strings, while logInfoDevices
 * always logs.
 */
package com.zalnoren.mbs.impl.services.da.daapi;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiUtility;
import com.zalnoren.mbs.impl.services.da.internal.ApiEventsManager;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceError;
import com.zalnoren.mbs.services.da.DeviceStatus;

import java.util.List;

import org.osgi.service.event.Event;

public class DAApiEventsManager implements ApiEventsManager
{

  /**
   * Fully qualified name of Device, matched against the event's objectClass list to tell devices
   * from other device items.
   */
  private static final String CLASS_DEVICE = Device.class.getName();


  /**
   * Returns true for both handled topics even when nothing gets logged, e.g. an admin property
   * change off the event thread; false only for any other topic.
   */
  public boolean logEvent(Event event, boolean isEventThread)
  {
    String eventTopic = event.getTopic();
    if (eventTopic.equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"))
    {
      String fimUID = (String) event.getProperty("uid");
  
      // The two admin items are logged only on the event thread and are never checked against
      // objectClass.
      if ("da:device:admin".equals(fimUID)) {
        if (isEventThread) {
          logDebugEventsDeviceAdminPropertyChanged(event);
        }
        return true;
  
      } else if ("da:mapping:admin".equals(fimUID)) {
        if (isEventThread) {
          logDebugEventsMappingAdminPropertyChanged(event);
        }
        return true;
  
      } else {
        // The objectClass property is expected to be present as a List of class names here.
        List<String> objectClass = (List<String>)event.getProperty("objectClass");
  
        // Device changes go to EVENTS debug on the event thread and to DEVICES at info level
        // otherwise.
        if (objectClass.contains(CLASS_DEVICE)) {
          if (isEventThread) {
            logDebugEventsDevicePropertyChanged(event);
          } else {
            logInfoDevices(event);
          }
  
          return true;
  
        } else {
          // Other device items go to EVENTS on the event thread and to the DCO cache area
          // otherwise.
          if (isEventThread) {
            logDebugEventsDeviceItemPropertyChanged(event, objectClass);
          } else {
            logDebugDCOCacheDeviceItemPropertyChanged(event, objectClass);
          }
  
          return true;
        }
      }
  
    } else if (eventTopic.equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED")) {
      // On the event thread the operation is logged only when EVENTS debug is on; off it, it is
      // always logged at info level in DEVICES.
      String opName = (String) event.getProperty("operation.name");
      String deviceUID = (String) event.getProperty("device.uid");
      if (isEventThread) {
        if (DAApiLog.getDebugEvents())
        {
          DAApiLog.debugEvents("Post event - Operation '" + opName + "' is executed for device '" + deviceUID + '\'');
        }
      } else {
        DAApiLog.infoDevices("Operation '" + opName + "' is executed for device '" + deviceUID + '\'');
      }
  
      return true;
    }

    return false;
  }


  private static void logDebugEventsDeviceAdminPropertyChanged(Event event) {
    if (DAApiLog.getDebugEvents()) {
      String propertyName = (String)event.getProperty("property.name");
      Object newValue = event.getProperty("property.value.new");
      Object oldValue = event.getProperty("property.value.old");
      DAApiLog.debugEvents("Post event - The '" 
          + propertyName + "' of DeviceAdmin is changed, old value '" 
          + oldValue + "', new value '" + newValue + '\'');
    }
  }


  private static void logDebugEventsMappingAdminPropertyChanged(Event event) {
    if (DAApiLog.getDebugEvents()) {
      String propertyName = (String)event.getProperty("property.name");
      Object newValue = event.getProperty("property.value.new");
      Object oldValue = event.getProperty("property.value.old");
      DAApiLog.debugEvents("Post event - The '" + propertyName 
          + "' of MappingAdmin is changed, old value '" 
          + oldValue + "', new value '" + newValue + '\'');
    }
  }


  private static void logDebugEventsDeviceItemPropertyChanged(Event event, 
      List<String> objectClass) {
    if (DAApiLog.getDebugEvents()) {
      String deviceUID = (String)event.getProperty("uid");
      String propertyName = (String)event.getProperty("property.name");
      Object newValue = event.getProperty("property.value.new");
      Object oldValue = event.getProperty("property.value.old");
      // Only the first entry of objectClass is named in the message.
      DAApiLog.debugEvents("Post event - The property '" + propertyName 
          + "' of object class '" + objectClass.get(0) + "' of device item '" 
          + deviceUID + "' is changed. Old value '" 
          + oldValue + "'. New value '" + newValue + '\'');
    }
  }


  private static void logDebugDCOCacheDeviceItemPropertyChanged(Event event, 
      List<String> objectClass) {
    if (DAApiLog.getDebugDCOCache())
    {
      String deviceUID = (String)event.getProperty("uid");
      String propertyName = (String)event.getProperty("property.name");
      Object newValue = event.getProperty("property.value.new");
      Object oldValue = event.getProperty("property.value.old");
      DAApiLog.debugDCOCache("The property '" + propertyName 
          + "' of object class '" + objectClass.get(0) + "' of device item '" 
          + deviceUID + "' is changed. Old value '" 
          + oldValue + "'. New value '" + newValue + '\'');
    }
  }


  private static void logDebugEventsDevicePropertyChanged(Event event) {
    if (DAApiLog.getDebugEvents()) {
      String deviceUID = (String)event.getProperty("uid");
      String propertyName = (String)event.getProperty("property.name");
      Object newValue = event.getProperty("property.value.new");
      Object oldValue = event.getProperty("property.value.old");

      // Formatting turns status and error values into readable text instead of their default
      // toString output.
      newValue = formatDevicePropertyValue(newValue);
      oldValue = formatDevicePropertyValue(oldValue);

      DAApiLog.debugEvents("Post event - The '" + propertyName 
          + "' of device '" + deviceUID + "' is changed, old value '" 
          + oldValue + "', new value '" + newValue + '\'');
    }
  }


  /**
   * Unlike the debug helpers, this checks no flag, so the message is built and logged on every
   * call.
   */
  private static void logInfoDevices(Event event) {
    String deviceUID = (String)event.getProperty("uid");
    String propertyName = (String)event.getProperty("property.name");
    Object newValue = event.getProperty("property.value.new");
    Object oldValue = event.getProperty("property.value.old");

    newValue = formatDevicePropertyValue(newValue);
    oldValue = formatDevicePropertyValue(oldValue);

    DAApiLog.infoDevices("The '" + propertyName + "' of device '" + deviceUID 
        + "' is changed, old value '" + oldValue + "', new value '" 
        + newValue + '\'');
  }


  /**
   * null becomes "null", a DeviceStatus its name(), a DeviceError the text from
   * DAApiUtility.getErrorString, and anything else its toString.
   */
  private static String formatDevicePropertyValue(Object value) {
    if (value == null) {
      return "null";
    } else if (value instanceof DeviceStatus) {
      return ((DeviceStatus)value).name();
    } else if (value instanceof DeviceError) {
      return DAApiUtility.getErrorString((DeviceError)value);
    } else {
      return value.toString();
    }
  }
}
