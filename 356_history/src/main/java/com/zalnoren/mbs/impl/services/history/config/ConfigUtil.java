package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.services.history.config.HistoryConfiguration;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Filter;

/**
 * Utility methods for {@link HistoryConfiguration}.
 */
public class ConfigUtil {

  /**
   * Checks whether the specified history configuration matches the specified LDAP filter. The
   * following properties are used in the comparison:
   * <ul>
   * <li>configuration.id</li>
   * <li>configuration.group</li>
   * </ul>
   *
   * @param config The history configuration instance.
   * @param filter - The LDAP filter.
   * @return Returns <code>true</code> if history configuration matches the specified LDAP filter;
   * <code>false</code> otherwise.
   */
  public static boolean configurationMatches(HistoryConfiguration config, Filter filter) {
    // A null filter means no restriction, so every configuration matches.
    if (filter == null) {
      return true;
    }
    // Capacity 2 with load factor 1.0 holds both keys without a rehash. Hashtable rejects null
    // values, so a configuration with a null id or group throws here.
    Dictionary<String, String> matchProperties = new Hashtable<String, String>(2, 1.0f);
    matchProperties.put("configuration.id", config.getId());
    matchProperties.put("configuration.group", config.getGroup());
    // Only the id and group are visible to the filter; filters on the namespace pattern, token
    // patterns or properties never match.
    return filter.match(matchProperties);
  }
}
