/*
 * Turns Basic Set messages from a four-button remote into key events for the KeyInput interface.
 * init calls super.init and then registers this object as listener for command class 32 (0x20,
 * Basic). messagesReceived reads the first parameter of each Basic Set (command 1) as an event
 * code from 1 to 8 and hands each recognised code to sendKeyEvent as two events, a press or long
 * press and then a release. These are published as "event" property changes through zwNetAccess.
 * getSupportedEvents returns a read-only view of a static set built once at class load. The
 * remaining lifecycle hooks do nothing, because all state arrives through the listener.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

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
import java.util.HashSet;
import java.util.Set;

/**
 * This meta device class emulates key inputs for the Aeon Labs Minimote remote
 * controller.
 */
@ZWaveManufacturerId(0x0086)
@ZWaveProductTypeId(0x0001)
@ZWaveProductId(0x0003)
@LogSource
public class MinimoteEmulation extends ZWaveMetaDeviceClass implements
		MinimoteKeyInput, MessageListener {
	/**
	 * Used device library specific logger.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			MinimoteEmulation.class);

	// event codes
	private static final int BUTTON_1_PRESSED = 0x01;
	/**
	 * Each button owns one odd short-press code and the even code after it for a long press, so
	 * button n maps to 2n-1 and 2n; for example 0x05 and 0x06 both belong to button 3.
	 */
	private static final int BUTTON_1_PRESSED_LONG = 0x02;

	private static final int BUTTON_2_PRESSED = 0x03;
	private static final int BUTTON_2_PRESSED_LONG = 0x04;

	private static final int BUTTON_3_PRESSED = 0x05;
	private static final int BUTTON_3_PRESSED_LONG = 0x06;

	private static final int BUTTON_4_PRESSED = 0x07;
	private static final int BUTTON_4_PRESSED_LONG = 0x08;

	/**
	 * Static and shared by every instance; it is filled once in the static block below and only
	 * read afterwards, through getSupportedEvents.
	 */
	private static Set<KeyInputEvent> keyInputEvents = null;
	static {
		keyInputEvents = new HashSet<KeyInputEvent>();
		// The four entries per button mirror the two pairs messagesReceived can emit for that
		// button: PRESSED then RELEASED for a short press, and LONG_PRESSED then RELEASED for a
		// long press.
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,
				BUTTON_1_CODE, BUTTON_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_1_CODE, BUTTON_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED,
				BUTTON_1_CODE, BUTTON_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_1_CODE, BUTTON_1_NAME));

		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,
				BUTTON_2_CODE, BUTTON_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_2_CODE, BUTTON_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED,
				BUTTON_2_CODE, BUTTON_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_2_CODE, BUTTON_2_NAME));

		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,
				BUTTON_3_CODE, BUTTON_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_3_CODE, BUTTON_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED,
				BUTTON_3_CODE, BUTTON_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_3_CODE, BUTTON_3_NAME));

		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,
				BUTTON_4_CODE, BUTTON_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_4_CODE, BUTTON_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED,
				BUTTON_4_CODE, BUTTON_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,
				BUTTON_4_CODE, BUTTON_4_NAME));
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #init(com.zalnoren.mbs
	 *      .services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess)
	 */
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
	ZWaveUnsupportedDeviceException {

		// super.init runs first because the lines after it use the inherited msgListenerConfig,
		// zwNetAccess and getMessageListenerChannels. The configuration then passes an empty
		// command-id array, unlike the door bell's {3}, so the check for command 1 is done in
		// messagesReceived.
		super.init(zWaveNetworkAccess);
		// Each trace call is guarded by logger.enabled, so its argument array is only built when
		// tracing is on.
		if (logger.enabled)
			logger.trace_debug_new("MinimoteEmulation.java", 121, 6,"Initializing - Minimote", new Object[0]);

		// Basic command class (0x20), no specific command ids
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(),
				32, new int[] {});
		// Register the listener for the basic commands
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	/**
	 * Generates and sends an Event.
	 *
	 * @param eventType
	 *            value of Event.KeyInputAction
	 * @param keyCode
	 *            code of the key
	 * @param keyName
	 *            name of the key
	 */
	private void sendKeyEvent(KeyInputAction eventType, int keyCode,
			String keyName) {
		// A new KeyInputEvent is built on each call. When two calls run back to back, listeners
		// get two separate notifications in call order.
		KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
		zwNetAccess.deviceClassObjectPropertyChanged(
				"event", keyEvent);
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #getDeviceClassInterface()
	 */
	public Class<?> getDeviceClassInterface() {
		// Reports the generic KeyInput interface, not MinimoteKeyInput, as the interface the
		// emulated object exposes.
		return KeyInput.class;
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #processWakeUp()
	 */
	public void processWakeUp() {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #processNIF()
	 */
	public void processNIF() {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #doInitialRead()
	 */
	public void doInitialRead() {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #doFakeInitialRead()
	 */
	public void doFakeInitialRead() {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #poll()
	 */
	public void poll() throws Exception {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #doGetAfterSet(int, int)
	 */
	protected void doGetAfterSet(int cmd, int version) throws Exception {

	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener
	 *      #messagesReceived(java.util.Set, java.lang.Object)
	 */
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		// Declared outside the loop and overwritten for each Basic message; it has no meaning
		// between iterations.
		int command;

		// Messages are handled one by one in the iteration order of the given set, and a message
		// that fails to match only produces a trace.
		for (ZWaveMessage msg : messages) {
			// Basic command class (0x20)
			if (msg.getCmdClass() == 32) {

				command = msg.getCmdId();
				// Basic Set command (0x01)
				if (1 == command) {
					// Reads the first parameter without a length check, so a Basic Set with an
					// empty parameter array throws ArrayIndexOutOfBoundsException and ends the
					// loop.
					int eventType = msg.getParameters()[0];

					if (logger.enabled)
						logger.trace_debug_new("MinimoteEmulation.java", 166, 7,"received BASIC_SET, eventType: %d",
								new Object[] {eventType});

					// Example: a value of 4 matches BUTTON_2_PRESSED_LONG, which sends
					// LONG_PRESSED and then RELEASED, both with code 2 and name "2".
					switch (eventType) {
					case BUTTON_1_PRESSED:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 170, 7,"BUTTON_1_PRESSED", new Object[0]);

						// One Basic Set yields both press and release, so consumers always see a
						// complete key cycle from a single message.
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE,
								BUTTON_1_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE,
								BUTTON_1_NAME);
						break;

					case BUTTON_1_PRESSED_LONG:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 181, 7,"BUTTON_1_PRESSED_LONG", new Object[0]);

						// A long press is also closed with RELEASED, so a consumer tracking held
						// keys never keeps one pressed.
						sendKeyEvent(KeyInputAction.LONG_PRESSED,
								BUTTON_1_CODE, BUTTON_1_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE,
								BUTTON_1_NAME);
						break;

					case BUTTON_2_PRESSED:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 192, 7,"BUTTON_2_PRESSED", new Object[0]);

						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_2_CODE,
								BUTTON_2_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE,
								BUTTON_2_NAME);
						break;

					case BUTTON_2_PRESSED_LONG:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 203, 7,"BUTTON_2_PRESSED_LONG", new Object[0]);

						sendKeyEvent(KeyInputAction.LONG_PRESSED,
								BUTTON_2_CODE, BUTTON_2_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE,
								BUTTON_2_NAME);
						break;

					case BUTTON_3_PRESSED:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 214, 7,"BUTTON_3_PRESSED", new Object[0]);

						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_3_CODE,
								BUTTON_3_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE,
								BUTTON_3_NAME);
						break;

					case BUTTON_3_PRESSED_LONG:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 225, 7,"BUTTON_3_PRESSED_LONG", new Object[0]);

						sendKeyEvent(KeyInputAction.LONG_PRESSED,
								BUTTON_3_CODE, BUTTON_3_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE,
								BUTTON_3_NAME);
						break;

					case BUTTON_4_PRESSED:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 236, 7,"BUTTON_4_PRESSED", new Object[0]);

						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_4_CODE,
								BUTTON_4_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE,
								BUTTON_4_NAME);
						break;

					case BUTTON_4_PRESSED_LONG:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 247, 7,"BUTTON_4_PRESSED_LONG", new Object[0]);

						sendKeyEvent(KeyInputAction.LONG_PRESSED,
								BUTTON_4_CODE, BUTTON_4_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE,
								BUTTON_4_NAME);
						break;

					// Any value outside 1 to 8, including 0, is traced and sends no event.
					default:
						if (logger.enabled)
							logger.trace_debug_new("MinimoteEmulation.java", 258, 7," Unrecognized BASIC_SET with value: %d",
									new Object[] {eventType});
						break;
					}
				} else {
					// Basic messages with any command id other than 1 are only traced and change
					// no state.
					if (logger.enabled)
						logger.trace_debug_new("MinimoteEmulation.java", 262, 7,"received CCBasic command that is not SET.", new Object[0]);

				}
			} else {
				// Messages from other command classes are traced together with this listener's
				// identity and are otherwise ignored.
				if (logger.enabled)
					logger.trace_debug_new("MinimoteEmulation.java", 266, 7,"Unexpected message with CC: %d, command id: %d, received by listener: %s",
							new Object[] {msg.getCmdClass(), msg.getCmdId(), this});
			}
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.da.items.KeyInput#getSupportedEvents()
	 */
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		// Callers receive a view they cannot modify. It wraps the single static set, so every
		// instance reports the same supported events.
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
