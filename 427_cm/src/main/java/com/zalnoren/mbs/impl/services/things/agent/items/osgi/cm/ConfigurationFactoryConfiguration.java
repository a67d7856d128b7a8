/*
 * Declares the metatype for the factory's one optional setting, an LDAP filter string stored under
 * FILTER_STRING in the configuration with PID. ConfigurationFactoryImpl.setFilter writes to this
 * PID and key.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

@Meta.OCD(name = "Things Agent Configuration Factory",
          id = ConfigurationFactoryConfiguration.PID,
          description = "This is the configuration for the Things Agent Configuration Factory.")
public interface ConfigurationFactoryConfiguration {

  public static final String PID = "com.zalnoren.mbs.thing.agent.items.osgi.cm.pid";

  public static final String FILTER_STRING = "filter";

  @Meta.AD(name = "Filter",
           description = "The configuration to be registered as functional items.",
           required = false)
  public String filter();

}
