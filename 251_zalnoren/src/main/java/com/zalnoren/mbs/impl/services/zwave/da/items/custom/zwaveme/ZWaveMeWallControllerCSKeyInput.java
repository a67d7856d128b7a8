/*
 * Turns Central Scene Notification reports from a four-button wall controller into KeyInput
 * events. init registers this object as the listener for command 3 of command class 91.
 * messagesReceived parses each matching message into a NotificationReport and maps its scene id to
 * a button. processCentralSceneButton then chooses pressed, long-pressed or released from the key
 * attributes and emits the events through sendKeyEvent. A single pressedLong flag, shared by all
 * buttons, ensures a long hold is announced only once until a release arrives.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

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

@ZWaveManufacturerId(0x0115)
@ZWaveProductTypeId(0x0100)
@ZWaveProductId(0x0101)
@LogSource
public class ZWaveMeWallControllerCSKeyInput extends ZWaveMetaDeviceClass implements KeyFobKeyInput, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeWallControllerCSKeyInput.class);

	/**
	 * One flag covers all four buttons. While it is set, held-down reports from any button emit
	 * nothing, until a release report clears it.
	 */
	boolean pressedLong = false;
	/**
	 * Shared static set returned by getSupportedEvents. It covers keys 1 to 4, named exactly as
	 * messagesReceived names them.
	 */
	private static Set<KeyInputEvent> keyInputEvents = new HashSet<KeyInputEvent>();
	
	static {
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 1, "button 1"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 1, "button 1"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 1, "button 1"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 2, "button 2"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 2, "button 2"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 2, "button 2"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 3, "button 3"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 3, "button 3"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 3, "button 3"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.PRESSED, 4, "button 4"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.RELEASED, 4, "button 4"));
		keyInputEvents.add(new KeyInputEvent(KeyInputAction.LONG_PRESSED, 4, "button 4"));
	}
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);

		logger.trace_debug("Initializing - ZWaveMeWallControllerCSKeypad");
		
		// Central Scene command class, Notification command
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 91, new int[] {3});
		
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	/**
	 * For example, for scene 1 the reports 2, 2, 2, 1 yield LONG_PRESSED once and then RELEASED.
	 * Attribute 0 yields PRESSED and RELEASED together. Any other attribute value emits nothing.
	 */
	private void processCentralSceneButton(CCCentralScene.NotificationReport notifReport, int buttonCode, String buttonName) {
		// key attributes: 0 - pressed, 1 - released, 2 - held down
		if (notifReport.keyAttributes == 0) {
			logger.trace_debug("key: %d, keyAttr: KEY_PRESSED", buttonCode);
			sendKeyEvent(KeyInputAction.PRESSED, buttonCode, buttonName);
			sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);

		} else if (!pressedLong && notifReport.keyAttributes == 2) {
			logger.trace_debug("key: %d, keyAttr: KEY_HELD_DOWN", buttonCode);
			pressedLong = true;
			sendKeyEvent(KeyInputAction.LONG_PRESSED, buttonCode, buttonName);
		
		} else if (notifReport.keyAttributes == 1) {
			logger.trace_debug("key: %d, keyAttr: KEY_RELEASED", buttonCode);
			pressedLong = false;
			sendKeyEvent(KeyInputAction.RELEASED, buttonCode, buttonName);
		}
	}

	/**
	 * Each call sends one "event" property change through the inherited network access.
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
		// Both are assigned by the switch for each matching message before they are used.
		int buttonCode = 0;
		String buttonName = null;
		for (ZWaveMessage msg : messages) {
			// Messages that are not Central Scene Notifications are logged and skipped.
			if (msg.getCmdClass() == CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE && msg.getCmdId() == 3) {
				CCCentralScene.NotificationReport notifReport = new CCCentralScene.NotificationReport(msg.getParameters());
				logger.trace_debug("received CENTRAL_SCENE_NOTIFICATION, notifReport: %s", notifReport);

				// Scene ids 1 to 4 map to buttons 1 to 4. Ids 5 and 6 also map to buttons 3 and 4,
				// so sceneId 5 gives buttonCode 3.
				switch (notifReport.sceneId) {
				case 1:
					buttonCode = 1;
					buttonName = "button 1";
					break;
				case 2:
					buttonCode = 2;
					buttonName = "button 2";
					break;
				case 3:
				case 5:
					buttonCode = 3;
					buttonName = "button 3";
					break;
				case 4:
				case 6:
					buttonCode = 4;
					buttonName = "button 4";
					break;
				default:
					logger.trace_debug(" Unrecognized CENTRAL_SCENE_NOTIFICATION with sceneId: %d", notifReport.sceneId);
					// This return leaves the whole method, so any messages after an unrecognized
					// scene id in the same set are not handled.
					return;
				}
				processCentralSceneButton(notifReport, buttonCode, buttonName);
			} else
				logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
		}
	}

	/**
	 * These lifecycle hooks do nothing, because button events arrive only as device notifications.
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
	public void poll() throws Exception{
		// nothing
	}

	//@see KeyInput.getSupportedEvents()
	@Override
	public Set<KeyInputEvent> getSupportedEvents() throws IOException {
		// Returns a read-only view of the shared static set.
		return Collections.unmodifiableSet(keyInputEvents);
	}
}
