package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.common.PropertyUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * The helper class used to access the properties.
 * Can use both system properties and OSGi properties.
 * The <code>PropertyUtils</code> is used when available.
 *
 */
public final class PropertiesAccess {

  private static boolean osgiProps = false;
  
  private static BundleContext bc = null;
  
  static {
    // Checked when the class loads so that lookups before init already use PropertyUtils when it
    // is present; bc is still null until init.
    try {
      Class.forName("com.zalnoren.util.common.PropertyUtils");
      osgiProps = true;
    } catch (Throwable ex) {
      // PropertyUtils not available
    }
  }

  public static void init(BundleContext aBc) {
    try {
      // Checked again so that osgiProps becomes false when the class cannot be loaded.
      Class.forName("com.zalnoren.util.common.PropertyUtils");
      osgiProps = true;
      bc = aBc;
    } catch (Throwable ex) {
      osgiProps = false;
    }
  }
  /**
   * Returns the Integer value of given property. If the property
   * is not defined, the default value is returned.
   * 
   * @param property the property for which the value is retrieved.
   * @param defVal the default value that will be returned if unknown.
   * 
   * @return the Integer value of the given property.
   */
  public static Integer getInteger(String property, int defVal) {
    Integer result = null;
    if (osgiProps) {
      result = PropertyUtils.getInteger(bc, property, defVal);
    } else {
      result = Integer.getInteger(property, defVal);
    }
    return result;
  }

  /**
   * Returns the properties Dictionary.
   *
   * @return the properties Dictionary.
   */
  public static Dictionary getProperties() {
    Hashtable result = null;
    if (osgiProps) {
      result = PropertyUtils.getProperties(bc);
    } else {
      result = System.getProperties();
    }
    return result;
  }

  /**
   * Removes property form properties.
   * @param prop the property to remove.
   */
  public static void removeProperty(String prop) {
    if (osgiProps) {
      PropertyUtils.removeProperty(prop);
    } else {
      System.getProperties().remove(prop);
    }
  }

  /**
   * Returns a boolean with the value of the specified property.
   * The value is <code>true</code> if and only if the property
   * named by the argument exists and is equal to the <code>String</code>
   * <code>true</code>.
   *
   * @param prop the property to retrieve.
   *
   * @return boolean.
   */
  public static boolean getBoolean(String prop) {
    boolean result;
    if (osgiProps) {
      result = PropertyUtils.getBoolean(bc, prop);
    } else {
      result = Boolean.getBoolean(prop);
    }
    return result;
  }

  /**
   * Returns the Long value of given property. If the property
   * is not defined, the default value is returned.
   * 
   * @param property the property for which the value is retrieved.
   * @param defVal the default value that will be returned if unknown.
   * 
   * @return the Long value of the given property.
   */
  public static Long getLong(String property, long defVal) {
    Long result = null;
    if (osgiProps) {
      result = PropertyUtils.getLong(bc, property, defVal);
    } else {
      result = Long.getLong(property, defVal);
    }
    return result;
  }

  /**
   * Returns String value of the specified property. If property is not
   * defined, the returned value depends on the defVal param value.
   *
   * @param property the property for which the string value is retrieved.
   * @param defVal the default value that will be returned if unknown.
   *
   * @return the String value of the specified property.
   */
  public static String getProperty(String property, String defVal) {
    Object result = null;
    if (osgiProps) {
      result = PropertyUtils.getProperty(bc, property, defVal);
    } else {
      result = System.getProperty(property, defVal);
    }
    // Returns null only when the property is missing and defVal is null.
    return result != null ? result.toString() : null;
  }
  
  /**
   * Returns String value of the specified property.
   *
   * @param property the property for which the string value is retrieved.
   *
   * @return the String value of the specified property.
   */
  public static String getProperty(String property) {
    if (osgiProps) {
      return PropertyUtils.getProperty(bc, property);
    }
    return System.getProperty(property);
  }

  private PropertiesAccess() { }
  
}
