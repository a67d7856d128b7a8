package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.Detector;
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
import java.util.Set;

/**
 * This meta device class emulates a Detector for the custom door
 * bells/chimes, based on the Basic Report messages of the device.
 */
@ZWaveManufacturerId(0x0086)
@ZWaveProductTypeId(0x0904)
@ZWaveProductId(0x0038)
@LogSource
public class DoorBellBooleanStateEmulation extends ZWaveMetaDeviceClass
		implements Detector, MessageListener {
	/**
	 * Used device library specific logger.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			DoorBellBooleanStateEmulation.class);

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #init(com.zalnoren.mbs
	 *      .services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess)
	 */
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// The base init must run first, since it sets up zwNetAccess and the listener channels
		// used below.
		super.init(zWaveNetworkAccess);

		if (logger.enabled)
			logger.trace_debug_new(
					"DoorBellBooleanStateEmulation.java", 45, 5, "Initializing - DoorBellBooleanStateEmulation",
					new Object[0]);

		// Basic command class (0x20), Basic Report command (0x03)
		msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(),
				32,
				new int[] {3});
		// Register the read listener for the basic detector
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	/**
	 * The device is event based, so the state cannot be read.
	 *
	 * @see com.zalnoren.mbs.services.da.items.Detector#isDetected()
	 */
	public boolean isDetected() throws IOException {
		// No state is kept, so callers must follow the "detected" property changes instead of
		// reading it.
		throw new IOException("The device is event based!");
	}

	/**
	 * @see com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass
	 *      #getDeviceClassInterface()
	 */
	public Class<?> getDeviceClassInterface() {
		// This is what the device is exposed as, so it has to match the Detector interface the
		// class implements.
		return Detector.class;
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
		for (ZWaveMessage msg : messages) {

			// Only Basic Report messages carry the detector state
			if (msg.getCmdClass() == 32) {
				if (msg.getCmdId() == 3) {

					// Any nonzero report value counts as detected, e.g. 0xFF gives TRUE and 0x00
					// gives FALSE; the & 0xff mask keeps a negative byte from mattering. A report
					// with no parameters would throw here.
					zwNetAccess
							.deviceClassObjectPropertyChanged(
									"detected",
									(msg.getParameters()[0] & 0xff) != 0 ? Boolean.TRUE
											: Boolean.FALSE);
				}
			} else {
				// Reached only for a command class other than Basic; a Basic message with another
				// command id is dropped without a log entry.
				if (logger.enabled)
					logger.trace_debug_new("DoorBellBooleanStateEmulation.java", 116, 7,
							"Unexpected message with CC: %d, command id: %d, received by listener: %s",
							new Object[] {msg.getCmdClass(), msg.getCmdId(), this});
			}
		}
	}
}
