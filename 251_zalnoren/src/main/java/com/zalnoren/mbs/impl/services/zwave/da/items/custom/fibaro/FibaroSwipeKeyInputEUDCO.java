/*
 * Turns the wall controller's Central Scene notifications into key-input events. init registers
 * this object as a listener for command class 91, command 3. Each delivered message then goes
 * through messagesReceived to handleCentralScene, which decodes the scene id and key attributes.
 * sendKeyEvent then builds a KeyInputEvent from the action list of getKeypadEventType and the name
 * from getKeyName, and publishes it as the "event" property. getSupportedEvents advertises a
 * static set of gesture/action combinations that is filled once when the class loads and shared by
 * all instances. The remaining device hooks are empty, because this class acts only on these
 * notifications.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro;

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
 * The subclass below repeats the manufacturer and product type ids, differs only in product id,
 * and inherits everything else.
 */
@ZWaveManufacturerId(0x010F) // Fibaro
@ZWaveProductTypeId(0x0D01) // Wall Controller
@ZWaveProductId(0x1000) // Europe
@LogSource
public class FibaroSwipeKeyInputEUDCO extends ZWaveMetaDeviceClass implements FibaroSwipeKeyInput, MessageListener {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(FibaroSwipeKeyInputEUDCO.class);
	/**
	 * The static block below fills this set once for the whole class. For each of the 12 codes it
	 * adds four events: single press, double press, long press and release. That makes 48
	 * additions, one for each of the four attribute values that getKeypadEventType can produce.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_UP, GESTURE_UP_NAME));
		// A double press is a list that holds PRESSED twice. This is the same shape that
		// getKeypadEventType builds for key attribute 3.
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_UP, GESTURE_UP_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_UP, GESTURE_UP_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_UP, GESTURE_UP_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_DOWN, GESTURE_DOWN_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_DOWN, GESTURE_DOWN_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_DOWN, GESTURE_DOWN_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_DOWN, GESTURE_DOWN_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_LEFT, GESTURE_LEFT_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_LEFT, GESTURE_LEFT_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_LEFT, GESTURE_LEFT_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_LEFT, GESTURE_LEFT_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_RIGHT, GESTURE_RIGHT_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_RIGHT, GESTURE_RIGHT_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_RIGHT, GESTURE_RIGHT_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_RIGHT, GESTURE_RIGHT_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_CLOCKWISE, GESTURE_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_CLOCKWISE, GESTURE_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_CLOCKWISE, GESTURE_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_CLOCKWISE, GESTURE_CLOCKWISE_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, GESTURE_COUNTER_CLOCKWISE, GESTURE_COUNTER_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), GESTURE_COUNTER_CLOCKWISE, GESTURE_COUNTER_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, GESTURE_COUNTER_CLOCKWISE, GESTURE_COUNTER_CLOCKWISE_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, GESTURE_COUNTER_CLOCKWISE, GESTURE_COUNTER_CLOCKWISE_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_1, CUSTOM_SEQUENCE_1_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_1, CUSTOM_SEQUENCE_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_1, CUSTOM_SEQUENCE_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_1, CUSTOM_SEQUENCE_1_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_2, CUSTOM_SEQUENCE_2_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_2, CUSTOM_SEQUENCE_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_2, CUSTOM_SEQUENCE_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_2, CUSTOM_SEQUENCE_2_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_3, CUSTOM_SEQUENCE_3_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_3, CUSTOM_SEQUENCE_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_3, CUSTOM_SEQUENCE_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_3, CUSTOM_SEQUENCE_3_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_4, CUSTOM_SEQUENCE_4_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_4, CUSTOM_SEQUENCE_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_4, CUSTOM_SEQUENCE_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_4, CUSTOM_SEQUENCE_4_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_5, CUSTOM_SEQUENCE_5_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_5, CUSTOM_SEQUENCE_5_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_5, CUSTOM_SEQUENCE_5_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_5, CUSTOM_SEQUENCE_5_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, CUSTOM_SEQUENCE_6, CUSTOM_SEQUENCE_6_NAME));
		keyInputEvents.add(new KeyInputEvent(new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] { KeyInputAction.PRESSED, KeyInputAction.PRESSED })), CUSTOM_SEQUENCE_6, CUSTOM_SEQUENCE_6_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, CUSTOM_SEQUENCE_6, CUSTOM_SEQUENCE_6_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, CUSTOM_SEQUENCE_6, CUSTOM_SEQUENCE_6_NAME));
	}

	@Override
	public void init(final ZWaveNetworkAccess networkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		// The base initialisation runs first, before this object asks for any messages.
		super.init(networkAccess);
		
		// listen for Central Scene (0x5B) notifications (command 0x03)
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
				91, new int[] { 3 });
		// Messages are requested only for command class 91, command 3. messagesReceived still
		// checks both values on every message and only logs anything else.
		zwNetAccess.setListener(this, msgListenerConfig);
		
		if (logger.enabled)
			logger.trace_debug_new("FibaroSwipeKeyInputEUDCO.java", 227, 9, "Initializing FibaroSwipeKeypadDCO", new Object[0]);
	}

	/**
	 * Messages are handled one by one in the order the set iterates them. An exception thrown
	 * while handling one message leaves the later messages in the same set unhandled.
	 */
	@Override
	public void messagesReceived(Set<ZWaveMessage> messageSet, Object context) {
		for (ZWaveMessage msg : messageSet) {
			if (msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE && msg.getCmdId() == 3) {
				handleCentralScene(msg);
			} else {
				if (logger.enabled)
					logger.trace_debug_new("FibaroSwipeKeyInputEUDCO.java", 239, 10, "Unexpected message received! [%s]", new Object[] { msg });
			}
		}
	}

	private void handleCentralScene(ZWaveMessage msg) {
		// Decodes the raw parameters into the scene id (the gesture code) and the key attributes
		// (the kind of press).
		final CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
		// Only ids 1 to 12 get through this check, so the default branch of getKeyName cannot be
		// reached from here. A notification with scene id 0 or 13 is logged and dropped.
		if (notifReport.sceneId > 0 && notifReport.sceneId < 13) {
			sendKeyEvent(notifReport.sceneId, notifReport.keyAttributes);
		} else {
			if (logger.enabled)
				logger.trace_debug_new("FibaroSwipeKeyInputEUDCO.java", 253, 8, "Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", new Object[] { Integer.valueOf(notifReport.sceneId) });
		}
	}

	private void sendKeyEvent(int sceneId, int keyAttribs) {
		// For example, scene id 5 with key attributes 3 becomes an event with actions [PRESSED,
		// PRESSED], code 5 and the name "Clockwise Gesture".
		KeyInputEvent keyEvent = new KeyInputEvent(getKeypadEventType(keyAttribs), sceneId, getKeyName(sceneId));

		if (logger.enabled)
			logger.trace_debug_new("FibaroSwipeKeyInputEUDCO.java", 264, 14, "Sending KeypadEvent [%s]", new Object[] { keyEvent });
		// Each notification publishes exactly one event, under the property name "event".
		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}

	/**
	 * Reports the generic KeyInput interface, not the gesture-specific one that this class also
	 * implements.
	 */
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}

	/**
	 * The wake-up, node-info, initial-read, poll and get-after-set hooks are all empty. State
	 * changes reach this class only through the notifications handled above.
	 */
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

	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	/**
	 * Maps a gesture code to its display name. Callers pass only scene ids that have already been
	 * range-checked.
	 */
	private final String getKeyName(int value) {
		String name;
		switch (value) {
		case GESTURE_UP:
			name = GESTURE_UP_NAME;
			break;
		case GESTURE_DOWN:
			name = GESTURE_DOWN_NAME;
			break;
		case GESTURE_LEFT:
			name = GESTURE_LEFT_NAME;
			break;
		case GESTURE_RIGHT:
			name = GESTURE_RIGHT_NAME;
			break;
		case GESTURE_CLOCKWISE:
			name = GESTURE_CLOCKWISE_NAME;
			break;
		case GESTURE_COUNTER_CLOCKWISE:
			name = GESTURE_COUNTER_CLOCKWISE_NAME;
			break;
		// The literals 7 to 12 have the same values as CUSTOM_SEQUENCE_1 to CUSTOM_SEQUENCE_6.
		case 7:
			name = CUSTOM_SEQUENCE_1_NAME;
			break;
		case 8:
			name = CUSTOM_SEQUENCE_2_NAME;
			break;
		case 9:
			name = CUSTOM_SEQUENCE_3_NAME;
			break;
		case 10:
			name = CUSTOM_SEQUENCE_4_NAME;
			break;
		case 11:
			name = CUSTOM_SEQUENCE_5_NAME;
			break;
		case 12:
			name = CUSTOM_SEQUENCE_6_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unsupported key code!");
		}
		return name;
	}

	// maps Central Scene key attributes: 0 pressed once, 1 released, 2 held down, 3 pressed twice
	private final List<KeyInputAction> getKeypadEventType(int action) {
		List<KeyInputAction> result;
		switch (action) {
			case 0:
				// Each call builds a new mutable list, so each sent event gets its own action
				// list.
				result = new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED}));
				break;
			case 1:
				result = new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.RELEASED}));
				break;
			case 2:
				result = new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.LONG_PRESSED}));
				break;
			case 3:
				result = new ArrayList<KeyInputAction>(Arrays.asList(new KeyInputAction[] {KeyInputAction.PRESSED, KeyInputAction.PRESSED}));
				break;
			// handleCentralScene does not range-check keyAttributes, so an attribute value above 3
			// throws here. The exception passes out through messagesReceived.
			default:
				throw new IllegalArgumentException("Unsupported key attributes!");
		}
		return result;
	}

	@Override
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		// Callers get a read-only view of the shared static set, so they cannot add or remove
		// advertised events through it.
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
