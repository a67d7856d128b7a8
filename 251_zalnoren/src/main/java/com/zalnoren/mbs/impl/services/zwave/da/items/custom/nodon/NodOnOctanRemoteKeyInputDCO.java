/*
 * Turns Central Scene notifications from a four-button NodOn Octan remote, matched by the
 * annotation ids, into key input events. init registers the object as listener for command class
 * 91. messagesReceived passes matching messages to handleCentralScene, which parses a notification
 * report and maps scene ids 1 to 4 onto the codes and names in NodOnRemoteKeyInput.
 * processCentralSceneButton picks events by key attribute and sends them through sendKeyEvent. It
 * uses the per-instance isLongPressed flag to turn repeated held-down reports into a single long
 * press.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The matching is based on:
 * 
 * <ul>
 * <li>NodOn Octan remote
 *      <ul>
 *      <li> manufacturer id: 0x165
 *      <li> product type id: 0x0002
 *      <li> product id: 0x0001
 *      </ul>
 * </ul>
 */
@ZWaveManufacturerId(0x165)
@ZWaveProductTypeId(0x0002)
@ZWaveProductId(0x0001)
@LogSource
public class NodOnOctanRemoteKeyInputDCO extends ZWaveMetaDeviceClass implements NodOnRemoteKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(NodOnOctanRemoteKeyInputDCO.class);
	
	/**
	 * One flag covers all four buttons. The first KEY_HELD_DOWN (2) sets it and only KEY_RELEASED
	 * (1) clears it, so three attribute-2 reports in a row yield one LONG_PRESSED.
	 */
	private boolean isLongPressed = false;
	
	/**
	 * Lists press, long press and release for each of the four buttons, twelve events in all,
	 * labelled with the _WS_NAME strings. The set is static, so all instances share it.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	static {
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_1_CODE, BUTTON_1_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_1_CODE, BUTTON_1_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_1_CODE, BUTTON_1_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_2_CODE, BUTTON_2_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_2_CODE, BUTTON_2_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_2_CODE, BUTTON_2_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_3_CODE, BUTTON_3_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_3_CODE, BUTTON_3_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_3_CODE, BUTTON_3_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, BUTTON_4_CODE, BUTTON_4_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, BUTTON_4_CODE, BUTTON_4_WS_NAME));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, BUTTON_4_CODE, BUTTON_4_WS_NAME));
	}
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
	        ZWaveUnsupportedDeviceException {
		
		super.init(zWaveNetworkAccess);
		
		if (logger.enabled)
			logger.trace_debug("Initializing - NodOnOctanRemoteKeypadDCO");
		
		// Listen for the CENTRAL_SCENE (0x5B) commands
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 91, new int[] {});
		zwNetAccess.setListener(this, msgListenerConfig);
	}
	
	public boolean getState() throws IOException {
		// Always throws, so callers learn of button activity only through the events that are
		// sent.
		throw new IOException("Unsupported operation!");
	}

	private void handleCentralScene(ZWaveMessage msg) {
		// Parsed from the raw parameter bytes; only sceneId and keyAttributes are used below.
		CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
		
		switch (notifReport.sceneId) {
		case 1:
			processCentralSceneButton(notifReport, BUTTON_1_CODE, BUTTON_1_NAME);
			break;
		case 2:
			processCentralSceneButton(notifReport, BUTTON_2_CODE, BUTTON_2_NAME);
			break;
		case 3:
			processCentralSceneButton(notifReport, BUTTON_3_CODE, BUTTON_3_NAME);
			break;
		case 4:
			processCentralSceneButton(notifReport, BUTTON_4_CODE, BUTTON_4_NAME);
			break;
		// Scene ids outside 1 to 4 produce no event, only a debug log.
		default:
			if (logger.enabled)
				logger.trace_debug("Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", notifReport.sceneId);
			break;
		}
	}
	
	private void processCentralSceneButton(CCCentralScene.NotificationReport notifReport, int buttonCode, String buttonName) {
		// KEY_PRESSED: send a KeyInput press and release event.
		if (notifReport.keyAttributes == 0) {
			if (logger.enabled)
				logger.trace_debug("key: %d , keyAttr: KEY_PRESSED", buttonCode);
			sendKeyEvent(KeyInputAction.PRESSED, buttonCode, buttonName);
			sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
		}

		// KEY_HELD_DOWN: send a KeyInput long press event.
		else if ((!isLongPressed) && (notifReport.keyAttributes == 2)) {
			if (logger.enabled)
				logger.trace_debug("key: %d , keyAttr: KEY_HELD_DOWN", buttonCode);
			isLongPressed = true;
			sendKeyEvent(KeyInputAction.LONG_PRESSED, buttonCode, buttonName);
		}
		
		// KEY_RELEASED: send a KeyInput release event.
		else if (notifReport.keyAttributes == 1) {
			if (logger.enabled)
				logger.trace_debug("key: %d, keyAttr: KEY_RELEASED", buttonCode);
			// Clearing the flag lets the next held-down report start a new long press. The release
			// is sent even if no long press came before it.
			isLongPressed = false;
			sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
		}
	}
	
	private void sendKeyEvent(KeyInputAction eventTypePressed, int buttonCode, String buttonName) {
		KeyInputEvent keyEvent = new KeyInputEvent(eventTypePressed, buttonCode, buttonName);
		// Sent events carry the _NAME strings, such as Circle for code 1, not the _WS_NAME strings
		// that getSupportedEvents lists.
		zwNetAccess.deviceClassObjectPropertyChanged("event", keyEvent);
	}
	
	@Override
	public Class<?> getDeviceClassInterface() {
		return KeyInput.class;
	}
	
	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			// Central Scene is the class registered in init.
			if(msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE) {
				handleCentralScene(msg);
			} else {
				if (logger.enabled)
					logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg
						            .getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// Empty, as are the wake-up, NIF, read and poll hooks; all input arrives through
		// messagesReceived.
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
