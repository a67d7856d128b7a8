/*
 * Turns scene notifications from a four-button wall device into key input events. init registers
 * the object as a message listener, and messagesReceived keeps only notifications whose class and
 * command match. handleCentralScene then checks the scene number, and sendKeyEvent turns it into a
 * KeyInputEvent, using getKeyName and getKeypadEventType, and publishes it as the "event"
 * property. The static keyInputEvents set, shared by every instance, lists what getSupportedEvents
 * advertises.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.da.items.KeyInputAction;
import com.zalnoren.mbs.services.da.items.KeyInputEvent;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCCentralScene;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * These manufacturer, product type and product ids (134, 2, 130) are the same values, written as
 * 0x86, 2, 0x82, that annotate WallMoteQuadMultiLevelControlReportEmulation.
 */
@ZWaveManufacturerId(134)
@ZWaveProductTypeId(2)
@ZWaveProductId(130)
@LogSource
public class WallMoteQuadKeyInputEmulation extends ZWaveMetaDeviceClass implements WallMoteQuadKeyInput, MessageListener {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(WallMoteQuadKeyInputEmulation.class);

  /**
   * Set of all key input events supported by this device.
   */
  private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();

  static {
    // Each key code 1 to 4 gets four entries: press, double press (two PRESSED actions), long
    // press and release. These match what sendKeyEvent can build for those codes.
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 1, "Button 1"));
    keyInputEvents.add(new KeyInputEvent(new ArrayList<>(Arrays.asList(KeyInputAction.PRESSED, KeyInputAction.PRESSED)), 1, "Button 1"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 1, "Button 1"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 1, "Button 1"));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 2, "Button 2"));
    keyInputEvents.add(new KeyInputEvent(new ArrayList<>(Arrays.asList(KeyInputAction.PRESSED, KeyInputAction.PRESSED)), 2, "Button 2"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 2, "Button 2"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 2, "Button 2"));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 3, "Button 3"));
    keyInputEvents.add(new KeyInputEvent(new ArrayList<>(Arrays.asList(KeyInputAction.PRESSED, KeyInputAction.PRESSED)), 3, "Button 3"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 3, "Button 3"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 3, "Button 3"));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 4, "Button 4"));
    keyInputEvents.add(new KeyInputEvent(new ArrayList<>(Arrays.asList(KeyInputAction.PRESSED, KeyInputAction.PRESSED)), 4, "Button 4"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 4, "Button 4"));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 4, "Button 4"));
  }

  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    // super.init runs first; zwNetAccess and msgListenerConfig, used below, are inherited rather
    // than assigned in this class.
    super.init(zWaveNetworkAccess);

    //Add listener with Central Scene CC
    msgListenerConfig = new MessageListenerConfiguration(
        new int[] {
            0,
            1,
            2,
            3,
            4
        },
        91,
        new int[] {
            3
        });
    // Registering routes incoming messages to messagesReceived; the single command id 3 here
    // matches the 0x03 check made there.
    zwNetAccess.setListener(this, msgListenerConfig);

    if(logger.enabled) {
      logger.trace_debug_new("WallMoteQuadKeyInputEmulation.java", 111, 9,
          "Initializing WallMoteQuadKeyInputEmulation", new Object[0]);
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener#messagesReceived(java.util.Set, java.lang.Object)
   */
  @Override
  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    // Messages are handled one at a time; an IllegalArgumentException from the key conversion
    // leaves the loop, so later messages in the set are not processed.
    for(ZWaveMessage msg : messages) {

      // Only Central Scene notifications (command 0x03), the class and command registered in init,
      // produce key events.
      if(msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE && msg.getCmdId() == 0x03) {
        handleCentralScene(msg);
      } else {
        if(logger.enabled) {
          logger.trace_debug_new("WallMoteQuadKeyInputEmulation.java", 123, 10,
              "Unexpected message received! [%s]", new Object[] {msg});
        }
      }
    }
  }

  private void handleCentralScene(ZWaveMessage msg) {
    CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
    // Only scene ids 1 to 12 go on to sendKeyEvent; for example, scene 3 is sent while scene 0 or
    // 13 is only logged.
    if(notifReport.sceneId > 0 && notifReport.sceneId < 13) {
      sendKeyEvent(notifReport.sceneId, notifReport.keyAttributes);
    } else {
      if(logger.enabled) logger.trace_debug_new("WallMoteQuadKeyInputEmulation.java", 137, 8,
          "Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", new Object[] {Integer.valueOf(notifReport.sceneId)});
    }
  }

  /**
   * sceneId is used directly as the key code and to pick the name. For example, sceneId 2 with
   * keyAttributes 3 gives actions [PRESSED, PRESSED], code 2 and name "Button 2".
   */
  private void sendKeyEvent(int sceneId, int keyAttributes) {
    // Java evaluates arguments left to right, so an unsupported attribute value throws before the
    // key code is checked; either exception means no event is sent.
    KeyInputEvent keyEvent = new KeyInputEvent(getKeypadEventType(keyAttributes), sceneId, getKeyName(sceneId));
    if(logger.enabled) logger.trace_debug_new("WallMoteQuadKeyInputEmulation.java", 148, 14,
        "Sending KeypadEvent [%s]", new Object[] {keyEvent});
    zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
  }

  @Override
  public Class<?> getDeviceClassInterface() {
    // Reports the general KeyInput interface, not the WallMoteQuadKeyInput interface the class
    // implements.
    return KeyInput.class;
  }

  /**
   * Left empty; within this class, events come only from messagesReceived.
   */
  @Override
  public void processWakeUp() {
  }

  @Override
  public void processNIF() {
  }

  @Override
  public void doInitialRead() {
    //The method is not used for metadevice classes.
  }

  @Override
  public void doFakeInitialRead() {
    //The method is not used for metadevice classes.
  }

  @Override
  public void poll() throws Exception {
    //Polling is not required
  }

  @Override
  protected void doGetAfterSet(int cmd, int version) throws Exception {
    //No 'get' required after 'set'
  }

  /**
   * Maps codes 1 to 4 to "Button 1" to "Button 4"; any other code throws instead of returning, so
   * the result is never null.
   */
  private final String getKeyName(int keyCode) {
    String keyName = null;
    switch (keyCode) {
    case 1:
      keyName = "Button 1";
      break;
    case 2:
      keyName = "Button 2";
      break;
    case 3:
      keyName = "Button 3";
      break;
    case 4:
      keyName = "Button 4";
      break;
    default:
      throw new IllegalArgumentException("Unsupported key code!");
    }

    return keyName;
  }

  /**
   * Maps 0x00 to pressed, 0x01 to released, 0x02 to long pressed, and 0x03 to a double press given
   * as two PRESSED entries. Other values throw IllegalArgumentException. Each call builds a new
   * list.
   */
  private final List<KeyInputAction> getKeypadEventType(int keyAttributes) {
    List<KeyInputAction> actions = null;
    switch(keyAttributes) {
    case 0x00:
      actions = new ArrayList<KeyInputAction>(Arrays.asList(KeyInputAction.PRESSED));
      break;
    case 0x01:
      actions = new ArrayList<KeyInputAction>(Arrays.asList(KeyInputAction.RELEASED));
      break;
    case 0x02:
      actions = new ArrayList<KeyInputAction>(Arrays.asList(KeyInputAction.LONG_PRESSED));
      break;
    case 0x03:
      actions = new ArrayList<KeyInputAction>(Arrays.asList(KeyInputAction.PRESSED, KeyInputAction.PRESSED));
      break;
    default:
      throw new IllegalArgumentException("Unsupported key attributes!");
    }

    return actions;
  }

  @Override
  public Set<KeyInputEvent> getSupportedEvents() throws IOException {
    // Callers get a read-only view, but it wraps the one static set shared by all instances.
    return Collections.unmodifiableSet(keyInputEvents);
  }
}
