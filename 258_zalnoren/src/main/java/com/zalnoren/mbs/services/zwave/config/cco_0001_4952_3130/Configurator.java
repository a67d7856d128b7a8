/*
 * Writes one configuration variable on the single device model named by the manufacturer, product
 * type and product id in the comment above the class: variable 17 is set to 2. applyConfig does
 * nothing when the controller or device is null or when the device lacks the Configuration command
 * class. An IOException from the write is only logged, never rethrown.
 */
package com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

//manufacturerId:0x0001 productType:0x4952 productId:0x3130
@LogSource
public class Configurator extends CustomConfiguration {

  private static final ManagedLoggerV2 logger =  new ManagedLoggerV2(Configurator.class);
  /**
   * Configuration variable number written by applyConfig; of the three mode constants below, only
   * the number 2 is ever written.
   */
  private static final int MODE_VAR_ID = 17;
  private static final int MODE_LIGHTING = 0;
  private static final int MODE_ALARM = 1;
  private static final int MODE_BINARY_SENSOR = 2;

  @Override
  public void applyConfig(ZWaveController zWaveCtrl, ZWaveDevice device) {
    int ____method_id = 1;
    try {
      if (zWaveCtrl != null && device != null) {
        if (logger.enabled) {
          logger.trace_debug_new("Configurator.java", 60, 1, "Configuring device id: %d",
              new Object[]{device.getNodeID()});
        }
        // Devices without the Configuration command class are left unconfigured.
        ZWaveCommandClass zWaveCC = device.getZWaveCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);
        if (zWaveCC != null) {
          final CCConfiguration ccConf = (CCConfiguration) zWaveCC;
          if (ccConf != null) {
            // The literal 2 equals MODE_BINARY_SENSOR, which is the mode the following log line
            // reports.
            ccConf.setVar(MODE_VAR_ID, 2);
            if (logger.enabled) {
              logger.trace_debug_new("Configurator.java", 70, 1, "Set to binary sensor mode.", new Object[0]);
            }
          }
        }
      }
    } catch (IOException e) {
      if (logger.enabled) {
        logger.trace_debug_new("Configurator.java", 75, 1, e, "Error configuring device: %s",
            new Object[]{device});
      }
    }
  }
}
