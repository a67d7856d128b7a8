/*
 * Turns Central Scene notifications from a four-button wall switch into key input events for the
 * rest of the system. init registers this object as the message listener for command class 91.
 * messagesReceived passes each Central Scene message to handleCentralScene, which maps the scene
 * id to a button. processCentralSceneButton then picks the key action, and sendKeyEvent reports it
 * as the "event" property. The one isLongPressed flag carries state between notifications, so only
 * the first held-down report of a hold produces LONG_PRESSED, and getSupportedEvents returns the
 * fixed static event set read-only.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon;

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

/**
 * These three annotations declare the device identity this class is tied to: manufacturer 357,
 * product type 2, product id 3.
 */
@ZWaveManufacturerId(357)
@ZWaveProductTypeId(2)
@ZWaveProductId(3)
@LogSource
public class NodOnWallSwitchDCO extends ZWaveMetaDeviceClass implements NodOnRemoteKeyInput, MessageListener {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(NodOnWallSwitchDCO.class);
    /**
     * This flag is shared by all four buttons, not kept per button: while one button is held, a
     * held-down report from another button produces no LONG_PRESSED until some KEY_RELEASED
     * arrives.
     */
    private boolean isLongPressed = false;
    /**
     * Static, so one set serves every instance; the block below fills it once with twelve events,
     * PRESSED, LONG_PRESSED and RELEASED for each button code 1 to 4, using the same names that
     * handleCentralScene passes on.
     */
    private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
    static {
        // buttonCode = 1
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 1, "One"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 1, "One"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 1, "One"));

        // buttonCode = 2
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 2, "Two"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 2, "Two"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 2, "Two"));

        // buttonCode = 3
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 3, "Three"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 3, "Three"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 3, "Three"));

        // buttonCode = 4
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 4, "Four"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 4, "Four"));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 4, "Four"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Base initialization runs first; the lines below use the inherited zwNetAccess and
        // getMessageListenerChannels.
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug("Initializing - NodOnWallSwitchDCO");

        // 91: Central Scene command class
        this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                                                                     91);
        // Registers this object with the configuration just built, so msgListenerConfig has to be
        // assigned before this call.
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    /**
     * Handles the received ZWaveMessage from the device.
     *
     * @param msg - a ZWaveMessage from the device
     */
    private void handleCentralScene(ZWaveMessage msg) {
        // Decodes the message parameters into the scene id and key attributes that drive the rest
        // of the handling.
        CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
        // Scene ids 1 to 4 become button codes 1 to 4 with matching names, e.g. scene 3 gives
        // button 3, "Three"; any other id is logged and dropped without an event.
        switch (notifReport.sceneId) {
            case 1:
                this.processCentralSceneButton(notifReport, 1, "One");
                break;
            case 2:
                this.processCentralSceneButton(notifReport, 2, "Two");
                break;
            case 3:
                this.processCentralSceneButton(notifReport, 3, "Three");
                break;
            case 4:
                this.processCentralSceneButton(notifReport, 4, "Four");
                break;
            default:
                if (logger.enabled) logger.trace_debug("Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", notifReport.sceneId);
        }
    }


    /**
     * Perform conversion of the received from the device ZWaveMessage and send relevant KeyInputEvent to notify
     * for the corresponding device action.
     *
     * @param notifReport - the received from the device report
     * @param buttonCode  - the corresponding button code
     * @param buttonName  - the corresponding button name
     */
    private void processCentralSceneButton(CCCentralScene.NotificationReport notifReport, int buttonCode, String buttonName) {
        // A short press arrives as a single KEY_PRESSED report, so PRESSED and RELEASED are sent
        // back to back; isLongPressed is not touched here.
        if (notifReport.keyAttributes == CCCentralScene.NotificationReport.KEY_PRESSED) {
            if (logger.enabled) logger.trace_debug("key: %d , keyAttr: KEY_PRESSED", buttonCode);
            this.sendKeyEvent(KeyInputAction.PRESSED, buttonCode, buttonName);
            this.sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
        } else if (!isLongPressed  && notifReport.keyAttributes == CCCentralScene.NotificationReport.KEY_HELD_DOWN) {
            if (logger.enabled) logger.trace_debug("key: %d , keyAttr: KEY_HELD_DOWN", buttonCode);
            // With the flag set, later KEY_HELD_DOWN reports fall through all three branches and
            // send nothing, so held, held, held, released gives one LONG_PRESSED and then
            // RELEASED.
            isLongPressed = true;
            this.sendKeyEvent(KeyInputAction.LONG_PRESSED, buttonCode, buttonName);
        } else if (notifReport.keyAttributes == CCCentralScene.NotificationReport.KEY_RELEASED) {
            if (logger.enabled) logger.trace_debug("key: %d, keyAttr: KEY_RELEASED", buttonCode);
            // Clearing the flag lets the next hold emit LONG_PRESSED again; any key attribute
            // value other than the three handled ones is ignored.
            isLongPressed = false;
            this.sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
        }
    }

    /**
     * Sends update regarding the device keys state.
     *
     * @param eventTypePressed - the action type
     * @param buttonCode       - the corresponding button code
     * @param buttonName       - the corresponding button name
     */
    private void sendKeyEvent(KeyInputAction eventTypePressed, int buttonCode, String buttonName) {
        // A new event object is built for each notification rather than reusing one from the
        // static set.
        KeyInputEvent keyEvent = new KeyInputEvent(eventTypePressed, buttonCode, buttonName);
        zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getDeviceClassInterface() {
        return KeyInput.class;
    }

    /**
     * {@inheritDoc}
     */
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // Messages of any other command class are only logged; no event is sent for them.
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE) {
                this.handleCentralScene(msg);
            } else {
                if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s",
                                                       msg.getCmdClass(), msg.getCmdId(), this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    public void processWakeUp() {

    }

    /**
     * {@inheritDoc}
     */
    public void processNIF() {

    }

    /**
     * {@inheritDoc}
     */
    public void doInitialRead() {

    }

    /**
     * {@inheritDoc}
     */
    public void doFakeInitialRead() {

    }

    /**
     * {@inheritDoc}
     */
    public void poll() throws Exception {

    }

    /**
     * {@inheritDoc}
     */
    public Set<KeyInputEvent> getSupportedEvents() throws IOException {
        // Callers get a read-only view of the static set, so they cannot add or remove supported
        // events.
        return Collections.unmodifiableSet(keyInputEvents);
    }
}
