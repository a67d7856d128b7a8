/*
 * Configures a four-button device in two passes over fixed tables. First it writes value 1 to
 * configuration parameters 0xF1 to 0xF4 through the device's Configuration command class. Then,
 * for each of eight grouping ids, it builds a six-byte payload and posts a singlecast Association
 * Command Configuration Set message to the device through the controller. Both passes share one
 * try block, so an IOException from any write or post stops all remaining steps and is only
 * logged.
 */
package com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public class Configurator extends CustomConfiguration {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Configurator.class);
  /**
   * Command class and command ids placed into the message built in
   * setAssociationCommandConfiguration.
   */
  public static final int COMMAND_CLASS_ASSOCIATION_COMMAND_CONFIGURATION = 0x9B;
  public static final int ASSOCIATION_COMMAND_CONFIGURATION_SET = 0x03;
  private static final int BUTTON_1_MODE_CONFIG_PARAM_ID = 0xF1;
  private static final int BUTTON_2_MODE_CONFIG_PARAM_ID = 0xF2;
  private static final int BUTTON_3_MODE_CONFIG_PARAM_ID = 0xF3;
  private static final int FOURTH_BUTTON_MODE_CONFIG_PARAM_ID = 0xF4;
  private static final int SCENE_MODE_VALUE = 0x01;
  private static final int BUTTON_1_PRESSED_CONFIG_PARAM_ID = 0x00;
  private static final int BUTTON_1_PRESSED_LONG_CONFIG_PARAM_ID = 0x14;
  private static final int BUTTON_2_PRESSED_CONFIG_PARAM_ID = 0x28;
  private static final int BUTTON_2_PRESSED_LONG_CONFIG_PARAM_ID = 0x3C;
  private static final int BUTTON_3_PRESSED_CONFIG_PARAM_ID = 0x50;
  private static final int BUTTON_3_PRESSED_LONG_CONFIG_PARAM_ID = 0x64;
  private static final int BUTTON_4_PRESSED_CONFIG_PARAM_ID = 0x78;
  private static final int BUTTON_4_PRESSED_LONG_CONFIG_PARAM_ID = 0x8C;
  private static final int BUTTON_1_PRESSED_CONFIG_PARAM_VALUE = 0x01;
  private static final int BUTTON_1_PRESSED_LONG_CONFIG_PARAM_VALUE = 0x02;
  private static final int BUTTON_2_PRESSED_CONFIG_PARAM_VALUE = 0x03;
  private static final int BUTTON_2_PRESSED_LONG_CONFIG_PARAM_VALUE = 0x04;
  private static final int BUTTON_3_PRESSED_CONFIG_PARAM_VALUE = 0x05;
  private static final int BUTTON_3_PRESSED_LONG_CONFIG_PARAM_VALUE = 0x06;
  private static final int BUTTON_4_PRESSED_CONFIG_PARAM_VALUE = 0x07;
  private static final int BUTTON_4_PRESSED_LONG_CONFIG_PARAM_VALUE = 0x08;
  /**
   * Parameters written in the first pass, one per button, each with SCENE_MODE_VALUE.
   */
  private static final int[] BUTTON_MODE_CONFIG_PARAM_IDS = new int[]{
      BUTTON_1_MODE_CONFIG_PARAM_ID,
      BUTTON_2_MODE_CONFIG_PARAM_ID,
      BUTTON_3_MODE_CONFIG_PARAM_ID,
      FOURTH_BUTTON_MODE_CONFIG_PARAM_ID
  };
  /**
   * Grouping ids step by 0x14 (0x00, 0x14, ... 0x8C), with a short and a long press per button.
   * This array and the values array are parallel, and the loop bound comes from this one, so the
   * values array must be at least as long.
   */
  private static final int[] BUTTON_PRESSED_CONFIG_PARAM_IDS = new int[]{
      BUTTON_1_PRESSED_CONFIG_PARAM_ID,
      BUTTON_1_PRESSED_LONG_CONFIG_PARAM_ID,
      BUTTON_2_PRESSED_CONFIG_PARAM_ID,
      BUTTON_2_PRESSED_LONG_CONFIG_PARAM_ID,
      BUTTON_3_PRESSED_CONFIG_PARAM_ID,
      BUTTON_3_PRESSED_LONG_CONFIG_PARAM_ID,
      BUTTON_4_PRESSED_CONFIG_PARAM_ID,
      BUTTON_4_PRESSED_LONG_CONFIG_PARAM_ID};
  private static final int[] BUTTON_PRESSED_CONFIG_PARAM_VALUES = new int[]{
      BUTTON_1_PRESSED_CONFIG_PARAM_VALUE,
      BUTTON_1_PRESSED_LONG_CONFIG_PARAM_VALUE,
      BUTTON_2_PRESSED_CONFIG_PARAM_VALUE,
      BUTTON_2_PRESSED_LONG_CONFIG_PARAM_VALUE,
      BUTTON_3_PRESSED_CONFIG_PARAM_VALUE,
      BUTTON_3_PRESSED_LONG_CONFIG_PARAM_VALUE,
      BUTTON_4_PRESSED_CONFIG_PARAM_VALUE,
      BUTTON_4_PRESSED_LONG_CONFIG_PARAM_VALUE
  };

  @Override
  public void applyConfig(ZWaveController zWaveCtrl, ZWaveDevice device) {
    int ____method_id = 1;
    try {
      if (zWaveCtrl != null && device != null) {
        if (logger.enabled) {
          logger.trace_debug_new("Configurator.java", 131, 1, "Configuring device id: %d",
              new Object[]{device.getNodeID()});
        }
        // set buttons to "Scene mode" by setting config parameters 0xF1, 0xF2, 0xF3, 0xF4, value 1
        for (int i = 0; i < BUTTON_MODE_CONFIG_PARAM_IDS.length; i++) {
          // Every button gets SCENE_MODE_VALUE; a failure on one button skips the remaining
          // buttons and the whole second pass.
          setButtonModeConfigParam(BUTTON_MODE_CONFIG_PARAM_IDS[i], SCENE_MODE_VALUE, device);
          if (logger.enabled) {
            logger.trace_debug_new("Configurator.java", 138, 1, "OK Set for Button_%d in Scene mode.",
                new Object[]{i + 1});
          }
        }
        // set button presses to send CC "Basic" values for groupings 0x00..0x8C
        for (int i = 0; i < BUTTON_PRESSED_CONFIG_PARAM_IDS.length; i++) {
          // Example for i = 1: grouping 0x14 with value 0x02 gives the payload {0x14, controller
          // node id, 0x03, 0x20, 0x01, 0x02}.
          setAssociationCommandConfiguration(BUTTON_PRESSED_CONFIG_PARAM_IDS[i], BUTTON_PRESSED_CONFIG_PARAM_VALUES[i],
                                             zWaveCtrl, device);
          if (logger.enabled) {
            logger.trace_debug_new("Configurator.java", 147, 1,
                "OK Set for Button_%d CC 'AssociationCommandConfiguration'.", new Object[]{i + 1});
          }
        }
      }
    } catch (IOException e) {
      if (logger.enabled) {
        logger.trace_debug_new("Configurator.java", 151, 1, e, "Error configuring device: %s",
            new Object[]{device});
      }
    }
  }

  private void setButtonModeConfigParam(int buttonModeParamId, int buttonModeParamValue, ZWaveDevice device)
      throws IOException {
    int ____method_id = 4;
    // There is no null check on the lookup or the cast here. A device without the Configuration
    // command class causes a NullPointerException, which the IOException catch in applyConfig does
    // not handle.
    ZWaveCommandClass zWaveCC = device.getZWaveCommandClass(CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);
    CCConfiguration ccConf = (CCConfiguration) zWaveCC;
    ccConf.setVar(buttonModeParamId, 1, buttonModeParamValue);
  }

  private void setAssociationCommandConfiguration(int buttonPressConfigParamId, int buttonPressConfigParamValue,
                                                  ZWaveController zWaveCtrl, ZWaveDevice device) throws IOException {
    int ____method_id = 3;
    // Builds the payload from the controller's node id, then wraps it with this class's command
    // class and command ids in a message addressed to the device.
    byte[] params = fillCCParams(buttonPressConfigParamId, buttonPressConfigParamValue, zWaveCtrl);
    final ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(
        device, COMMAND_CLASS_ASSOCIATION_COMMAND_CONFIGURATION, ASSOCIATION_COMMAND_CONFIGURATION_SET, 0x25, params);
    zWaveCtrl.post(msg);
  }

  private byte[] fillCCParams(int groupingId, int ccBasicValue, ZWaveController zWaveCtrl) {
    int ____method_id = 2;
    // Byte layout: grouping id, controller node id, 0x03 (matching the three bytes after it), 0x20
    // (the Basic command class named in applyConfig's comment), 0x01, then the value.
    byte[] res = new byte[6];
    // Narrowing keeps only the low eight bits: 0x8C becomes the byte -116, which is the same bit
    // pattern 0x8C, and a node id above 255 would lose its high bits.
    res[0] = (byte) groupingId;
    res[1] = (byte) zWaveCtrl.getNodeId();
    res[2] = (byte) 0x03;
    res[3] = (byte) 0x20;
    res[4] = (byte) 0x01;
    res[5] = (byte) ccBasicValue;
    return res;
  }

}
