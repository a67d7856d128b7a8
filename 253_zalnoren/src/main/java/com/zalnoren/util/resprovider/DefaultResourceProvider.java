/*
 * Routes all the ResourceProvider overloads into two abstract hooks: doGetTypes supplies the
 * default resource types, and getObject does the actual lookup. Overloads without types use
 * doGetTypes, and overloads without a locale pass a null locale array. A single locale is wrapped
 * in a shared one-element array. String results fall back to the requested key when the lookup
 * yields null.
 */
package com.zalnoren.util.resprovider;

import java.net.URL;
import java.util.Locale;

public abstract class DefaultResourceProvider implements ResourceProvider {
  /**
   * One-element array reused to carry a single Locale into the Locale[] overloads. Every write to
   * it, and the lookup that reads it, happen while synchronized on this array, so two threads
   * cannot swap the locale mid-lookup. As a result, all single-locale lookups on one instance run
   * one at a time.
   */
  private final Locale[] singleLocale = new Locale[1];

  public final Object getResource(boolean isURL, String resourceID,
                                  Locale locale, Object[] arguments) {
    // Uses the default types from doGetTypes. It returns a URL when isURL is true; otherwise it
    // returns a String, which is the key itself when nothing is found.
    return isURL ? getURL(doGetTypes(), resourceID, locale)
           : getString(doGetTypes(), resourceID, locale, arguments);
  }

  public final String getString(String resourceID) {
    return getString(resourceID, (Locale) null);
  }

  public final String getString(String resourceID, Locale locale) {
    return getString(doGetTypes(), resourceID, locale, null);
  }

  public final String getString(String resourceID, Object[] arguments) {
    return getString(doGetTypes(), resourceID, (Locale) null, arguments);
  }

  public final String getString(String resourceID, Locale locale,
                                Object[] arguments) {
    return getString(doGetTypes(), resourceID, locale, arguments);
  }

  public final String getString(String[] resourceTypes, String resourceID) {
    return getString(resourceTypes, resourceID, (Locale) null, null);
  }

  public final String getString(String[] resourceTypes, String resourceID,
                                Locale locale) {
    return getString(resourceTypes, resourceID, locale, null);
  }

  public final String getString(String[] resourceTypes, String resourceID,
                                Object[] arguments) {
    return getString(resourceTypes, resourceID, (Locale) null, arguments);
  }

  /**
   * A non-null locale is placed in singleLocale, and the Locale[] overload runs while the lock is
   * held. A null locale becomes a null array, which getObject receives unchanged.
   */
  public String getString(String[] resourceTypes, String resourceID,
                          Locale locale, Object[] arguments) {
    if (locale != null) {
      synchronized (this.singleLocale) {
        this.singleLocale[0] = locale;
        return getString(resourceTypes, resourceID, this.singleLocale, arguments);
      }
    }
    return getString(resourceTypes, resourceID, (Locale[]) null, arguments);
  }

  public final String getString(String[] resourceTypes, String resourceID,
                                Locale[] locales, Object[] arguments) {
    // Name lookups pass 0 as the numeric ID. When isURL is false, getObject must return a String
    // or null, or the cast throws ClassCastException. On a miss the key is returned, so
    // getString("title") yields "title".
    String ret = (String) getObject(false, resourceTypes, resourceID, 0, locales, arguments);
    return ret != null ? ret : resourceID;
  }

  public final String getString(int resourceID) {
    return getString(doGetTypes(), resourceID, (Locale) null, null);
  }

  public final String getString(int resourceID, Locale locale) {
    return getString(doGetTypes(), resourceID, locale, null);
  }

  public final String getString(int resourceID, Object[] arguments) {
    return getString(doGetTypes(), resourceID, (Locale) null, arguments);
  }

  public String getString(int resourceID, Locale locale, Object[] arguments) {
    return getString(doGetTypes(), resourceID, locale, arguments);
  }

  public final String getString(String[] resourceTypes, int resourceID) {
    return getString(resourceTypes, resourceID, (Locale) null, null);
  }

  public final String getString(String[] resourceTypes, int resourceID,
                                Locale locale) {
    return getString(resourceTypes, resourceID, locale, null);
  }

  public final String getString(String[] resourceTypes, int resourceID,
                                Object[] arguments) {
    return getString(resourceTypes, resourceID, (Locale) null, arguments);
  }

  public final String getString(String[] resourceTypes, int resourceID,
                                Locale locale, Object[] arguments) {
    // Wraps the locale the same way as the name-keyed overload, under the same lock.
    if (locale != null) {
      synchronized (this.singleLocale) {
        this.singleLocale[0] = locale;
        return getString(resourceTypes, resourceID, this.singleLocale, arguments);
      }
    }
    return getString(resourceTypes, resourceID, (Locale[]) null, arguments);
  }

  public final String getString(String[] resourceTypes, int resourceID,
                                Locale[] locales, Object[] arguments) {
    // Numeric lookups pass a null name. On a miss the ID is returned in decimal, so 42 gives "42"
    // and callers never get null.
    String ret = (String) getObject(false, resourceTypes, null, resourceID, locales, arguments);
    return ret != null ? ret : Integer.toString(resourceID);
  }

  public final URL getURL(String resourceID) {
    return getURL(doGetTypes(), resourceID, (Locale) null);
  }

  public final URL getURL(String resourceID, Locale locale) {
    return getURL(doGetTypes(), resourceID, locale);
  }

  public final URL getURL(String[] resourceTypes, String resourceID) {
    return getURL(resourceTypes, resourceID, (Locale) null);
  }

  public final URL getURL(String[] resourceTypes, String resourceID,
                          Locale locale) {
    if (locale != null) {
      synchronized (this.singleLocale) {
        this.singleLocale[0] = locale;
        return getURL(resourceTypes, resourceID, this.singleLocale);
      }
    }
    return getURL(resourceTypes, resourceID, (Locale[]) null);
  }

  public final URL getURL(String[] resourceTypes, String resourceID,
                          Locale[] locales) {
    // There is no fallback here: whatever getObject returns, including null, is cast to URL and
    // returned.
    return (URL) getObject(true, resourceTypes, resourceID, 0, locales, null);
  }

  public final URL getURL(int resourceID) {
    return getURL(doGetTypes(), resourceID, (Locale) null);
  }

  public final URL getURL(int resourceID, Locale locale) {
    return getURL(doGetTypes(), resourceID, locale);
  }

  public final URL getURL(String[] resourceTypes, int resourceID) {
    return getURL(resourceTypes, resourceID, (Locale) null);
  }

  public final URL getURL(String[] resourceTypes, int resourceID, Locale locale) {
    if (locale != null) {
      synchronized (this.singleLocale) {
        this.singleLocale[0] = locale;
        return getURL(resourceTypes, resourceID, this.singleLocale);
      }
    }
    return getURL(resourceTypes, resourceID, (Locale[]) null);
  }

  public final String[] getTypes() {
    String[] ret = doGetTypes();
    if (ret != null && ret.length > 0) {
      // A non-empty array is cloned, so callers who edit the result do not change the array
      // doGetTypes returned. Null and empty arrays are returned as they are.
      ret = ret.clone();
    }
    return ret;
  }

  public final URL getURL(String[] resourceTypes, int resourceID,
                          Locale[] locales) {
    return (URL) getObject(true, resourceTypes, null, resourceID, locales, null);
  }

  /**
   * Lookup hook for subclasses. Name lookups pass resourceID 0, and numeric lookups pass a null
   * resourceName. Locales may be null, and URL lookups always pass null arguments. The result must
   * be a URL when isURL is true and a String otherwise.
   */
  protected abstract Object getObject(boolean isURL, String[] resourcesTypes,
        String resourceName, int resourceID, Locale[] locales, Object[] arguments);

  /**
   * Supplies the types used by getTypes and by every overload that takes no types.
   */
  protected abstract String[] doGetTypes();

}
