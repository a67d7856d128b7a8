package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * The <code>Utils</code> class is a class containing different utility methods that can be used in
 * the bundle.
 */
public class Utils {

  public Utils() {}

  /**
   * Provides printable string containing a map of the properties contained in the specified <code>
   * event</code>.
   *
   * @param event the event, which properties have to be printed
   * @return the string containing the properties, saved in the <code>event</code>
   */
  public static String eventPropertiesToString(Event event) {
    StringBuilder result = new StringBuilder();
    result.append('[');
    String[] names = event.getPropertyNames();
    for (int i = 0; i < names.length; i++) {
      if (i > 0) result.append(", ");

      String name = names[i];
      // Each property is written as name=value and pairs are separated by ", ", e.g. "[a=1, b=2]".
      result.append(name + "=" + event.getProperty(name));
    }
    result.append(']');
    return result.toString();
  }

  /**
   * This is a recursive method that gets elements of a <code>Map</code> and converts them to the
   * compatible properties of a <code>Dictionary</code>.
   *
   * @param map a <code>Map</code> that contains values for conversion
   * @return a <code>Dictionary</code> containing the converted items of the <code>Map</code>
   */
  public static Dictionary<String, Object> mapToDictionary(Map<String, ?> map, Logger logger) {
    // A null map gives null rather than an empty dictionary.
    if (map == null) return null;

    Dictionary<String, Object> result = new Hashtable<String, Object>();
    for (String key : map.keySet()) {
      Object value = map.get(key);

      // Values are converted first so that nested collections, maps, enums and arrays become
      // dictionary-compatible; a value that converts to null is dropped, because a Hashtable
      // cannot hold null values.
      value = convertFIProperty(value, logger);
      if (value != null) result.put(key, value);
      else if (logger.isDebugON()) logger.debug("Null value for key:" + key);
    }

    return result;
  }

  /**
   * This method converts a <code>Dictionary</code> into presenting it to the <code>ControlUnit
   * </code> actions as <code>Map</code> or <code>FunctionalItem</code> properties list.
   *
   * @param <T> the type of the elements in the specified <code>Dictionary</code>
   * @param dictionary a <code>Dictionary</code> containing the values which have to be converted
   * @return a <code>Map</code> containing the converted items from the <code>Dictionary</code>
   */
  public static <T> Map<String, T> dictionaryToMap(Dictionary<String, T> dictionary) {
    if (dictionary == null) return null;
    Map<String, T> result = new HashMap<String, T>();
    Enumeration<String> keys = dictionary.keys();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();

      // Keys and values are copied as they are, with no conversion, unlike mapToDictionary.
      result.put(key, dictionary.get(key));
    }

    return result;
  }

  /**
   * This method is used as a helper method in the execution of the <code>mapToDictionary()</code>
   * method.
   *
   * @param value the value to be converted
   * @return the converted value
   */
  public static Object convertFIProperty(Object value, Logger logger) {
    if (value == null) return null;

    // Collections become arrays whose component type is the class of the first converted element,
    // e.g. a list of two Integers gives an Integer[2]; a mixed list makes Array.set throw, and a
    // null element makes getClass throw.
    if (value instanceof Collection) {
      Collection<Object> list = (Collection<Object>) value;
      Object result = null;
      int index = 0;

      for (Object o : list) {
        Object convertedValue = convertFIProperty(o, logger);

        if (result == null) result = Array.newInstance(convertedValue.getClass(), list.size());
        Array.set(result, index++, convertedValue);
      }

      // An empty collection or array converts to null, because no element exists to fix the array
      // type.
      value = result;
    } else if (value instanceof Map) {
      value = mapToDictionary((Map) value, logger);
    } else if (value instanceof Enum) {
      // Enums are reduced to their constant name.
      value = ((Enum) value).name();
    } else if (value.getClass().isArray()) {
      int lenght = Array.getLength(value);
      Object result = null;

      for (int i = 0; i < lenght; ++i) {
        Object convertedValue = convertFIProperty(Array.get(value, i), logger);

        // The new array takes the wrapper or element class of the first converted element, so
        // primitive arrays come back as wrapper arrays, e.g. int[] becomes Integer[].
        if (result == null) result = Array.newInstance(convertedValue.getClass(), lenght);
        Array.set(result, i, convertedValue);
      }

      value = result;
    }

    return value;
  }

  /**
   * Creates an array of the UIDs of the given <code>FunctionalItem</code>s.
   *
   * @param <T> the type of the given <code>FunctionalItem</code>s
   * @param items a <code>Collection</code> of <code>FunctionalItem</code>s for which the array
   *     should be created
   * @return a <code>String[]</code> of the UIDs of the given <code>FunctionalItem</code>s.
   */
  public static <T extends FunctionalItem> String[] itemsToUIDS(Collection<T> items) {
    if (items == null) return null;
    String[] result = new String[items.size()];
    int index = 0;

    // Every item must be non-null; the resulting array keeps the iteration order of the
    // collection.
    for (T item : items) result[index++] = item.getUID();

    return result;
  }
}
