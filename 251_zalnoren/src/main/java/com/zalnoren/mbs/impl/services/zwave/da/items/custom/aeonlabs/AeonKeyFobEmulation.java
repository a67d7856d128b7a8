/*
 * Turns the Z-Wave Scene Activation Set messages pushed by a four-button keyfob into KeyInput
 * events. init registers this object as a message listener for command class 43, command 1. The
 * network layer then calls messagesReceived, which maps each scene id to a button and an action
 * and publishes two events through sendKeyEvent. The static keyInputEvents set lists the events
 * the node can emit, and getSupportedEvents exposes it read-only. The wake-up, NIF, read and poll
 * hooks are empty, so all behaviour comes from pushed messages.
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

/*
 * Emulation of the Aeon 4 Button keyfob (Z-Wave Remote Controller).
 * 
 */

@ZWaveManufacturerId(0x0086)
@ZWaveProductTypeId(0x0001)
@ZWaveProductId(0x0016)
@LogSource
public class AeonKeyFobEmulation extends ZWaveMetaDeviceClass implements AeonKeyFobKeyInput, MessageListener {
	
	/**
	 * Private and static, so the subclass's own logger does not replace it. Each call here is
	 * guarded by the enabled flag, so no message arguments are built while logging is off.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(AeonKeyFobEmulation.class);
	
	/**
	 * These are scene ids as carried in the first message parameter. Button n uses 2n-1 for a
	 * press and 2n for a long press, so button 3 uses 5 and 6.
	 */
	private final static int BUTTON_1_PRESSED_SCENE_1 = 0x01; // button 1 scene 1
	private static final int BUTTON_1_PRESSED_LONG_SCENE_2 = 0x02; // button 1 scene 2 long press
	private final static int BUTTON_2_PRESSED_SCENE_3 = 0x03; // button 2 scene 1
	private static final int BUTTON_2_PRESSED_LONG_SCENE_4 = 0x04; // button 2 scene 2 long press
	private final static int BUTTON_3_PRESSED_SCENE_5 = 0x05; // button 3 scene 1
	private static final int BUTTON_3_PRESSED_LONG_SCENE_6 = 0x06; // button 3 scene 2 long press
	private final static int BUTTON_4_PRESSED_SCENE_7 = 0x07; // button 4 scene 1
	private static final int BUTTON_4_PRESSED_LONG_SCENE_8 = 0x08; // button 4 scene 2 long press
	
	/**
	 * Filled once in the static block and shared by every instance, subclasses included. Nothing
	 * here changes it after class loading, and callers only see it through getSupportedEvents.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		
		// KeyInputEvents supported by this ZWave node.
		// PRESSED and LONG_PRESSED events are immediately followed by a RELEASED event.
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_3_CODE, BUTTON_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_3_CODE, BUTTON_3_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME));

		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_4_CODE, BUTTON_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME));
		
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_4_CODE, BUTTON_4_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME));
	}

	@Override
	public void init(ZWaveNetworkAccess zWaveAccess) throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		
		// The base initialisation is done first, so it is complete before the inherited
		// zwNetAccess and the channel list are used below.
		super.init(zWaveAccess);
		
		if (logger.enabled) logger.trace_debug_new("Initializing - AeonKeyFob");
		
		// Create listener configuration for the message listener: Scene Activation (0x2B), Set command (0x01)
		msgListenerConfig = new MessageListenerConfiguration(
			getMessageListenerChannels(), 43, 
			new int[] {1});
		
		// Registration comes last, after msgListenerConfig is assigned, so the network layer
		// receives the finished configuration. From here on, matching messages are delivered to
		// messagesReceived.
		zwNetAccess.setListener(this, msgListenerConfig);

	}
	
	/**
	 * Each call builds a fresh event and publishes it under the property name "event". For one
	 * press the two calls go out in order: the press or long press first, then RELEASED.
	 */
	private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
		
		KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		// The device is exposed under the generic KeyInput interface rather than the
		// keyfob-specific one, so consumers see the standard key-input contract.
		return KeyInput.class;
	}

	/**
	 * Left empty because this class issues no Set commands, so there is nothing to read back
	 * afterwards.
	 */
	@Override
	protected void doGetAfterSet(int zwCMDClass, int setGetVersion) throws Exception {

	}

	/**
	 * Handles the Scene Activation Set messages pushed by the keyfob.
	 * Each scene id maps to a press or a long press of one of the four buttons;
	 * every press is reported as the press event followed by a RELEASED event.
	 */
	@Override
	public void messagesReceived(Set<ZWaveMessage> msgSet, Object context) {
		
		// Each message in the batch is handled on its own. A batch may mix scene messages with
		// others, and only Scene Activation Set messages produce events.
		for (ZWaveMessage msg : msgSet) {
			// Scene Activation command class (0x2B)
			if (msg.getCmdClass() == 43) {
				// Scene Activation Set command (0x01)
				if (1 == msg.getCmdId()) {
					
					// Only the first parameter is read. An empty parameter array throws
					// ArrayIndexOutOfBoundsException here, which leaves the method and skips the
					// rest of the batch.
					int sceneId = msg.getParameters()[0];
					
					if (logger.enabled) logger.trace_debug_new("received SCENE_ACTIVATION_SET, sceneId: %d", sceneId);

					// Worked example: sceneId 6 is even, so it means button 6 / 2 = 3 long
					// pressed. That gives LONG_PRESSED and then RELEASED, both with code 3 and
					// name "3".
					switch (sceneId) {
					
					//-------------------------------------------------------------
					// We receive a Scene Activation Set command when any button on the keyfob is pressed:
					// - odd scene ids are the "button pressed event" of button (sceneId + 1) / 2
					// - even scene ids are the "button long pressed event" of button sceneId / 2
					// each followed immediately by a "button released event" sent separately
					//-------------------------------------------------------------
					
					case BUTTON_1_PRESSED_SCENE_1:
						if (logger.enabled) logger.trace_debug_new("BUTTON_1_PRESSED");
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
						// RELEASED is emitted straight after the press within the same message, so
						// listeners always get a complete pair and no later message is awaited.
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
						break;

					case BUTTON_1_PRESSED_LONG_SCENE_2:
						if (logger.enabled) logger.trace_debug_new("BUTTON_1_PRESSED_LONG");
						sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
						// A long press ends with the same RELEASED event as a short press, so
						// consumers tell the two apart only by the first event.
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
						break;
						
					case BUTTON_2_PRESSED_SCENE_3:
						if (logger.enabled) logger.trace_debug_new("BUTTON_2_PRESSED");
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
						break;

					case BUTTON_2_PRESSED_LONG_SCENE_4:
						if (logger.enabled) logger.trace_debug_new("BUTTON_2_PRESSED_LONG");
						sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
						break;
						
					case BUTTON_3_PRESSED_SCENE_5:
						if (logger.enabled) logger.trace_debug_new("BUTTON_3_PRESSED");
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_3_CODE, BUTTON_3_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME);
						break;

					case BUTTON_3_PRESSED_LONG_SCENE_6:
						if (logger.enabled) logger.trace_debug_new("BUTTON_3_PRESSED_LONG");
						sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_3_CODE, BUTTON_3_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_NAME);
						break;
					
					case BUTTON_4_PRESSED_SCENE_7:
						if (logger.enabled) logger.trace_debug_new("BUTTON_4_PRESSED");
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_4_CODE, BUTTON_4_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME);
						break;

					case BUTTON_4_PRESSED_LONG_SCENE_8:
						if (logger.enabled) logger.trace_debug_new("BUTTON_4_PRESSED_LONG");
						sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_4_CODE, BUTTON_4_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_NAME);
						break;

					default: 
						// Ids outside 1 to 8, such as 0 or 9, produce no key event and are only
						// logged.
						if (logger.enabled) logger.trace_debug_new("Unrecognized SCENE_ACTIVATION_SET with sceneId: %d", sceneId);
						break;
					}
				} 
				else if (logger.enabled) logger.trace_debug_new("received CC_SCENE_ACTIVATION command that is not SET.");
			}
			else
			{
				// Messages from other command classes are logged and otherwise ignored, so nothing
				// is published for them.
				if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

	/**
	 * The wake-up, NIF, initial-read and poll hooks have no work to do, because all device input
	 * arrives through messagesReceived.
	 */
	@Override
	public void processWakeUp() {

	}

	@Override
	public void processNIF() {

	}

	@Override
	public void doInitialRead() {

	}

	@Override
	public void doFakeInitialRead() {

	}

	@Override
	public void poll() throws Exception {
	}
	
	@Override
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		// Returns a read-only view of the shared static set, so no caller can change the supported
		// events seen by every keyfob instance.
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
