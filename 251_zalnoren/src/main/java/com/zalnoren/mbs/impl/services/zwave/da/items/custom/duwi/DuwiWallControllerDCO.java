/*
 * Exposes the wall controller as a simple on/off detector. init registers this object for Basic
 * command class messages, and messagesReceived turns each Basic Set into a change of the
 * "detected" property. The state is therefore only pushed by the device and never read: isDetected
 * throws, and the read and poll hooks do nothing.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

/**
 * Carries the same manufacturer, product type and product id annotations as
 * DuwiWallControllerKeyInputDCO, so both classes describe the same device.
 */
@ZWaveManufacturerId(0x64)
@ZWaveProductTypeId(0x5002)
@ZWaveProductId(0x0000)
@LogSource
public class DuwiWallControllerDCO extends ZWaveMetaDeviceClass implements Detector, MessageListener {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DuwiWallControllerDCO.class);

  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
                  throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    // Base initialisation runs first; the registration below then uses the inherited
    // msgListenerConfig and zwNetAccess fields.
    super.init(zWaveNetworkAccess);

    // The enabled check skips the logging call, and the argument array built for it, when logging
    // is off.
    if (logger.enabled)
      logger.trace_debug_new("DuwiWallControllerDCO.java", 45, 6,
        "Initializing - DuwiWallControllerDCO", new Object[0]);
    
    // Register message listener for the Basic command class (0x20).
    msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                                                         0x20,
                                                         new int[0]);
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  /**
   * Always fails, because the state is never queried; callers get it only through the "detected"
   * property events.
   */
  public boolean isDetected() throws IOException {
    throw new IOException("The device is event based!");
  }

  public Class<?> getDeviceClassInterface() {
    return Detector.class;
  }

  /**
   * These hooks are empty, as the state arrives only in messages sent by the device.
   */
  public void processWakeUp() {}

  public void processNIF() {}

  public void doInitialRead() {}

  public void doFakeInitialRead() {}

  public void poll() throws Exception {}

  protected void doGetAfterSet(int cmd, int version) throws Exception {}

  @Override
  public void dispose() {
    super.dispose();
  }

  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    for (ZWaveMessage msg : messages) {
      // Basic commands other than 0x01 fall through the switch without effect; messages of any
      // other command class are only logged.
      if (msg.getCmdClass() == 0x20) {
        switch (msg.getCmdId()) {
          // The first parameter byte decides the value: 0x00 gives FALSE and any other byte, e.g.
          // 0xFF, gives TRUE.
          case 0x01:
            // Basic Set.
            zwNetAccess.deviceClassObjectPropertyChanged("detected", (msg.getParameters()[0] & 0xff) != 0 ? Boolean.TRUE : Boolean.FALSE);
            break;
        }
      } else {
        if (logger.enabled)
          logger.trace_debug_new("DuwiWallControllerDCO.java", 121, 8,
            "Unexpected message with CC: %d, command id: %d, received by listener: %s", new Object[] {msg.getCmdClass(), msg.getCmdId(), this});
      }
    }
  }
}
