/*
 * Sets two configuration variables on one device through its Configuration command class: variable
 * 0x07 to 1 and variable 0x08 to 5. The log lines describe these as temperature and humidity
 * reporting thresholds of 1C and 5%. Nothing is written when the controller or device is null or
 * the command class is missing. An IOException is logged only when logging is enabled.
 */
package com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class Configurator extends CustomConfiguration {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Configurator.class);
  private static final int FUNCTION_ID_TEMP = 0x07;
  private static final byte DEGREE = 1;
  private static final int FUNCTION_ID_HUMIDITY = 0x08;
  private static final byte PERCENT = 5;

  @Override
  public void applyConfig(ZWaveController zWaveCtrl, ZWaveDevice device) {
    int ____method_id = 1;
    try {
      if (zWaveCtrl != null && device != null) {
        if (logger.enabled) {
          logger.trace_debug_new("Configurator.java", 63, 1, "Configuring device id: %d",
              new Object[]{device.getNodeID()});
        }
        // Looked up with 0 as the second argument; a null result means there is no Configuration
        // command class, so the method ends without writing anything.
        ZWaveCommandClass zWaveCC = device.getZWaveCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);
        if (zWaveCC != null) {
          final CCConfiguration ccConf = (CCConfiguration) zWaveCC;
          if (ccConf != null) {
            ccConf.setVar(FUNCTION_ID_TEMP, DEGREE);
            if (logger.enabled) {
              logger.trace_debug_new("Configurator.java", 73, 1,
                  "Reporting temperature once difference exceeds 1C", new Object[0]);
            }
            // Runs only if the temperature write did not throw, since an IOException there jumps
            // straight to the catch and leaves the humidity variable unchanged.
            ccConf.setVar(FUNCTION_ID_HUMIDITY, PERCENT);
            if (logger.enabled) {
              logger.trace_debug_new("Configurator.java", 76, 1,
                  "Reporting humidity once difference exceeds 5%", new Object[0]);
            }
          }
        }
      }
    } catch (IOException e) {
      if (logger.enabled) {
        logger.trace_debug_new("Configurator.java", 81, 1, e, "Error configuring device: %s",
            new Object[]{device});
      }
    }
  }
}
