/*
 * Declares lookups of localized strings and URLs. Each lookup is keyed by name or numeric ID, can
 * be limited to resource types, and takes one locale or several; string lookups can also take
 * message arguments. The interface also has methods to list the types and to change the locale and
 * the registered resources per type.
 */
package com.zalnoren.util.resprovider;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

public interface ResourceProvider {
  /**
   * Takes a single resource type name, unlike the boolean getResource, which chooses between a
   * string lookup and a URL lookup.
   */
  public Object getResource(String resourceType, String resourceName, Locale locale, Object[] arguments);
  public String getString(String resourceName);

  public String getString(String resourceName, Locale locale);

  public String getString(String resourceName, Object[] arguments);

  public String getString(String resourceName, Locale locale, Object[] arguments);

  public String getString(String[] resourceTypes, String resourceName);

  public String getString(String[] resourceTypes, String resourceName, Locale locale);

  public String getString(String[] resourceTypes, String resourceName, Object[] arguments);

  public String getString(String[] resourceTypes, String resourceName, Locale locale, Object[] arguments);

  /**
   * The Locale[] overloads are the most general string form; DefaultResourceProvider routes every
   * other string overload to them.
   */
  public String getString(String[] resourceTypes, String resourceName, Locale[] locales, Object[] arguments);

  public String getString(int resourceID);

  public String getString(int resourceID, Locale locale);

  public String getString(int resourceID, Object[] arguments);

  public String getString(int resourceID, Locale locale, Object[] arguments);

  public String getString(String[] resourceTypes, int resourceID);

  public String getString(String[] resourceTypes, int resourceID, Locale locale);

  public String getString(String[] resourceTypes, int resourceID, Object[] arguments);

  public String getString(String[] resourceTypes, int resourceID, Locale locale, Object[] arguments);

  public String getString(String[] resourceTypes, int resourceID, Locale[] locales, Object[] arguments);

  public URL getURL(String resourceName);

  public URL getURL(String resourceName, Locale locale);

  public URL getURL(String[] resourceTypes, String resourceName);

  public URL getURL(String[] resourceTypes, String resourceName, Locale localeId);

  /**
   * URL overloads take no message arguments. In DefaultResourceProvider they return whatever the
   * lookup yields, with no key fallback as getString has.
   */
  public URL getURL(String[] resourceTypes, String resourceName, Locale[] locales);

  public URL getURL(int resourceID);

  public URL getURL(int resourceID, Locale locale);

  public URL getURL(String[] resourceTypes, int resourceID);

  public URL getURL(String[] resourceTypes, int resourceID, Locale localeId);

  public URL getURL(String[] resourceTypes, int resourceID, Locale[] locales);

  public Object getResource(boolean isURL, String resourceID, Locale locale, Object[] arguments);

  /**
   * DefaultResourceProvider returns a copy of its type array when that array is non-empty.
   */
  public String[] getTypes();

  public void setLocale(Locale locale);

  public void setResources(String resourceType, String resources);

  public void removeResources(String resourceType);

  public Map<String, Long> getTypeInfo();
  
}
