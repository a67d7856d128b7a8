/*
 * Turns scene activation messages from a four-button key fob into key input events. init reads the
 * device's application firmware version and picks which key codes the second and third scene
 * blocks report. It then builds the fixed set of supported events from that choice, and only after
 * that registers itself as a listener for scene activation set messages. messagesReceived maps
 * each scene ID to one of the press helpers, which publish KeyInputEvent objects as the "event"
 * property through zwNetAccess. The PROXY_BUTTON fields and keyInputEvents are written once in
 * init and only read afterwards.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.da.items.KeyInputAction;
import com.zalnoren.mbs.services.da.items.KeyInputEvent;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * These are the manufacturer, product type and product ID values this class is matched against.
 * The product 0x0004 subclass repeats the first two and inherits all behavior.
 */
@ZWaveManufacturerId( 0x0115 )
@ZWaveProductTypeId( 0x0100 )
@ZWaveProductId( 0x0001 )
@LogSource
public class KeyFobEmulationPT0100P0001 extends ZWaveMetaDeviceClass implements KeyFobKeyInput, MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(KeyFobEmulationPT0100P0001.class);

    /**
     * Set in init when the version report says application 1.2. It is false by default, so a
     * failed or missing version read keeps the normal button order.
     */
    private boolean invertButtons23 = false;
    /**
     * Key code and name reported for scene IDs 0x15 to 0x1A. They hold 2 and "button 2" normally,
     * and 3 and "button 3" when invertButtons23 is true.
     */
    private int PROXY_BUTTON_2;
    private String PROXY_BUTTON_2_NAME;
    /**
     * Key code and name reported for scene IDs 0x1F to 0x24. They are the mirror image of the
     * PROXY_BUTTON_2 pair.
     */
    private int PROXY_BUTTON_3;
    private String PROXY_BUTTON_3_NAME;
    
    /**
     * Built by initKeyEvents during init and null until then; getSupportedEvents exposes it
     * read-only.
     */
    private Set<KeyInputEvent> keyInputEvents;

    @Override
    public void init(final ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Parent initialization runs first, because the steps below read the inherited zwNetAccess
        // and call getMessageListenerChannels.
        super.init(zWaveNetworkAccess);
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 62, 8, "Initializing - ZWaveMe.KeyFob", new Object[0]);

        // inspect CC version - note, not interested if the cc version is not supported by the device
        CCVersion ver = (CCVersion) ZWaveHDMAdapterUtils.getCommandClassDeepSearch(134, zwNetAccess.getDevice(), zwNetAccess.isSecure(), zwNetAccess.getChannel());
        // If the deep search found no version command class object, the first call on ver throws.
        // That exception lands in the catch below like any other.
        try{
            // Prefers the cached report and only queries the device when no cached report exists.
            // If both are null, the swap flag stays false.
            CCVersion.VersionReport report = ver.getCachedFirmwareVersions();
            if ( report == null ) {
                report = ver.getFirmwareVersions();
            }
            // application firmware 1.2 reports buttons 2 and 3 swapped
            if ( report != null ) {
                // Only an exact match of application version 1 and sub-version 2 swaps the
                // buttons. For example, 1.3 or 2.2 leaves them in order.
                invertButtons23 = report.applicationVersion == 0x01 && report.applicationSubVersion == 0x02;
            }
        }catch(Throwable t) {
            // Any failure here is logged and swallowed, so initialization continues with the
            // default, non-swapped button order.
            if ( logger.enabled ) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 80, 8, t, "Could not read CCVersion to determine device application firmware: %s", new Object[]{t.getMessage()});
        }
        
        // Example: firmware 1.2 gives PROXY_BUTTON_2 = 3 named "button 3" and PROXY_BUTTON_3 = 2
        // named "button 2", so scene 0x15 later reports key 3. These four fields must be set
        // before initKeyEvents, which reads them.
        this.PROXY_BUTTON_2 = invertButtons23 ? 3 : 2;
        this.PROXY_BUTTON_2_NAME = invertButtons23 ? "button 3" : "button 2";
        this.PROXY_BUTTON_3 = invertButtons23 ? 2 : 3;
        this.PROXY_BUTTON_3_NAME = invertButtons23 ? "button 2" : "button 3";

        initKeyEvents();
        
        // register this as scene activation message listener
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 43, new int[]{1});
        // Registered last, so no scene message is handled before the proxy fields and the
        // supported event set exist.
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    /**
     * Declares single press, long press, release, double press and double long press for each of
     * the four key slots, matching what the press helpers can emit. Slots 2 and 3 use the proxy
     * codes and names chosen in init, so the declared events agree with what messagesReceived
     * reports after a swap.
     */
    private void initKeyEvents() {
        keyInputEvents = new HashSet<KeyInputEvent>();
        
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED,KeyInputAction.PRESSED})), BUTTON_1, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED,KeyInputAction.LONG_PRESSED})), BUTTON_1, BUTTON_1_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1, BUTTON_1_NAME));

        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED,KeyInputAction.PRESSED})), PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED,KeyInputAction.LONG_PRESSED})), PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, PROXY_BUTTON_2, PROXY_BUTTON_2_NAME));
        
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED,KeyInputAction.PRESSED})), PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED,KeyInputAction.LONG_PRESSED})), PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, PROXY_BUTTON_3, PROXY_BUTTON_3_NAME));
        
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_4, BUTTON_4_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_4, BUTTON_4_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4, BUTTON_4_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED,KeyInputAction.PRESSED})), BUTTON_4, BUTTON_4_NAME));
        keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED,KeyInputAction.LONG_PRESSED})), BUTTON_4, BUTTON_4_NAME));
        keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4, BUTTON_4_NAME));
    }

    /**
     * Reports an event with the code and name of the released key.
     * Called internally whenever a Z-Wave SCENE_ACTIVATION_SET message
     * indicates that the key has been released by the user 
     * on the physical remote controller
     */
    private void releaseKey(final int code, final String name) {
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 199, 15, "Code: %d, Name: %s", new Object[]{code, name});

        KeyInputEvent releasedKeyEvt = new KeyInputEvent(KeyInputAction.RELEASED, code, name);
        // Every helper publishes under the same "event" property name, so listeners tell actions
        // and keys apart only by the KeyInputEvent contents.
        zwNetAccess.deviceClassObjectPropertyChanged("event", releasedKeyEvt);
    }

    /**
     * Reports an event with the code and name of the pressed key, followed by its release.
     * Called internally whenever a Z-Wave SCENE_ACTIVATION_SET message
     * indicates that the key has been pushed by the user 
     * on the physical remote controller
     */
    private void shortPressKey(final int code, final String name) {
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 212, 16, "Code: %d, Name: %s", new Object[]{code, name});

        KeyInputEvent pressedKeyEvt = new KeyInputEvent(KeyInputAction.PRESSED, code, name);
        zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
        // A release follows immediately, so the press is closed without waiting for a release
        // scene from the device.
        releaseKey(code, name);
    }

    /**
     * Reports an event with the code and name of the double pressed key, followed by its release.
     * Called internally whenever a Z-Wave SCENE_ACTIVATION_SET message
     * indicates that the key has been double pushed by the user 
     * on the physical remote controller
     */
    private void doublePressKey(final int code, final String name) {
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 226, 4, "Code: %d, Name: %s", new Object[]{code, name});

        KeyInputEvent pressedKeyEvt = new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED, KeyInputAction.PRESSED})), code, name);
        zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
        // The double press event carries the action list PRESSED, PRESSED, and a release follows
        // immediately, as for a short press.
        releaseKey(code, name);
    }

    /**
     * Reports an event with the code and name of the double long-pressed key.
     * Called internally whenever a Z-Wave SCENE_ACTIVATION_SET message
     * indicates that the key has been double long-pressed by the user 
     * on the physical remote controller
     */
    private void doublePressLongKey(final int code, final String name) {
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 241, 5, "Code: %d, Name: %s", new Object[]{code, name});

        KeyInputEvent pressedKeyEvt = new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED, KeyInputAction.LONG_PRESSED})), code, name);
        // No release follows here. A release is reported only when one of the key's release scenes
        // arrives, for example 0x0F or 0x10 for button 1.
        zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
    }    

    /**
     * Reports an event with the code and name of the long-pressed key.
     * Called internally whenever a Z-Wave SCENE_ACTIVATION_SET message
     * indicates that the key has been long-pressed by the user 
     * on the physical remote controller
     */
    private void longPressKey(final int code, final String name) {
        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 256, 10, "Code: %d, Name: %s", new Object[]{code, name});

        KeyInputEvent pressedKeyEvt = new KeyInputEvent(KeyInputAction.LONG_PRESSED, code, name);
        // Like the double long press, this leaves the key held until a release scene for the same
        // slot arrives.
        zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        // Tells the framework which item interface this device class is exposed as.
        return KeyInput.class;
    }
    
    /**
     * Must be called after init. Before init, keyInputEvents is null and
     * Collections.unmodifiableSet throws NullPointerException. The returned view reflects the
     * internal set but rejects changes.
     */
    public Set<KeyInputEvent> getSupportedEvents() throws IOException {
        return Collections.unmodifiableSet(this.keyInputEvents);
    }

    // the KeyFob associates 6 scenes with each physical key
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // Each message in the batch is handled on its own. Anything other than a scene activation
        // set is only traced and produces no event.
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == 43 &&
                            msg.getCmdId() == 1) {
                // The first parameter byte is the scene ID, so the message must carry at least one
                // parameter.
                byte param = msg.getParameters()[0];
                if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 279, 11, "encapsulated command: COMMAND_SCENE_ACTIVATION_SET ", new Object[0]);
                // Scene IDs come in blocks of six per key slot. Read in decimal, the tens digit is
                // the slot and the units digit is the action: 1 press, 2 double press, 3 long
                // press, 4 double long press, 5 and 6 release. Example: 0x17 is 23, which is slot
                // 2 long press, so longPressKey(PROXY_BUTTON_2, ...) runs.
                switch (param) {
                    case 0x0B: {
                        shortPressKey(BUTTON_1, BUTTON_1_NAME);
                    } break;
                    case 0x0C: {
                        doublePressKey(BUTTON_1, BUTTON_1_NAME);
                    } break;
                    case 0x0D: {
                        longPressKey(BUTTON_1, BUTTON_1_NAME);
                    } break;
                    case 0x0E: {                     
                      doublePressLongKey(BUTTON_1, BUTTON_1_NAME);
                    } break;
                    case 0x0F: {
                        releaseKey(BUTTON_1, BUTTON_1_NAME);
                    } break;
                    case 0x10: {
                        releaseKey(BUTTON_1, BUTTON_1_NAME);
                    } break;

                    // Slot 2 scenes report PROXY_BUTTON_2, which is key 3 on firmware 1.2.
                    case 0x15: {
                        shortPressKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;
                    case 0x16: {
                        doublePressKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;
                    case 0x17: {
                        longPressKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;
                    case 0x18: {
                       doublePressLongKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;
                    case 0x19: {
                        releaseKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;
                    case 0x1A: {
                        releaseKey(PROXY_BUTTON_2, PROXY_BUTTON_2_NAME);
                    } break;

                    // Slot 3 scenes report PROXY_BUTTON_3, which is key 2 on firmware 1.2.
                    case 0x1F: {
                        shortPressKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;
                    case 0x20: {
                        doublePressKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;
                    case 0x21: {
                        longPressKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;
                    case 0x22: {
                        doublePressLongKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;
                    case 0x23: {
                        releaseKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;
                    case 0x24: {
                        releaseKey(PROXY_BUTTON_3, PROXY_BUTTON_3_NAME);
                    } break;

                    // Slot 4, like slot 1, uses the fixed interface constants and is never
                    // swapped.
                    case 0x29: {
                        shortPressKey(BUTTON_4, BUTTON_4_NAME);
                    } break;
                    case 0x2A: {
                        doublePressKey(BUTTON_4, BUTTON_4_NAME);
                    } break;
                    case 0x2B: {
                        longPressKey(BUTTON_4, BUTTON_4_NAME);
                    } break;
                    case 0x2C: {
                        doublePressLongKey(BUTTON_4, BUTTON_4_NAME);
                    } break;
                    case 0x2D: {
                        releaseKey(BUTTON_4, BUTTON_4_NAME);
                    } break;
                    case 0x2E: {
                        releaseKey(BUTTON_4, BUTTON_4_NAME);
                    } break;

                    default: {
                        // Unknown scene IDs raise no event; only the ID is traced in hex.
                        if (logger.enabled) logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 427, 11, " Unrecognized COMMAND_SCENE_ACTIVATION_SET with 1st parameter: %X", new Object[]{param});
                    } break;
                }
            } else {
                if (logger.enabled)
                    logger.trace_debug_new("KeyFobEmulationPT0100P0001.java", 431, 11, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                                    new Object[]{msg.getCmdClass(), msg.getCmdId(), this});
            }
        }
    }

    /**
     * Left empty, so this class issues no follow-up read after a set.
     */
    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // no get available
    }

    /**
     * These hooks do nothing. All of this device's output arrives as unsolicited scene messages
     * handled in messagesReceived.
     */
    @Override
    public void processWakeUp() {
        // for future use
    }

    @Override
    public void processNIF() {
        // for future use
    }

    @Override
    public void doInitialRead() {
        // for future use
    }

    @Override
    public void doFakeInitialRead() {
        // for future use
    }

    @Override
    public void poll() throws Exception {
        // for future use
    }

}
