/*
 * Turns Basic Set and Switch Multilevel Start/Stop Level Change messages from a two-button wall
 * controller into KeyInput events for key 1 "Up" and key 2 "Down". init registers this object as
 * the message listener for command classes 32 and 38. messagesReceived first classifies each
 * message into a private event code, then a switch emits events through sendKeyEvent and updates
 * two long-press flags. Stop Level Change names no button, so it reads those flags to decide what
 * to release. A release is therefore emitted only after a matching Start Level Change has set a
 * flag.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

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

@ZWaveManufacturerId(0x0115)
@ZWaveProductTypeId(0x1000)
@ZWaveProductId(0x0004)
@LogSource
public class ZWaveMEWallControllerKeyInputDCO extends ZWaveMetaDeviceClass implements ZWaveMEWallControllerKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMEWallControllerKeyInputDCO.class);
	
	/**
	 * Private event codes chosen by the classification in messagesReceived and read by its switch.
	 * None of them is zero, so the initial evtType of 0 matches no case.
	 */
	private static final int BUTTON_1_PRESSED = 1;
	private static final int BUTTON_1_PRESSED_LONG = 2;
	private static final int BUTTON_2_PRESSED = 3;
	private static final int BUTTON_2_PRESSED_LONG = 4;
	private static final int BUTTON_1_RELEASED_LONG = 5;
	private static final int BUTTON_2_RELEASED_LONG = 6;
	private static final int BUTTONS_RELEASED_LONG = 7;

	/**
	 * Shared by all instances, filled once by the static block, and returned by
	 * getSupportedEvents. It lists every event that messagesReceived can emit.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	
	static {
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 1, "Up"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 1, "Up"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 1, "Up"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 2, "Down"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 2, "Down"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 2, "Down"));
	}
	
	/**
	 * Set by Start Level Change for its button and cleared by a short press or release of the same
	 * button. Each instance keeps its own flags, which start as false.
	 */
	boolean btn1LongPressed;
	boolean btn2LongPressed;

	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);

		logger.trace_debug("Initializing - ZWaveMEWallControllerKeypadDCO");
		// A null command array stands for all commands of that command class.
		HashMap<Integer, int[]> ccToCommands = new HashMap<Integer, int[]>();
		// Basic command class, all commands
		ccToCommands.put(32, null);
		// Switch Multilevel command class, all commands
		ccToCommands.put(38, null);
		// msgListenerConfig and zwNetAccess are inherited fields, used here after super.init has
		// run.
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), ccToCommands);
		
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	/**
	 * Each call sends one separate "event" property change, so a short press produces two
	 * notifications.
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
		// evtType is declared outside the loop, but every branch that leaves knownCommand true
		// assigns it for the current message.
		int evtType = 0;

		boolean knownCommand = true;
		for (ZWaveMessage msg : messages) {
			// Reset for each message, so an unknown earlier message does not suppress a later one.
			knownCommand = true;
			// Basic Set: non-zero value is the "Up" button, zero the "Down" button
			if (msg.getCmdClass() == 32 && msg.getCmdId() == 1) {
				// Only zero versus non-zero matters: a value of 0xFF gives button 1 (Up), 0x00
				// gives button 2 (Down).
				evtType = ((msg.getParameters()[0] & 0xFF) != 0) ? BUTTON_1_PRESSED : BUTTON_2_PRESSED;
			} else if (msg.getCmdClass() == 38) {
				// Start Level Change: the up/down bit selects the button
				if (msg.getCmdId() == 4) {
					// Bit 0x40 picks the direction: a first parameter of 0x00 gives an Up long
					// press, 0x40 gives a Down long press.
					evtType = ((msg.getParameters()[0] & 0x40) == 0) ? BUTTON_1_PRESSED_LONG : BUTTON_2_PRESSED_LONG;
				// Stop Level Change: release whichever button is held
				} else if (msg.getCmdId() == 5) {
					// If both flags are set, both buttons are released. If neither is set, the
					// Stop is ignored.
					if (btn1LongPressed && !btn2LongPressed) 
						evtType = BUTTON_1_RELEASED_LONG;								
					else if (!btn1LongPressed && btn2LongPressed) 
						evtType = BUTTON_2_RELEASED_LONG;						
					else if (btn1LongPressed && btn2LongPressed) 
						evtType = BUTTONS_RELEASED_LONG;
					else
						knownCommand = false;		
				} else {
					knownCommand = false;
				}
			} else {
				knownCommand = false;
			}
			if (knownCommand) {
				// There is no default case, because every path that reaches this switch has set
				// one of the seven codes.
				switch (evtType) {
				case BUTTON_1_PRESSED:
					// A short press clears any stale long-press flag, so a later Stop Level Change
					// does not release this button again.
					btn1LongPressed = false;
					sendKeyEvent(KeyInputAction.PRESSED, 1, "Up");
					sendKeyEvent(KeyInputAction.RELEASED, 1, "Up");
					break;
				case BUTTON_2_PRESSED:
					btn2LongPressed = false;
					sendKeyEvent(KeyInputAction.PRESSED, 2, "Down");
					sendKeyEvent(KeyInputAction.RELEASED, 2, "Down");
					break;
				case BUTTON_1_PRESSED_LONG:
					btn1LongPressed = true;
					sendKeyEvent(KeyInputAction.LONG_PRESSED, 1, "Up");
					break;
				case BUTTON_2_PRESSED_LONG:
					btn2LongPressed = true;
					sendKeyEvent(KeyInputAction.LONG_PRESSED, 2, "Down");
					break;
				case BUTTON_1_RELEASED_LONG:
					btn1LongPressed = false;
					sendKeyEvent(KeyInputAction.RELEASED, 1, "Up");
					break;
				case BUTTON_2_RELEASED_LONG:
					btn2LongPressed = false;
					sendKeyEvent(KeyInputAction.RELEASED, 2, "Down");
					break;
				case BUTTONS_RELEASED_LONG:
					btn1LongPressed = false;
					btn2LongPressed = false;
					sendKeyEvent(KeyInputAction.RELEASED, 1, "Up");
					sendKeyEvent(KeyInputAction.RELEASED, 2, "Down");
					break;
				}
			}
		}	
	}

	/**
	 * These lifecycle hooks do nothing, because this object only reacts to messages sent by the
	 * device.
	 */
	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// nothing
	}

	@Override
	public void processWakeUp() {
		// nothing
	}

	@Override
	public void processNIF() {
		// nothing
	}

	@Override
	public void doInitialRead() {
		// nothing
	}

	@Override
	public void doFakeInitialRead() {
		// nothing
	}

	@Override
	public void poll() throws Exception {
		// nothing
	}

	//@see KeyInput.getSupportedEvents()
	@Override
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		// Callers get a read-only view of the shared static set, not a copy.
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
