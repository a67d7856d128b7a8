/*
 * Reports a device's level as a dimensionless quantity but never changes it. init registers the
 * object as a listener for command classes 32 and 38. messagesReceived reads the first parameter
 * byte of matching messages and publishes it as the "value" property. setLevel always throws.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.items.base.ZWaveActuatorBase;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

@ZWaveManufacturerId(0x86)
@ZWaveProductTypeId(2)
@ZWaveProductId(0x82)
@LogSource
public class WallMoteQuadMultiLevelControlReportEmulation extends ZWaveActuatorBase implements MessageListener {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(WallMoteQuadMultiLevelControlReportEmulation.class);

  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
      ZWaveUnsupportedDeviceException {
    super.init(zWaveNetworkAccess);

    if(logger.enabled) logger.trace_debug_new("WallMoteQuadMultiLevelControlReportEmulation.java", 50, 1,
        "Initializing - WallMoteQuadMultiLevelControlReportEmulation", new Object[0]);

    // Class 32 is registered with no command array, while class 38 is limited to commands 1 and 3;
    // messagesReceived applies the 1-or-3 filter to class 32 itself.
    HashMap<Integer, int[]> ccToCommands = new HashMap<Integer, int[]>();
    ccToCommands.put(32, null);
    ccToCommands.put(38, new int[]{1, 3});


    msgListenerConfig = new MessageListenerConfiguration(
        new int[] {
            0,
            1,
            2,
            3,
            4
        },
        ccToCommands);
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  @Override
  public void setLevel(Dimensionless level) throws IOException {
    // Every call fails; this class only passes on levels that arrive in messages.
    throw new IOException("Unsupported operation!");
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener#messagesReceived(java.util.Set, java.lang.Object)
   */
  @Override
  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    for(ZWaveMessage msg : messages) {

      if(msg.getCmdClass() == 38 && (msg.getCmdId() == 3 || msg.getCmdId() == 1)) {
        // Masking yields an unsigned 0 to 255, so a raw byte 0xFF (-1 as a Java byte) becomes 255.
        // A message with no parameters would throw ArrayIndexOutOfBoundsException here.
        int level = msg.getParameters()[0] & 0xFF;
        Dimensionless lvl = UnitUtil.createQuantity(level, SI.ONE);

        zwNetAccess.deviceClassObjectPropertyChanged("value", lvl);
        // Skips the class 32 check and the log below, since this message is already handled.
        continue;
      }

      if(msg.getCmdClass() == 32) {
        int cmd = msg.getCmdId();
        switch(cmd) {
        // Commands 1 and 3 are treated exactly as for class 38; other class 32 commands fall
        // through the switch and are dropped without logging.
        case 1:
        case 3:
          int level = msg.getParameters()[0] & 0xFF;
          Dimensionless lvl = UnitUtil.createQuantity(level, SI.ONE);

          zwNetAccess.deviceClassObjectPropertyChanged("value", lvl);
          break;
        }
      } else {
        // Only messages of neither class 38 (commands 1 or 3) nor class 32 reach this log.
        if(logger.enabled) logger.trace_debug_new("WallMoteQuadMultiLevelControlReportEmulation.java", 98, 2,
            "Unexpected message with CC: %d, command id: %d, received by listener: %s",
            new Object[] {Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
      }

    }
  }
}
