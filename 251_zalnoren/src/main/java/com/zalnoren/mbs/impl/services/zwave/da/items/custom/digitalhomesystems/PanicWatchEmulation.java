/*
 * Turns Z-Wave Basic Set messages from a single-button panic watch into KeyInput events for the
 * SOS key. init registers a listener for command class 0x20 on the channels given by the inherited
 * getMessageListenerChannels. messagesReceived filters again by command class and command id, then
 * calls pressKey or releaseKey, which report through zwNetAccess under the property "event". A
 * press always yields a PRESSED and RELEASED pair, and a release yields one more RELEASED. The
 * read, poll, node-info and wake-up hooks do nothing.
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
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Emulation for the Digital Home Systems Panic Watch Keypad
 * 
 * 
 */
@ZWaveManufacturerId(138)
@ZWaveProductTypeId(21)
@ZWaveProductId(0)
@LogSource
public class PanicWatchEmulation extends ZWaveMetaDeviceClass
implements PanicWatchKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(PanicWatchEmulation.class);
	
	
	//--------------------- common ---------------------------------------
	/*
	 * EventHandler-related
	 */
	private static final byte KEY_PRESSED = (byte) -1; // 0xFF
	/**
	 * 0xFF is read as the signed byte -1, which is why KEY_PRESSED holds -1 and not 255.
	 */
	private static final byte KEY_RELEASED = 0;
	
	// *** Supported KeyInput properties ***
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		// Lists the only two events this device can emit, both for key code 1, "SOS".
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED,	PANIC_BUTTON_CODE,
												PANIC_BUTTON_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED,	PANIC_BUTTON_CODE,
												PANIC_BUTTON_NAME));
		
	}
	
	
	// *** end of common ***
	
	
	
	public Class<?> getDeviceClassInterface() {
		// Reports the generic KeyInput interface, not PanicWatchKeyInput.
		return KeyInput.class;
	}
	
	
	/**
	 * Empty, because the watch only reports presses and nothing is set.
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
			logger.trace_debug_new("PanicWatchEmulation.java", 64, 6, "Initializing - PanicWatch", new Object[0]);
		}
		
		// add msg listener (for getting statuses from the remote) for the Basic (0x20) command class
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 0x20, new int[]{});
		// Unlike the keypad, this passes 0x20 as the second argument and an empty array as the
		// third, with the channels taken from the superclass.
		zwNetAccess.setListener(this, msgListenerConfig);
		

	}
	
	
	
	
	/**
	 * Emits only RELEASED for key 1. It is used when the watch reports 0x00.
	 */
	private void releaseKey(){
		KeyInputEvent releasedKeyEvt = new KeyInputEvent(KeyInputAction.RELEASED, PANIC_BUTTON_CODE,
				PANIC_BUTTON_NAME);
		zwNetAccess.deviceClassObjectPropertyChanged("event", releasedKeyEvt);
	}
	
	/**
	 * Emits PRESSED and then RELEASED at once, so a consumer sees a full click from one press
	 * message.
	 */
	private void pressKey(){
		KeyInputEvent pressedKeyEvt = new KeyInputEvent(KeyInputAction.PRESSED, PANIC_BUTTON_CODE,
				PANIC_BUTTON_NAME);
		zwNetAccess.deviceClassObjectPropertyChanged("event", pressedKeyEvt);
		
		KeyInputEvent releasedKeyEvt = new KeyInputEvent(KeyInputAction.RELEASED, PANIC_BUTTON_CODE,
				PANIC_BUTTON_NAME);
		zwNetAccess.deviceClassObjectPropertyChanged("event", releasedKeyEvt);
	}
	
	
	
	
	
	/**
	 * Polling does nothing, because events arrive only through messagesReceived.
	 */
	public void poll() throws Exception {
	}
	
	
	
	
	
	/**
	 * Dispatches on command class first, then on command id. Only class 0x20 with id 1 can produce
	 * events.
	 */
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		byte param;
		int command;
		
		ZWaveMessage msg;
		
		// process all incoming messages
		for (Iterator<ZWaveMessage> it=messages.iterator(); it.hasNext(); ) {
			
			msg = it.next();
			
			// command is reused here. It first holds the command class, and below it holds the
			// command id.
			command = msg.getCmdClass();
			
			switch (command) {
			
			
			case 0x20: // Basic command class
				
				command = msg.getCmdId();
				
				// The first parameter is read for every Basic message before the id is checked, so
				// each one needs at least one parameter byte.
				param = msg.getParameters()[0];
				
				if (logger.enabled) logger.trace_debug_new("PanicWatchEmulation.java", 117, 7, "encapsulated command: BASIC_SET ",
		                new Object[0]);
				
				// Only id 1 is acted on. Other Basic commands are traced above and then dropped.
				if (command == 1){ // Basic Set
					
					switch (param) {
					
					// For example, a Basic Set with parameter 0xFF emits PRESSED(1, "SOS") and
					// then RELEASED(1, "SOS").
					case KEY_PRESSED:
						if (logger.enabled) logger.trace_debug_new("PanicWatchEmulation.java", 127, 7, "KEY_PRESSED",
				                new Object[0]);
						pressKey();
						break;
						
					// Parameter 0x00 emits only RELEASED(1, "SOS").
					case KEY_RELEASED:
						if (logger.enabled) logger.trace_debug_new("PanicWatchEmulation.java", 121, 7, "KEY_RELEASED",
				                new Object[0]);
						releaseKey();
						break;
						
					// Any other value is traced and produces no event.
					default:
						if (logger.enabled) logger.trace_debug_new("PanicWatchEmulation.java", 133, 7, "Unrecognized BASIC_SET with 1st parameter: %s",
								new Object[]{Byte.valueOf(param)});
						break;
						
					} // end switch
					//end if commands
				} 
				break;
			
			// Every command class other than Basic is traced as unexpected and ignored.
			default:
				
				if (logger.enabled) logger.trace_debug_new("PanicWatchEmulation.java", 138, 7, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
						new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
				break;
			
			}
			//end of switch zwave messages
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
 * Has no state to read at start-up.
 */
public void doInitialRead() {
}

/**
 * Does nothing, like doInitialRead.
 */
public void doFakeInitialRead() {
}


/**
 * Returns a read-only view of the shared static two-event set.
 */
public Set<KeyInputEvent> getSupportedEvents() throws IOException {
	return Collections.unmodifiableSet(keyInputEvents);
}
	
	
	
	
}
