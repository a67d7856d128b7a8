/*
 * Turns button reports from a four-button keypad into key input events. Once init registers this
 * object as a listener for Central Scene messages and Scene Activation set messages,
 * messagesReceived sends each incoming message to one of two decoders by command class and command
 * id. Both decoders map the report to a button code and name and emit events through sendKeyEvent,
 * which passes them to the network access as changes of the "event" property. The long-press flag
 * is the only state kept between messages, and getSupportedEvents advertises the fixed set of
 * button and action pairs.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@LogSource
@ZWaveManufacturerId (265/*dec*/) // MID - Manufacturer ID
@ZWaveProductTypeId (8219/*dec*/) // PT - Product Type ID
@ZWaveProductId (6914/*dec*/) // PID - Product ID
public class VisionKeyFobEmulation extends ZWaveMetaDeviceClass implements VisionKeyFobKeyInput, MessageListener {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(VisionKeyFobEmulation.class);

  // Set once a held-down Central Scene report has produced LONG_PRESSED, so repeated held-down
  // reports emit nothing until a released report clears it. One flag serves all four buttons.
  boolean pressedLong = false;

  // Static and shared by every instance: twelve events, one per button and action, built once and
  // handed out only as an unmodifiable view.
  private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();

  static {
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_3_CODE, BUTTON_3_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_3_CODE, BUTTON_3_NAME));

    keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_4_CODE, BUTTON_4_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME));
    keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_4_CODE, BUTTON_4_NAME));
  }

  // Calls the superclass init before building the listener configuration, then registers this
  // object with the network access so that messagesReceived gets the filtered messages.
  @Override
  public void init(ZWaveNetworkAccess zWaveNetworkAccess)
      throws ZWaveInsufficientInformationException,
      ZWaveUnsupportedDeviceException {
    super.init(zWaveNetworkAccess);
    if (logger.enabled) {
      logger.trace_debug("Initializing - VisionKeyFob");
    }

    // Maps each command class to its accepted command ids; a null array stands for every command
    // of that class.
    HashMap<Integer, int[]> ccToCommands = new HashMap<Integer, int[]>();
    // Central Scene: all commands
    ccToCommands.put(CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE, null);
    // Scene Activation: SCENE_ACTIVATION_SET only
    ccToCommands.put(43, new int[] {1});

    // The configuration joins the channels from getMessageListenerChannels with the command filter
    // and is kept in msgListenerConfig before it is passed to setListener.
    msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), ccToCommands);
    zwNetAccess.setListener(this, msgListenerConfig);
  }

  // Nothing is read back after a set, since this class sends no set commands.
  @Override
  protected void doGetAfterSet(int cmd, int version) throws Exception {
  }

  // Parses the message parameters into a notification report and picks the button by scene id: ids
  // 1 to 4 map to buttons 1 to 4, and any other id is only logged.
  private void handleCentralScene(ZWaveMessage msg) {
    CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
    if (logger.enabled) {
      logger.trace_debug("received CENTRAL_SCENE_NOTIFICATION, notifReport: %d", notifReport);
    }
    switch (notifReport.sceneId) {

    case 1:
      processCentralSceneButton(notifReport, BUTTON_1_CODE, BUTTON_1_NAME);
      break;

    case 2:
      processCentralSceneButton(notifReport, BUTTON_2_CODE, BUTTON_2_NAME);
      break;

    case 3:
      processCentralSceneButton(notifReport, BUTTON_3_CODE, BUTTON_3_NAME);
      break;

    case 4:
      processCentralSceneButton(notifReport, BUTTON_4_CODE, BUTTON_4_NAME);
      break;

    default:
      if (logger.enabled) {
        logger.trace_debug(" Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", notifReport.sceneId);
      }
      break;
    }
  }

  // Key attributes: 0 = pressed, 1 = released, 2 = held down
  private void processCentralSceneButton(CCCentralScene.NotificationReport notifReport, int buttonCode, String buttonName) {
    // Example: a quick tap, keyAttributes 0, emits PRESSED then RELEASED at once. A hold reports
    // 2, 2, 2 and then 1, which emits one LONG_PRESSED and then one RELEASED. Any other attribute
    // value matches no branch and emits nothing.
    if (notifReport.keyAttributes == 0) {
      if (logger.enabled) {
        logger.trace_debug("key: %d, keyAttr: KEY_PRESSED", buttonCode);
      }
      sendKeyEvent(KeyInputAction.PRESSED, buttonCode, buttonName);
      sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
    } else if (!pressedLong && notifReport.keyAttributes == 2) {
      if (logger.enabled) {
        logger.trace_debug("key: %d, keyAttr: KEY_HELD_DOWN", buttonCode);
      }
      // Setting the flag before sending makes later held-down reports fail the check above until a
      // released report arrives.
      pressedLong = true;
      sendKeyEvent(KeyInputAction.LONG_PRESSED, buttonCode, buttonName);
    } else if (notifReport.keyAttributes == 1) {
      if (logger.enabled) {
        logger.trace_debug("key: %d, keyAttr: KEY_RELEASED", buttonCode);
      }
      // Clearing the flag re-arms LONG_PRESSED for the next hold, whichever button it comes from.
      pressedLong = false;
      sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
    }
  }

  // Decodes a Scene Activation set by its first parameter, the scene id, so the message must carry
  // at least one parameter. Scene n maps to button (n + 1) / 2: scene 6 gives button 3 with
  // LONG_PRESSED then RELEASED, while scene 5 gives button 3 with PRESSED then RELEASED. Each
  // message is a complete press, so the long-press flag is not used here.
  private void handleSceneActivation(ZWaveMessage msg) {
    int sceneId = msg.getParameters()[0];
    if (logger.enabled) {
      logger.trace_debug("received SCENE_ACTIVATION_SET, sceneId: %d", sceneId);
    }
    // Odd scene ids are short presses, even ones long presses
    switch (sceneId) {

    case 1:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_1_PRESSED");
      }
      sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
      break;

    case 2:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_1_PRESSED_LONG");
      }
      sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
      break;

    case 3:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_2_PRESSED");
      }
      sendKeyEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
      break;

    case 4:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_2_PRESSED_LONG");
      }
      sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
      break;

    case 5:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_3_PRESSED");
      }
      sendKeyEvent(KeyInputAction.PRESSED, BUTTON_3_CODE, BUTTON_3_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME);
      break;

    case 6:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_3_PRESSED_LONG");
      }
      sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_3_CODE, BUTTON_3_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME);
      break;

    case 7:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_4_PRESSED");
      }
      sendKeyEvent(KeyInputAction.PRESSED, BUTTON_4_CODE, BUTTON_4_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME);
      break;

    case 8:
      if (logger.enabled) {
        logger.trace_debug("BUTTON_4_PRESSED_LONG");
      }
      sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_4_CODE, BUTTON_4_NAME);
      sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME);
      break;

    default:
      if (logger.enabled) {
        logger.trace_debug(" Unrecognized SCENE_ACTIVATION with sceneId: %d", sceneId);
      }
      break;
    }
  }

  // Builds a new event on each call and reports it as a change of the "event" property through the
  // network access; every key event this class emits passes through here.
  private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
    KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
    zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
  }

  // Exposes instances under the generic KeyInput interface.
  @Override
  public Class<?> getDeviceClassInterface() {
    return KeyInput.class;
  }

  // Handles each message of the batch on its own, in iteration order. Central Scene command 3 goes
  // to the Central Scene decoder and command class 43 command 1 to the Scene Activation decoder;
  // these are the pairs registered in init, and anything else is only logged.
  @Override
  public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
    for (ZWaveMessage msg : messages) {
      // Central Scene notification
      if (msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE
          && msg.getCmdId() == 3) {
        handleCentralScene(msg);
      // Scene Activation set
      } else if (msg.getCmdClass() == 43
          && msg.getCmdId() == 1) {
        handleSceneActivation(msg);
      } else {
        if (logger.enabled) {
          logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s",
              msg.getCmdClass(), msg.getCmdId(), this);
        }
      }
    }
  }

  // These lifecycle hooks do nothing, because the class keeps no device state to read, refresh or
  // poll and all input arrives through messagesReceived.
  @Override
  public void processWakeUp() {
  }

  @Override
  public void processNIF() {
  }

  @Override
  public void doInitialRead() {
  }

  public void doFakeInitialRead() {
  }

  @Override
  public void poll() throws Exception {
  }

  @Override
  public Set<KeyInputEvent> getSupportedEvents() throws IOException {
    // Returns a read-only view of the static set, so callers cannot add or remove supported
    // events.
    return Collections.unmodifiableSet(keyInputEvents);
  }

}
