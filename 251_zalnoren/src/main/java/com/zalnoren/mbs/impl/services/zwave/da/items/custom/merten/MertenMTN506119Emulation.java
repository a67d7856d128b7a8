/*
 * Turns a two-button wall controller that speaks the Basic Window Covering command class into
 * key-input press and release events. init subscribes this object to command class 0x50.
 * messagesReceived maps each START_LEVEL_CHANGE to a press and each STOP_LEVEL_CHANGE to a
 * release, picking the button from bit 0x40 of the first parameter byte, and publishes the result
 * through sendKeyEvent as an "event" property change. The btn1Pressed and btn2Pressed flags carry
 * state between calls, so a STOP arriving without parameters can still be attributed to a button.
 * getSupportedEvents exposes the fixed set of four events built in the static initializer.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten;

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
import java.util.Iterator;
import java.util.Set;

@ZWaveManufacturerId(0x7a)
@ZWaveProductTypeId(0x1)
@ZWaveProductId(0x2)
@LogSource
public class MertenMTN506119Emulation extends ZWaveMetaDeviceClass implements
		MertenMTN506119KeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			MertenMTN506119Emulation.class);

	/**
	 * Internal codes used only inside messagesReceived to pick a switch branch. They are not the
	 * key codes sent out, which come from BUTTON_1_CODE and BUTTON_2_CODE.
	 */
	private static final int BUTTON_1_PRESSED = 0x1;
	private static final int BUTTON_1_RELEASED = 0x2;

	private static final int BUTTON_2_PRESSED = 0x3;
	private static final int BUTTON_2_RELEASED = 0x4;
	
	/**
	 * Set on a press and cleared on a release of the matching button. Read only when a
	 * STOP_LEVEL_CHANGE has no parameters to tell which button stopped.
	 */
	boolean btn1Pressed;
	boolean btn2Pressed;
	
	/**
	 * Shared by all instances and filled once in the static block; callers see it only through the
	 * read-only view from getSupportedEvents.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	
	static {
		// upper push button
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME)); // BUTTON_1_PRESSED
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME)); // BUTTON_1_RELEASED

		// lower push button
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME)); // BUTTON_2_PRESSED
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME)); // BUTTON_2_RELEASED
	}
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) {
			logger//
			.trace_debug_new("MertenMTN506119Emulation.java", 77, 6, "Initializing - MertenMTN506119Emulation", new Object[0]);
		}
		
		// listen to the Basic Window Covering command class
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(), //
				0x50, new int[0]); //
		zwNetAccess.setListener(this, msgListenerConfig);
	}
	
	/**
	 * Builds a fresh event on every call and reports it as the "event" property of this device.
	 */
	private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
		KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);

		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}
	
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}
	
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		Iterator<ZWaveMessage> it = messages.iterator();
		while (it.hasNext()) {
			ZWaveMessage msg = it.next();

			int cmdClass = msg.getCmdClass();
			if (cmdClass != 0x50) {
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 210, 7,
"Unexpected message with CC: %d, command id: %d, received by listener: %s", 
new Object[] {
Integer.valueOf(msg.getCmdClass()),
Integer.valueOf(msg.getCmdId()),
this

});
		}				
				continue;
			}
			int cmd = msg.getCmdId();
			// 1 = START_LEVEL_CHANGE, 2 = STOP_LEVEL_CHANGE
			if(0x01 != cmd && 0x02 != cmd) {
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 207, 7,
"received CCBasicWindowCovering command that is not START or STOP.", 
new Object[0]
);
		}				
				continue;
			}
			
			// Endpoint 0 stands for button 1, so a START_LEVEL_CHANGE without parameters falls
			// through as a button 1 press.
			int endpoint = 0;
			boolean justReturn = false;
			byte[] params = msg.getParameters();
			if(params != null && params.length > 0) {
				// The cast sign-extends the byte, which keeps bit 0x40 intact. A byte of 0xC0
				// becomes -64, and -64 & 0x40 is 0x40, so it is still read as button 2.
				endpoint = (int) params[0];	// endpoint
			} else if(0x02 == cmd) {
				if(logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 125, 7,
"received STOP_LEVEL_CHANGE from UNKNOWN button: try to investigate", 
new Object[0]
);
		}				
				// With no endpoint, the pressed flags decide. If exactly one button is pressed, it
				// is released by forcing its endpoint. If both are pressed, both are released
				// together. If none is pressed, the message is dropped.
				if(btn1Pressed && !btn2Pressed) {
					endpoint = 0x0;
				} else if(!btn1Pressed && btn2Pressed) {
					endpoint = 0x40;
				} else if(btn1Pressed && btn2Pressed){
					if(logger.enabled) {
						logger//
						.trace_debug_new("MertenMTN506119Emulation.java", 136, 7, "received STOP_LEVEL_CHANGE from UNKNOWN button: sending release for ALL!", new Object[0]);
					}
					btn1Pressed = false;
					btn2Pressed = false;
					
					sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME); //BUTTON_1_RELEASED 
					sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME); //BUTTON_2_RELEASED
					// Skips the button lookup below for this message only; the loop goes on with
					// the remaining messages in the set.
					justReturn = true;
				} else {
					if(logger.enabled) {
						logger//
						.trace_debug_new("MertenMTN506119Emulation.java", 148, 7, "received STOP_LEVEL_CHANGE from UNKNOWN button: IGNORING EVENT!", new Object[0]);
					}
					justReturn = true;
				}
			}
			
			if(!justReturn) {
			int value = 0;
			// Bit 0x40 of the endpoint selects the button and the command selects press or
			// release. For example, endpoint 0x40 with command 0x02 gives BUTTON_2_RELEASED.
			if((endpoint & 0x40) == 0) {
				if(logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 155, 7,
"received LEVEL_CHANGE for button 1, value: %d", 
new Object[] {
Integer.valueOf(endpoint)

});
		}				
				//Button 1
				value = (cmd == 0x01) 
						? BUTTON_1_PRESSED 
						: BUTTON_1_RELEASED;
			} else {
				if(logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 159, 7,
"received LEVEL_CHANGE for button 2, value: %d", 
new Object[] {
Integer.valueOf(endpoint)

});
		}				
				//Button 2
				value = (cmd == 0x01) 
						? BUTTON_2_PRESSED 
						: BUTTON_2_RELEASED;				
			}
			switch (value) {
			case BUTTON_1_PRESSED:
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 166, 7,
"BUTTON_1_PRESSED", 
new Object[0]
);
		}				
				
				// The flag is set before the event is sent, so a later STOP without parameters can
				// be attributed to this button.
				btn1Pressed = true;				
				sendKeyEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_NAME);
				break;			
			case BUTTON_1_RELEASED:
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 175, 7,
"BUTTON_1_RELEASED", 
new Object[0]
);
		}				
				btn1Pressed = false;
				sendKeyEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_NAME);
				break;				
			case BUTTON_2_PRESSED:
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 184, 7,
"BUTTON_2_PRESSED", 
new Object[0]
);
		}				
				btn2Pressed = true;
				sendKeyEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_NAME);
				break;			
			case BUTTON_2_RELEASED:
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 193, 7,
"BUTTON_2_RELEASED", 
new Object[0]
);
		}				
				btn2Pressed = false;
				sendKeyEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_NAME);
				break;	
			default:
				if (logger.enabled) {
logger.trace_debug_new(
"MertenMTN506119Emulation.java", 202, 7,
" Unrecognized BASIC_SET with value: %d", 
new Object[] {
Integer.valueOf(value)

});
		}				
			}
		}			
		}		
	}
	
	protected void doGetAfterSet(int zwCmdClass, int version) throws Exception {
		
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
	 * Returns an unmodifiable view of the shared static set, so callers cannot add or remove
	 * events.
	 */
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
