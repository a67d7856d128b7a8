/*
 * Turns BASIC reports from one Merten push button, matched by the ids in the annotations, into key
 * input events. init registers the object as listener for command class 32. messagesReceived
 * decodes each BASIC_SET into a press or release of key 1. sendKeyEvent passes the event to the
 * network access object as an "event" property change.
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
import java.util.Set;

@ZWaveManufacturerId(0x7A)
@ZWaveProductTypeId(0x0002)
@ZWaveProductId(0x0001)
@LogSource
public class MertenPushButtonKeyInputDCO extends ZWaveMetaDeviceClass implements MertenPushButtonKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MertenPushButtonKeyInputDCO.class);
	
	/**
	 * Static, so every instance shares it. It holds exactly the two events that messagesReceived
	 * can emit, and getSupportedEvents exposes it only through a read-only view.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 1, "PushButton"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 1, "PushButton"));
	}
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
	        ZWaveUnsupportedDeviceException {
		
		// Called before the listener is built, because the next steps read
		// getMessageListenerChannels and zwNetAccess from the base class.
		super.init(zWaveNetworkAccess);
		
		if (logger.enabled)
			logger.trace_debug("Initializing - MertenPushButtonKeypadDCO");
		
		// Listen for the BASIC (0x20) commands
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 32, new int[] {});
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	private void sendKeyEvent(KeyInputAction eventType, int keyCode, String keyName) {
		KeyInputEvent keyEvent = new KeyInputEvent(eventType, keyCode, keyName);
		// Publishes through the same network access object that init registered this listener on.
		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}
	
	@Override
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			// Other command ids of class 32 fall through the switch with no event and no log.
			if(msg.getCmdClass() == 32) {
				switch(msg.getCmdId()) {
					// BASIC_SET: a non-zero value means the button is pressed
					case 1:
						// Masks the signed first parameter byte to 0..255. A byte of 0xFF arrives
						// as -1, becomes 255 and gives PRESSED; 0x00 stays 0 and gives RELEASED.
						// The message must carry at least one parameter byte.
						int value = 0xFF & msg.getParameters()[0];
						KeyInputAction eventType = (value != 0) ? KeyInputAction.PRESSED : KeyInputAction.RELEASED;
						sendKeyEvent(eventType, 1, "PushButton");
					break;
				}
			} else {
				if (logger.enabled)
					logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg
					            .getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// Empty, like the wake-up, NIF, initial read and poll hooks below. The class reads nothing
		// from the device and learns of presses only through messagesReceived.
		;
	}

	@Override
	public void processWakeUp() {
		;
		
	}

	@Override
	public void processNIF() {
		;
		
	}

	@Override
	public void doInitialRead() {
		;
		
	}

	@Override
	public void doFakeInitialRead() {
		;
		
	}

	@Override
	public void poll() throws Exception {
		;
		
	}

	@Override
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
