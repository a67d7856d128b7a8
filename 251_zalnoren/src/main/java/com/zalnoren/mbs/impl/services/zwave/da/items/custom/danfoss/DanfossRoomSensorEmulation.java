/*
 * Turns central scene notifications from a device into key input events, treating scene 1 as
 * button 1. init registers for central scene notifications. messagesReceived decodes each one and
 * passes scene 1 to processCentralSceneButton, which maps the key attribute to PRESSED, RELEASED
 * and LONG_PRESSED events, each published as the "event" property. The pressedLong flag carries
 * state between notifications so that a held key yields one LONG_PRESSED until it is released. The
 * remaining lifecycle methods do nothing.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss;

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
import java.util.HashSet;
import java.util.Set;

@LogSource
@ZWaveManufacturerId(0x0002) // Danfoss A/S
@ZWaveProductTypeId(0x0003) // Danfoss RS-Z Room Sensor Z-Wave
@ZWaveProductId(0x8010) // Danfoss RS-Z Room Sensor Z-Wave
public class DanfossRoomSensorEmulation
    extends ZWaveMetaDeviceClass implements DanfossRoomSensorKeyInput, MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DanfossRoomSensorEmulation.class);

    /**
     * Set by the first held-down notification and cleared by a release, so repeated held-down
     * notifications while the key stays down emit nothing.
     */
    boolean pressedLong = false;

    /**
     * Static, so every instance shares this set; it is filled once by the static block and only
     * handed out as an unmodifiable view.
     */
    private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();

    // keyInputEvents: 1
    static {
        // 1 (0x01)
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
    }

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
            throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Must run first because zwNetAccess and the listener channels come from the base class.
        super.init(zWaveNetworkAccess);

        if (logger.enabled)
            logger.trace_debug_new("DanfossRoomSensorEmulation.java", 71, 6, "Initializing - Danfoss_RS-Z",
                    new Object[0]);

        // Add Z-Wave message listeners: central scene (91) notifications (3)
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 91,
                new int[] {3});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    /**
     * Attribute 0 emits PRESSED and then RELEASED, so listeners see a full press from one
     * notification. Attribute 2 emits LONG_PRESSED only when no long press is in progress, and 1
     * clears the flag and emits RELEASED; any other value does nothing. For example, a held key
     * sending 2, 2, 2 and then 1 yields one LONG_PRESSED and one RELEASED.
     */
    private void processCentralSceneButton(CCCentralScene.NotificationReport notifReport, int buttonCode, String buttonName) {
        if (notifReport.keyAttributes == 0) { // key pressed
            if (logger.enabled)
                logger.trace_debug_new("DanfossRoomSensorEmulation.java", 88, 9, "key: %d, keyAttr: KEY_PRESSED",
                        new Object[] {Integer.valueOf(buttonCode)});
            sendKeyEvent(KeyInputAction.PRESSED, buttonCode, buttonName);
            sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
        } else if (pressedLong == false && notifReport.keyAttributes == 2) { // key held down
            if (logger.enabled)
                logger.trace_debug_new("DanfossRoomSensorEmulation.java", 96, 9, "key: %d, keyAttr: KEY_HELD_DOWN",
                        new Object[] {Integer.valueOf(buttonCode)});
            pressedLong = true;
            sendKeyEvent(KeyInputAction.LONG_PRESSED, buttonCode, buttonName);
        } else if (notifReport.keyAttributes == 1) { // key released
            if (logger.enabled)
                logger.trace_debug_new("DanfossRoomSensorEmulation.java", 102, 9, "key: %d, keyAttr: KEY_RELEASED",
                        new Object[] {Integer.valueOf(buttonCode)});
            pressedLong = false;
            sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
        }
    }

    /**
     * Wraps the action in a new KeyInputEvent and reports it as the "event" property of this
     * device class.
     */
    private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
        KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
        zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        return KeyInput.class;
    }

    @Override
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            // Only central scene notifications (command 3) are decoded; other messages are logged
            // as unexpected.
            if (msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE &&
                    msg.getCmdId() == 3) {
                CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
                if (logger.enabled)
                    logger.trace_debug_new("DanfossRoomSensorEmulation.java", 136, 7,
                            "received CENTRAL_SCENE_NOTIFICATION, notifReport: %s", new Object[] {notifReport});

                // Only scene 1 maps to a button; notifications for other scenes are logged and
                // dropped.
                if (notifReport.sceneId == BUTTON_1_CODE) {
                    processCentralSceneButton(notifReport, DanfossRoomSensorKeyInput.BUTTON_1_CODE, DanfossRoomSensorKeyInput.BUTTON_1_NAME);
                }
                else
                    if (logger.enabled)
                        logger.trace_debug_new("DanfossRoomSensorEmulation.java", 142, 7,
                                " Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d",
                                new Object[] {Integer.valueOf(notifReport.sceneId)});
            } else {
                if (logger.enabled)
                    logger.trace_debug_new("DanfossRoomSensorEmulation.java", 145, 7,
                            "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                            new Object[] {Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
            }
        }
    }

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // Nothing to do; key events are reported through messagesReceived.
    }

    @Override
    public void processWakeUp() {
        // Nothing to do.
    }

    @Override
    public void processNIF() {
        // Nothing to do.
    }

    @Override
    public void doInitialRead() {
        // Nothing to read.
    }

    @Override
    public Set<KeyInputEvent> getSupportedEvents() throws IOException {
        // Read-only view of the shared static set, so callers cannot change the events listed for
        // every instance.
        return Collections.unmodifiableSet(keyInputEvents);
    }

    @Override
    public void doFakeInitialRead() {
        // Nothing to read.
    }

    @Override
    public void poll() throws Exception {
        // Nothing to poll.
    }
}
