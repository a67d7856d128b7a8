/*
 * Turns Z-Wave Basic messages from a three-key panic keypad into KeyInput press and release
 * events. init registers the object as a message listener on channels 1 to 3. messagesReceived
 * then maps each message's source channel to a key code and name and reports events through
 * zwNetAccess under the property "event". The set of supported events and the code-to-name map are
 * static, so all instances share them. The read, poll, node-info and wake-up hooks do nothing, so
 * incoming messages are the only source of events.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems;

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
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Emulation for the Digital Home Systems Panic Button Keypad
 * 
 * 
 */
@ZWaveManufacturerId(138)
@ZWaveProductTypeId(20)
@ZWaveProductId(0)
@LogSource
public class PanicButtonEmulation extends ZWaveMetaDeviceClass
implements PanicButtonKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(PanicButtonEmulation.class);
	
	
	//--------------------- common ---------------------------------------
	/*
	 * EventHandler-related
	 */
	private static final byte KEY_PRESSED = (byte) -1; // 0xFF
	/**
	 * The switch reads a signed byte, so 0xFF arrives as -1. KEY_PRESSED is cast to -1 so that it
	 * matches.
	 */
	private static final byte KEY_RELEASED = 0;
	
	// *** Supported KeyInput properties ***
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		// Builds six events, a PRESSED and a RELEASED for each of the three key codes 1, 2 and 3.
		// These are the same pairs that messagesReceived can emit.
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,	PANIC_BUTTON_CODE,
												PANIC_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,	PANIC_BUTTON_CODE,
												PANIC_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,	LEFT_CONTROL_BUTTON_CODE,
												LEFT_CONTROL_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,	LEFT_CONTROL_BUTTON_CODE,
												LEFT_CONTROL_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,	RIGHT_CONTROL_BUTTON_CODE,
												RIGHT_CONTROL_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,	RIGHT_CONTROL_BUTTON_CODE,
												RIGHT_CONTROL_BUTTON_NAME));
		
	}
	
	// associating key codes with key names
	public static final Map<Integer,String> keyCode2KeyName = new HashMap<Integer, String>();
	static {
		// Uses the key codes 1 to 3 as keys, which are the source channels registered in init. A
		// lookup for any other channel returns null, so the event carries a null name.
		keyCode2KeyName.put(Util.intValueOf(PANIC_BUTTON_CODE),
										PANIC_BUTTON_NAME);
		keyCode2KeyName.put(Util.intValueOf(LEFT_CONTROL_BUTTON_CODE),
										LEFT_CONTROL_BUTTON_NAME);
		keyCode2KeyName.put(Util.intValueOf(RIGHT_CONTROL_BUTTON_CODE),
										RIGHT_CONTROL_BUTTON_NAME);
	}
	
	
	// *** end of common ***
	
	
	/**
	 * Encapsulation command parsed from raw data bytes.
	 */
	class EncapsulationCommand {

		/**
		 * Indicates the source endpoint of the encapsulation command
		 */
		int srcEndPoint;
		
		/**
		 * Indicates the destination endpoint of the encapsulation command
		 */
		int dstEndPoint;
		
		/**
		 * Indicates the command class of the encapsulation command
		 */
		int cmdClass;
		
		/**
		 * Indicates the command id of the encapsulation command
		 */
		int command;
		
		/**
		 * Contains command parameters of the encapsulation command
		 */
		byte[] params;
		
		/**
		 * Needs at least four bytes, or indexing throws ArrayIndexOutOfBoundsException. For
		 * example, {0x81, 0x02, 0x20, 0x01, 0xFF} gives source 1 (the top bit is masked off),
		 * destination 2, class 32, command 1 and params {-1}.
		 */
		public EncapsulationCommand(byte[] data) {
			srcEndPoint = data[0] & 0x7F;
			dstEndPoint = data[1] & 0xFF;
			cmdClass = data[2] & 0xFF;
			command = data[3] & 0xFF;
			// With exactly four bytes there are no parameters, so params stays null instead of
			// becoming an empty array.
			if(data.length > 4) {
				params = new byte[data.length - 4];
				System.arraycopy(data, 4, params, 0, params.length);
			} else {
				params = null;
			}
		}
		
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("source: ").append(srcEndPoint);
			sb.append(", dest: ").append(dstEndPoint);
			sb.append(", cmdClass: ").append(cmdClass);
			sb.append(", cmd: ").append(command);
			// Shows only the first parameter byte as a signed number, and prints "null" when
			// params is absent.
			String param = (params == null)? null : "" + params [0];
			sb.append(", params[0]: ").append(param);
			return sb.toString();
		}
	}
	
	/**
	 * Reports the generic KeyInput interface as the device class, not PanicButtonKeyInput.
	 */
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}
	
	
	/**
	 * Empty, because the device only reports key presses and has no set-then-get cycle.
	 */
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	
	
	
	// ********* In/Out methods of Logical Object ************
	
	/**
	 * Initializes the logical object of the class.
	 */
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
														throws ZWaveInsufficientInformationException,
																	ZWaveUnsupportedDeviceException {
		// The base initialisation runs first. The listener is registered only if it returns
		// without throwing.
		super.init(zWaveNetworkAccess);
		
		
		if (logger.enabled) {
			logger.trace_debug_new("PanicButtonEmulation.java", 76, 6, "Initializing - PanicButton", new Object[0]);
		}
		
		// add msg listener (for getting statuses from the remote) on channels 1..3, Basic (0x20) commands
		msgListenerConfig = new MessageListenerConfiguration(new int[]{1,2,3}, 0x0, new int[]{ 0x20 });
		// After this call, messagesReceived receives the matching messages. The channel numbers 1,
		// 2 and 3 line up with the key codes in keyCode2KeyName.
		zwNetAccess.setListener(this, msgListenerConfig);
		

	}
	
	
	/**
	 * Has nothing to read, since events come only from incoming messages.
	 */
	public void doFakeInitialRead() {
	}
	
	
	/**
	 * No initial state is fetched, for the same reason.
	 */
	public void doInitialRead() {
	}
	
	
	/**
	 * Polling does nothing. Keys are reported only when the device sends them.
	 */
	public void poll() throws Exception {
	}

	
	
	
	/**
	 * Handles each message separately. The only messages that produce events have a command id of
	 * 0x20, a first parameter of 1, and a second parameter of 0xFF or 0x00.
	 */
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		byte[] data;
		ZWaveMessage msg;
		
		// process all incoming messages
		for (Iterator<ZWaveMessage> it=messages.iterator(); it.hasNext(); ) {
			msg = it.next();
			
			// data[0] is read only after the command id check succeeds. data[1] is then read
			// unchecked, so a matching message needs at least two parameter bytes.
			data = msg.getParameters();
			
			// Basic (0x20) command with 1st parameter 0x01 (Set)
			if (msg.getCmdId() == 0x20 && data[0] == 1) {
				if (logger.enabled) logger.trace_debug_new("PanicButtonEmulation.java", 160, 7, "Command: BASIC_SET ",
						new Object[0]);
					
					// the source channel identifies the key
					int keyCode = msg.getSourceChannel();
					// The source channel doubles as the key code. For example, channel 2 gives
					// code 2 and the name "Lock".
					String keyName = keyCode2KeyName.get(Util.intValueOf(keyCode));
					
					// A key press is indicated by a value of 0xff in the 2nd parameter byte, and
					// a key release is indicated by a value of 0x00 in the 2nd parameter byte.
					switch (data[1]) {
					
						// One press message produces a complete PRESSED then RELEASED pair. For
						// example, channel 1 with parameters {1, 0xFF} emits PRESSED(1, "SOS")
						// followed by RELEASED(1, "SOS").
						case KEY_PRESSED:
							if (logger.enabled) logger.trace_debug_new("PanicButtonEmulation.java", 168, 7, "PanicButton.EvtHandler",
									new Object[]{"messagesReceived", "KEY_PRESSED"});
							
							KeyInputEvent pressedKeyEvt = new KeyInputEvent(KeyInputAction.PRESSED, keyCode, keyName);
							zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
							
							KeyInputEvent releasedKeyEvt = new KeyInputEvent(KeyInputAction.RELEASED, keyCode, keyName);
							zwNetAccess.deviceClassObjectPropertyChanged("event", releasedKeyEvt);
							
							// continue skips the unexpected-message trace below, because this
							// message has been handled.
							continue;
							
						// A separate release message emits only a RELEASED event, so listeners can
						// see a second release after the pair sent on press.
						case KEY_RELEASED:
							if (logger.enabled) logger.trace_debug_new("PanicButtonEmulation.java", 185, 7, "PanicButton.EvtHandler",
									new Object[]{"messagesReceived", "KEY_RELEASED"});
							KeyInputEvent releasedKeyEvt2 = new KeyInputEvent(KeyInputAction.RELEASED, keyCode, keyName);
							zwNetAccess.deviceClassObjectPropertyChanged("event", releasedKeyEvt2);
							
							continue;
							
						// Any other second byte produces no event. The message is only traced.
						default:
							if (logger.enabled) logger.trace_debug_new("PanicButtonEmulation.java", 195, 7, " Unrecognized BASIC_SET with 1st parameter: %s",
									new Object[]{Byte.valueOf(data[0])});
							continue;
							
						} // end switch
			}
			
			// Reached only by messages that failed the command id or first-parameter test above.
			if (logger.enabled) logger.trace_debug_new("PanicButtonEmulation.java", 200, 7, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
					new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
		
		}
		
		return;

	}
	
	
	/**
	 * Does nothing on a node information frame.
	 */
	public void processNIF() {
}

/**
 * Does nothing on wake-up.
 */
public void processWakeUp() {
}


/**
 * Returns a read-only view of the shared static set of six events. Callers cannot add to or remove
 * from it.
 */
public Set<KeyInputEvent> getSupportedEvents() throws IOException {
	return Collections.unmodifiableSet(keyInputEvents);
}
	
	
	
	
}
