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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@ZWaveManufacturerId(0x0086)
@ZWaveProductTypeId(0x0001)
@ZWaveProductId(0x0026)
@LogSource
public class AeonPanicButtonKeyInputDCO extends ZWaveMetaDeviceClass implements AeonPanicButtonKeyInput, MessageListener {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(AeonPanicButtonKeyInputDCO.class);
	
	private final static int BUTTON_1_PRESSED = 0x01; 
	private static final int BUTTON_1_PRESSED_LONG = 0x02;
	
	/**
	 * This is a static set shared by all instances, returned read-only through getSupportedEvents.
	 * Its entries match the two press patterns sent in messagesReceived.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		
		// KeyInputEvents supported by this ZWave node.
		// PRESSED and LONG_PRESSED events are immediately followed by a RELEASED event.
		   keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
		   keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
		   
		   keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME));
		   keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME));
	}
	
	/**
	 * Nothing in this class reads or writes this field.
	 */
	boolean pressedLong;

	@Override
	public void init(ZWaveNetworkAccess zWaveAccess) throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		
		super.init(zWaveAccess);
		
		if (logger.enabled) logger.trace_debug_new("AeonPanicButtonKeyInputDCO", "init", "Initializing - AeonPanicButtonKeyInput");
		
		// Scene Activation command class (0x2B), Set command (0x01)
		HashMap<Integer, int[]> msgListenerCommandsMap = new HashMap<>();
		// The map keys a command class to the command ids to receive. Here it is Scene Activation
		// (43) with Set (1) only.
		msgListenerCommandsMap.put(43, new int[] {1} );
		
		// Create listener configuration for the message listener
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), msgListenerCommandsMap);
		
		// Registration follows super.init, which supplies zwNetAccess and
		// getMessageListenerChannels.
		zwNetAccess.setListener(this, msgListenerConfig);

	}
	
	private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
		
		KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}

	@Override
	protected void doGetAfterSet(int zwCMDClass, int setGetVersion) throws Exception {

	}

	/**
	 * Handles the Scene Activation Set messages pushed by the panic button.
	 * Scene id 1 is a press and scene id 2 a long press of the button;
	 * every press is reported as the press event followed by a RELEASED event.
	 */
	@Override
	public void messagesReceived(Set<ZWaveMessage> msgSet, Object context) {
		
		for (ZWaveMessage msg : msgSet) {
			// Scene Activation command class (0x2B)
			if (msg.getCmdClass() == 43) {
				// Scene Activation Set command (0x01)
				if (msg.getCmdId() == 1) {
					
					// Only the first parameter is read. An empty parameter array throws, and any
					// later messages in the same set are then left unprocessed.
					int sceneId = msg.getParameters()[0];
					
					if (logger.enabled) logger.trace_debug("received SCENE_ACTIVATION_SET, sceneId: %d", sceneId);

					// Only scene ids 1 and 2 produce events. Every other id is logged and dropped.
					switch (sceneId) {
					
					//-------------------------------------------------------------
					// We receive a Scene Activation Set command when any button on the panic button is pressed:
					//   - scene id 1 is the "button <simple pressed> event", followed immediately by "button released event" sent separately
					//   - scene id 2 is the "button <long pressed> event", followed immediately by "button released event" sent separately
					//-------------------------------------------------------------
					
					case BUTTON_1_PRESSED:
						if (logger.enabled) logger.trace_debug_new("AeonPanicButtonKeyInputDCO.java",129,7,"AeonPanicButtonKeyInputDCO", "messagesReceived","BUTTON_1_PRESSED");
						// A short press is reported as PRESSED followed at once by RELEASED,
						// because the device sends no release of its own.
						sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
						break;

					case BUTTON_1_PRESSED_LONG:
						if (logger.enabled) logger.trace_debug_new("BUTTON_1_PRESSED_LONG");
						// A long press is reported as LONG_PRESSED then RELEASED, the same pair
						// that the static set advertises.
						sendKeyEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
						sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
						break;						

					default: 
						if (logger.enabled) logger.trace_debug_new("Unrecognized SCENE_ACTIVATION_SET with sceneId: %d", sceneId);
						break;
					}
				} 
				else if (logger.enabled) logger.trace_debug_new("received CC_SCENE_ACTIVATION command that is not SET.");
			}
			else
			{
				if (logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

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
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
