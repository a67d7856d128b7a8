/*
 * Turns one properties file into a DefaultPeripheralDescriptor. descriptorFactory loads the
 * stream, then routes each key, by its exact name or dotted prefix, into descriptor fields, match
 * properties, interface descriptor maps, specific property names, driver info or generic
 * properties. Keys under driverInfo go through handleOSGiDriverInfo and its helpers, which collect
 * configuration properties and numbered driver elements. The collected maps become structured
 * descriptor values only after every key has been seen, because Properties hands keys back in no
 * fixed order. Malformed keys or values raise unchecked exceptions that reach the caller.
 */
package com.zalnoren.mbs.impl.services.peripheral.proploader;

import com.zalnoren.mbs.services.peripheral.DefaultDriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DefaultDriverInfo;
import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * "Parsing" class that actually parses a property file and creates a <code>DefaultPeripheralDescriptor</code>.
 *
 */
public final class PropertyLoader {
  //props names
  private static final String INTERFACE_DESCRIPTORS_KEY = "InterfaceDescriptors";


  private static final String PROPERTY_VALUES_DELIMITER = ",";
  private static final String SEPARATOR = ".";
  private static final char SEPARATOR_CHAR = '.';

  private static final String UID = "uid";
  private static final String NAME = "name";
  private static final String OSGI_DRIVER_INFO = "driverInfo";
  private static final String PROPERTIES = "properties";
  private static final String MATCH_PROPERTIES = "matchProperties";
  private static final String INTERFACE_DESCR = "interfaceDescr";
  private static final String SPECIFIC_PROPERTY_NAMES = "specificPropertyNames";

  private static final String TYPE = "type";
  private static final String VENDOR = "vendor";
  private static final String VERSION = "version";
  private static final String MODEL = "model";
  /**
   * These sub-field names are compared with the last segment of a key, not with whole keys, so uid
   * and type here never clash with UID and TYPE.
   */
  private static final String DRIVER_INFO_ELEMENT_UID = "uid";
  private static final String DRIVER_INFO_ELEMENT_REQUIRED_VERSION = "requiredVersion";
  private static final String DRIVER_INFO_ELEMENT_TYPE = "type";
  private static final String DRIVER_INFO_ELEMENT_VENDOR = "vendor";
  private static final String ELEMENT = "element";
  private static final String FPID = "fpid";
  private static final String PID = "pid";
  private static final String CONFIG_PROPS = "configProps";
  /**
   * Composite prefixes such as driverInfo.fpid and driverInfo.element, all matched with
   * startsWith.
   */
  private static final String OSGI_DRIVER_INFO_FPID = OSGI_DRIVER_INFO + SEPARATOR + FPID;
  private static final String OSGI_DRIVER_INFO_PID = OSGI_DRIVER_INFO + SEPARATOR + PID;
  private static final String OSGI_DRIVER_INFO_CONFIG_PROPS = OSGI_DRIVER_INFO + SEPARATOR + CONFIG_PROPS;
  private static final String OSGI_DRIVER_INFO_ELEMENT = OSGI_DRIVER_INFO + SEPARATOR + ELEMENT;

  /**
   * Each key is handled by the first branch that fits. The match properties are always set; the
   * generic properties, the specific names and the driver info stay unset or null when the file
   * has no keys for them.
   */
  public static DefaultPeripheralDescriptor descriptorFactory(InputStream stream) {
    Properties allProps = loadProperties(stream);
    // This will track all different parts of descriptor.
    DefaultPeripheralDescriptor descr = new DefaultPeripheralDescriptor();
    Map matchPropsField = new HashMap();
    Map genericPropsField = new HashMap();
    String[] specPropNamesField = null;

    // OSGi driver info related parts.
    DefaultDriverInfo osgiDriverInfo = null;
    Map osgiDriverInfoConfigProps = new HashMap();
    Map osgiDriverElementInfoMap = new HashMap();
    
    Map ifaceDescrMap = new HashMap();  // interface id -> map of its entries
    // Traverse all properties in the file and parse them well.
    for (Enumeration keysEnum = allProps.keys(); keysEnum.hasMoreElements();) {
      String key = (String) keysEnum.nextElement();
      if (key.equals(UID)) {
        descr.setUID((String) allProps.get(key));
      } else if (key.equals(NAME)) {
        descr.setName((String) allProps.get(key));
      } else if (key.equals(TYPE)) {
        descr.setType((String) allProps.get(key));
      } else if (key.equals(VENDOR)) {
        descr.setVendor((String) allProps.get(key));
      } else if (key.equals(VERSION)) {
        descr.setVersion((String) allProps.get(key));
      } else if (key.equals(MODEL)) {
        descr.setModel((String) allProps.get(key));
      } else if (key.startsWith(PROPERTIES + SEPARATOR) || key.startsWith(MATCH_PROPERTIES + SEPARATOR)) {
        // Cuts at the first dot, so properties.color and matchProperties.color both become color
        // in the same map; when both are present, which value wins depends on enumeration order.
        String entryKey = key.substring(key.indexOf(SEPARATOR_CHAR) + 1);
        String entryValue = (String) allProps.get(key);
        matchPropsField.put(entryKey, entryValue);
      } else if (key.startsWith(INTERFACE_DESCR + SEPARATOR)) {
        // The interface id keeps its prefix: interfaceDescr.usb.class gives id interfaceDescr.usb
        // and entry class. A key with no second dot makes substring throw
        // StringIndexOutOfBoundsException, and when there are more dots only the last segment
        // becomes the entry key.
        int firstDot = key.indexOf(SEPARATOR) + 1;
        String interfaceId = key.substring(0, key.indexOf(SEPARATOR, firstDot));
        Map ifaceMap = (Map) ifaceDescrMap.get(interfaceId);
        if (ifaceMap == null) {
          ifaceMap = new HashMap();
          ifaceDescrMap.put(interfaceId, ifaceMap);
        }
        String entryKey = key.substring(key.lastIndexOf(SEPARATOR_CHAR) + 1);
        String entryValue = (String) allProps.get(key);
        ifaceMap.put(entryKey, entryValue);        
      } else if (key.equals(SPECIFIC_PROPERTY_NAMES)) {
        // Tokens are not trimmed and empty tokens are dropped, so the value a, b,,c yields a, then
        // b with a leading space, then c.
        StringTokenizer stringTokenizer = new StringTokenizer((String) allProps.get(key), PROPERTY_VALUES_DELIMITER);
        specPropNamesField = new String[stringTokenizer.countTokens()];
        for (int i = 0; i < specPropNamesField.length; i++) {
          specPropNamesField[i] = (String) stringTokenizer.nextElement();
        }
      } else if (key.startsWith(OSGI_DRIVER_INFO)) {
        // Matches any key that begins with driverInfo, even with no dot after it, and creates the
        // driver info even when handleOSGiDriverInfo then ignores the key.
        if (null == osgiDriverInfo) {
          osgiDriverInfo = new DefaultDriverInfo();
        }
        handleOSGiDriverInfo(key, osgiDriverInfo, osgiDriverInfoConfigProps, osgiDriverElementInfoMap, allProps);
      } else {
        // Bare keys not listed above land here, as does a prefix key with no dot, such as
        // interfaceDescr on its own.
        genericPropsField.put(key, allProps.get(key));
      }
    }
    // Fill up the objects that hold descriptor's structured properties.
    if (null != osgiDriverInfo) {
      // Configuration properties are set only if any were found.
      osgiDriverInfo.setConfigurationProperties(osgiDriverInfoConfigProps.size() > 0 ? osgiDriverInfoConfigProps : null);
      // Fill up the array for DriverElementInfos obtained during parsing.
      DriverElementInfo[] osgiDriverElementInfoArray = map2DriverElementInfoArray(osgiDriverElementInfoMap);
      // The array is null when no element keys were seen.
      osgiDriverInfo.setDriverElementsInfo(osgiDriverElementInfoArray);      
    }
    // Fill in descriptor. Add structured props obtained as matchProps, populate generic props as in-the-object props
    if (ifaceDescrMap.size() != 0) {
      // This method can parse descriptors without matchPropertes or interfaceDescriptors, should handle this case gently.
      Collection ifaceMaps = ifaceDescrMap.values();
      // All interface maps go into one list under InterfaceDescriptors; because they come from a
      // HashMap, the list order does not follow the file.
      matchPropsField.put(INTERFACE_DESCRIPTORS_KEY, Arrays.asList(ifaceMaps.toArray(new Map[ifaceMaps.size()])));
    }

    // Set only when non-empty, unlike the match properties below.
    if (genericPropsField.size() != 0) {
      descr.setProperties(genericPropsField);
    }
    // Always setting the props - avoid null checks.    
    descr.setMatchProperties(matchPropsField);
    descr.setSpecificPropertyNames(specPropNamesField);
    descr.setDriverInfo(osgiDriverInfo);
    return descr;
  }

  // eg. parses keys like "driverInfo.element.11.type", "driverInfo.fpid" or "driverInfo.configProps.", etc
  private static void handleOSGiDriverInfo(String key, DefaultDriverInfo osgiDriverInfo, Map osgiDriverInfoConfigProps, Map osgiDriverElementInfoMap, Properties allProps) {

    // Because these tests use startsWith, driverInfo.fpid2 also sets the FPID. A key that fits
    // none of them, such as driverInfo.other, is ignored.
    if (key.startsWith(OSGI_DRIVER_INFO_FPID)) {
      osgiDriverInfo.setFPID((String) allProps.get(key));
    } else if (key.startsWith(OSGI_DRIVER_INFO_PID)) {
      osgiDriverInfo.setPID((String) allProps.get(key));
    } else if (key.startsWith(OSGI_DRIVER_INFO_CONFIG_PROPS)) {
      // We obtained something like "driverInfo.configProps.something = some-value".
      handleOSGiDriverInfoConfigProps(key, osgiDriverInfoConfigProps, allProps);
    } else if (key.startsWith(OSGI_DRIVER_INFO_ELEMENT)) {
      // We obtained something like "driverInfo.element.1.uid = some-value"
      handleDriverElementInfo(key, osgiDriverElementInfoMap, allProps);
    }
  }

  private static void handleOSGiDriverInfoConfigProps(String key, Map osgiDriverInfoConfigProps, Properties properties) {
    // Drops the prefix and the dot after it, so driverInfo.configProps.baud gives baud. The bare
    // key driverInfo.configProps is one character too short and makes substring throw.
    String configKey = key.substring(OSGI_DRIVER_INFO_CONFIG_PROPS.length() + 1);
    String configVal = (String) properties.get(key);
    osgiDriverInfoConfigProps.put(configKey, configVal);
  }

  // Just fill up the array for DriverElementInfos obtained during parsing (put them by index into elementInfoMap).
  private static DriverElementInfo[] map2DriverElementInfoArray(Map driverElementInfoMap) {
    DriverElementInfo[] elementInfoArr = null;
    if (null != driverElementInfoMap && driverElementInfoMap.size() > 0) {
      elementInfoArr = new DriverElementInfo[driverElementInfoMap.size()];
      // Retain order of elements.
      int i = 0;
      // TreeSet sorts the Integer indices numerically, so indices 10, 2 and 1 fill the array as 1,
      // 2, 10. Gaps close up, so indices 1 and 5 give an array of length two.
      for (Iterator iterator = (new TreeSet(driverElementInfoMap.keySet())).iterator(); iterator.hasNext();) {
        Object key = iterator.next();
        elementInfoArr[i++] = (DriverElementInfo) driverElementInfoMap.get(key);
      }
    }
    return elementInfoArr;
  }

  /**
   * Each key sets one field of the element with its index and creates that element the first time
   * the index appears, so an element's fields may arrive in any order.
   */
  private static void handleDriverElementInfo(String key, Map elementInfoMap, Properties properties) {

    /*
     * Given something like "driverInfo.element.1.somefield = value"
     */
    Integer elementInfoIndex = getDriverElementInfoIndex(key);
    // The sub-field is the last dot segment, so driverInfo.element.1.x.uid still sets uid.
    String elementInfoSubField = getDriverElementInfoSubField(key);

    if (elementInfoMap.containsKey(elementInfoIndex)) {
      // Add a field to existing element.
      DefaultDriverElementInfo elInfo = (DefaultDriverElementInfo) elementInfoMap.get(elementInfoIndex);
      String subFieldValue = (String) properties.get(key);
      handleDriverElementInfoSubField(elInfo, elementInfoSubField, subFieldValue);
    } else {
      // Create a new element with the field.
      DefaultDriverElementInfo elementInfo = new DefaultDriverElementInfo();
      String subFieldValue = (String) properties.get(key);
      handleDriverElementInfoSubField(elementInfo, elementInfoSubField, subFieldValue);

      elementInfoMap.put(elementInfoIndex, elementInfo);
    }

  }

  // Sets a sub-field to an init struct. Parses only fields for DriverElementInfo.
  private static void handleDriverElementInfoSubField(DefaultDriverElementInfo elementInfo, String subField, String subFieldValue) {
    if (subField.equals(DRIVER_INFO_ELEMENT_UID)) {
      elementInfo.setUID(subFieldValue);
    } else if (subField.equals(DRIVER_INFO_ELEMENT_VENDOR)) {
      elementInfo.setVendor(subFieldValue);
    } else if (subField.equals(DRIVER_INFO_ELEMENT_REQUIRED_VERSION)) {
      elementInfo.setRequiredVersion(subFieldValue);
    } else if (subField.equals(DRIVER_INFO_ELEMENT_TYPE)) {
      // A non-numeric type throws NumberFormatException. Like the exception below, it is not
      // caught in this class and ends the whole descriptor.
      elementInfo.setType(Integer.parseInt(subFieldValue));
    } else {
      throw new IllegalArgumentException("Not a driver sub field: " + subField);
    }
  }

  // Retrieves the last field value of an element.
  private static String getDriverElementInfoSubField(String key) {
    return key.substring(key.lastIndexOf(SEPARATOR_CHAR) + 1);
  }

  // Gets the element index (an Integer) or breaks trying.
  private static Integer getDriverElementInfoIndex(String key) {
    // For driverInfo.element.1.uid the text after the prefix and dot is 1.uid, which is cut at its
    // first dot to give 1. A key with no dot after the index throws
    // StringIndexOutOfBoundsException, and a non-numeric index throws NumberFormatException.
    String element = null;
    int subIndex = 0;
    if (key.startsWith(OSGI_DRIVER_INFO_ELEMENT)) {
      subIndex = OSGI_DRIVER_INFO_ELEMENT.length() + 1; // length accounts to whole length of driver info element plus a separator.
      element = key.substring(subIndex);
      element = element.substring(0, element.indexOf(SEPARATOR_CHAR));
      return new Integer(element);
    } else {
      throw new IllegalArgumentException("Not a driver element: " + key);
    }

  }

  private static Properties loadProperties(InputStream stream) {
    Properties properties = new Properties();
    try {
      // On an IOException the error is only logged and the Properties object is returned as it
      // stands, so a broken stream gives a sparse descriptor rather than an exception.
      properties.load(stream);
    } catch (IOException e) {
      Activator.logError("Error on loading properties", e);
    }
    return properties;
  }

  /**
   * Not instantiable; every member is static.
   */
  private PropertyLoader() {
  }

}
