/*
 * Turns messages from the wall controller into key events for its two buttons. init registers this
 * object as listener for two command classes. messagesReceived maps each message to one of seven
 * private event codes and, through sendKeyEvent, publishes KeyInputEvent values as the "event"
 * property. Short presses arrive as Basic Set and yield a PRESSED then RELEASED pair; long presses
 * arrive as Multilevel Switch commands. The two per-button flags carry state from a long-press
 * start to its later stop message.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.da.items.KeyInputAction;
import com.zalnoren.mbs.services.da.items.KeyInputEvent;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@ZWaveManufacturerId(0x64)
@ZWaveProductTypeId(0x5002)
@ZWaveProductId(0x0000)
@LogSource
public class DuwiWallControllerKeyInputDCO extends ZWaveMetaDeviceClass
                                              implements DuwiWallControllerKeyInput, MessageListener {

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DuwiWallControllerKeyInputDCO.class);

  /**
   * Internal event codes chosen by messagesReceived; they only label switch cases and are never
   * sent out, unlike the public BUTTON_*_CODE key codes.
   */
  private static final int BUTTON_1_PRESSED = 0x01;
  private static final int BUTTON_1_PRESSED_LONG = 0x02;
  private static final int BUTTON_2_PRESSED = 0x03;
  private static final int BUTTON_2_PRESSED_LONG = 0x04;
  private static final int BUTTON_1_RELEASED_LONG = 0x05;
  private static final int BUTTON_2_RELEASED_LONG = 0x06;
  private static final int BUTTONS_RELEASED_LONG = 0x07;
  
  /**
   * Set by a long-press start and cleared by a short press or a release of that button;
   * messagesReceived reads both flags to decide which button a stop message releases.
   */
  boolean btn1LongPressed;
  boolean btn2LongPressed;

  /**
   * Filled once in the static block below and shared by all instances; getSupportedEvents hands
   * out only a read-only view of it.
   */
  private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
  
  static
  {
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
    
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME));
  }

  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
                  throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    super.init(zWaveNetworkAccess);

    if (logger.enabled)
      logger.trace_debug_new("DuwiWallControllerKeyInputDCO.java", 101, 6,
        "Initializing - Duwi_WallControllerKeypadDCO", new Object[0]);

    // Basic (0x20) and Multilevel Switch (0x26) command classes, all commands.
    HashMap<Integer, int[]> ccToCommands = new HashMap<Integer, int[]>();
    // Unlike DuwiWallControllerDCO, this registration uses the map form so that two command
    // classes are heard.
    ccToCommands.put(0x20, null);
    ccToCommands.put(0x26, null);
    
    // Register message listener.
    msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                                                         ccToCommands);
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  /**
   * Each call builds a fresh event and publishes it as the "event" property, so one message can
   * yield two property changes in a row.
   */
  private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
    KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
    
    zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
  }

  public Class<?> getDeviceClassInterface() {
    return KeyInput.class;
  }

  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    // evtType keeps its last value across loop passes, but it is used only when knownCommand is
    // true, and every branch that leaves knownCommand true also assigns evtType.
    int evtType = 0;
    boolean knownCommand = true;
    
    for (ZWaveMessage msg : messages) {
      knownCommand = true;
      if (msg.getCmdClass() == 0x20 && msg.getCmdId() == 0x01) {
          // Example: parameter 0xFF maps to button 1 ("Up"), parameter 0x00 to button 2 ("Down").
          evtType = ((msg.getParameters()[0] & 0xff) != 0 ? BUTTON_1_PRESSED : BUTTON_2_PRESSED);
      } else if (msg.getCmdClass() == 0x26) {
          if (msg.getCmdId() == 0x04) {
            // Bit 0x40 of the first parameter selects the direction, i.e. which button is held.
            evtType = ((msg.getParameters()[0] & 0x40) == 0 ? BUTTON_1_PRESSED_LONG : BUTTON_2_PRESSED_LONG);
          } else if (msg.getCmdId() == 0x05) {
            // The flags pick the release: only button 1 held gives a button 1 release, only button
            // 2 held a button 2 release, and both held a release of each; with neither held, the
            // stop message is ignored.
            if (btn1LongPressed && !btn2LongPressed) {
              evtType = BUTTON_1_RELEASED_LONG;
            } else if (!btn1LongPressed && btn2LongPressed) {
              evtType = BUTTON_2_RELEASED_LONG;
            } else if (btn1LongPressed && btn2LongPressed) {
              evtType = BUTTONS_RELEASED_LONG;
            } else {
              knownCommand = false;
            }
          } else {
            knownCommand = false;
          }
      } else {
        knownCommand = false;
      }
      
      // Each case first updates the long-press flags and then sends events; a short press sends
      // PRESSED and RELEASED together because no separate release message is handled for it.
      if (knownCommand) {
        switch (evtType) {
          case BUTTON_1_PRESSED:
            btn1LongPressed = false;
            
            sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
            break;
            
          case BUTTON_1_PRESSED_LONG:
            btn1LongPressed = true;
            
            sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
            break;
            
          case BUTTON_2_PRESSED:
            btn2LongPressed = false;
            
            sendKeyEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
            break;
            
          // Example: command 0x04 with parameter 0x40 gives this case, sets btn2LongPressed and
          // sends LONG_PRESSED for code 2; a following 0x05 then finds only that flag set and
          // sends RELEASED for code 2.
          case BUTTON_2_PRESSED_LONG:
            btn2LongPressed = true;
            
            sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
            break;
            
          case BUTTON_1_RELEASED_LONG:
            btn1LongPressed = false;
            
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
            break;
            
          case BUTTON_2_RELEASED_LONG:
            btn2LongPressed = false;
            
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
            break;
            
          // Both buttons were held, so both flags clear and a release goes out for each button,
          // button 1 first.
          case BUTTONS_RELEASED_LONG:
            btn1LongPressed = false;
            btn2LongPressed = false;
            
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
            sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
            break;
        }
      }
    }
  }

  /**
   * The hooks below are empty: the device is never polled or read, and its state arrives only as
   * messages.
   */
  protected void doGetAfterSet(int cmd, int version) throws Exception {
  }

  public void processWakeUp() {
  }

  public void processNIF() {
  }

  public void doInitialRead() {
  }

  public void doFakeInitialRead() {
  }

  public void poll() throws Exception {
  }

  /**
   * Returns a read-only view of the shared static set, not a copy; despite the declared
   * IOException, this method does not throw.
   */
  public Set<KeyInputEvent> getSupportedEvents() throws IOException {
    return Collections.unmodifiableSet(keyInputEvents);
  }
}
