/*
 * Receives Configuration Admin events and passes them to the ConfigurationFactoryImpl given at
 * construction. A deletion removes the matching configuration item. An update creates or refreshes
 * the item. A location change refreshes only an item that already exists. All other event types
 * are ignored.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigListener implements ConfigurationListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigListener.class);
  private final ConfigurationFactoryImpl configurationFactory;

  public ConfigListener(ConfigurationFactoryImpl configurationFactory) {
    this.configurationFactory = configurationFactory;
  }


  @Override
  public void configurationEvent(ConfigurationEvent event) {
    int eventType = event.getType();
    String configPid = event.getPid();
    String factoryPid = event.getFactoryPid();

    LOGGER.debug("Configuration event: event type {}, PID {}, FPID {}.", eventType, configPid, factoryPid);

    if (eventType == ConfigurationEvent.CM_DELETED) {
      LOGGER.debug("Configuration deleted, removing configuration item {} ...", configPid);
      configurationFactory.removeConfigItem(configPid);
    } else if (eventType == ConfigurationEvent.CM_UPDATED) {
      // true lets updateConfiguration register a new item when none is found for the PID.
      configurationFactory.updateConfiguration(configPid, true);
    } else if (eventType == ConfigurationEvent.CM_LOCATION_CHANGED) {
      // false means only an existing item is refreshed and no new item is created.
      configurationFactory.updateConfiguration(configPid, false);
    }
  }

}
