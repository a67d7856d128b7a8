/*
 * Managed service that holds the filter value delivered by Configuration Admin and returns it from
 * filter(); each updated call replaces the stored value.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class ConfigurationFactoryConfigurationImpl implements ManagedService, ConfigurationFactoryConfiguration {

  private String filter;
  private static String filterDefault = null;

  @Override
  public void updated(Dictionary properties) throws ConfigurationException {
    // A null dictionary resets filter to filterDefault, which is null; otherwise the raw value is
    // converted with filterDefault passed as the fallback.
    if (properties != null) {
      Object _filter = Configurable.get(FILTER_STRING, properties, false);
      String __filter = Configurable.STRING.convert(_filter, filterDefault);
      filter = __filter;
    } else {
      filter = filterDefault;
    }
  }

  @Override
  public String filter() {
    return filter;
  }
}
