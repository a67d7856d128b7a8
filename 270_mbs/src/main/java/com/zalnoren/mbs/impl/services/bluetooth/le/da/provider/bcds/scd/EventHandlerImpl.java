/*
 * Receives Bluetooth LE events on two OSGi topics and forwards them, keyed by the device address
 * property, to an ScdItemsProvider bound through a declarative-services reference. Characteristic
 * changes on two specific UUIDs pass the raw byte payload to the bulk-data or result method, and
 * state changes pass the integer state. Any Throwable is logged, not rethrown.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(
    service = EventHandler.class,
    property = {
        "event.topics=mbs/btle/characteristic/changed",
        "event.topics=mbs/btle/device/state/changed",
    })
public class EventHandlerImpl implements EventHandler {

  // Set by the bind method and cleared on unbind; read on every event.
  ScdItemsProvider provider;

  @Override
  public void handleEvent(Event event) {
    try {
      String devAddress = (String)event.getProperty("Address");
      switch (event.getTopic()) {
        case "mbs/btle/characteristic/changed": {
          String charUUID = (String) event.getProperty("Char.UUID");
          byte[] charPayload = (byte[]) event.getProperty("Value");
          // Only these two UUIDs are routed; other characteristics are ignored.
          if ("02A65821-3003-1000-2000-B05CB05CB05C".equals(charUUID)) {
            // The guard skips hex-formatting the payload when debug logging is off.
            if(ScdItemsProvider.LOG.isDebugEnabled()) {
              ScdItemsProvider.LOG.debug("Bulk transfer data notification received from SCD {}: {}",
                  devAddress, BtUtils.bytesToHexstring(charPayload));
            }
            provider.bulkDataRecord(devAddress, charPayload);
          } else if ("02A65821-1002-1000-2000-B05CB05CB05C".equals(charUUID)) {
            if(ScdItemsProvider.LOG.isDebugEnabled()) {
              ScdItemsProvider.LOG.debug("STE result notification received from SCD {}: {}",
                  devAddress, BtUtils.bytesToHexstring(charPayload));
            }
            provider.steResult(devAddress, charPayload);
          }
        }
          break;

        case "mbs/btle/device/state/changed": {
          Integer deviceState = (Integer)event.getProperty("State");
          if(deviceState != null) {
            // the state can be null in some cases
            provider.deviceStatusChanged(devAddress, deviceState);
          }
        }
          break;
      }
    } catch (Throwable t) {
      // Catching Throwable also logs a null provider or a failed property cast instead of passing
      // it to the event dispatcher.
      ScdItemsProvider.LOG.error("Could not handle event: "+event, t);
    }
  }

  // The filter binds only the provider with this pid; the cast assumes it is an ScdItemsProvider.
  @Reference(target = "(service.pid=mbs.bluetooth.le.da.items.provider.bcds.scd)")
  void setScdProvider(BleDeviceClassProvider scdProvider) {
    provider = (ScdItemsProvider)scdProvider;
  }

  void unsetScdProvider(BleDeviceClassProvider scdProvider) {
    provider = null;
  }
}
