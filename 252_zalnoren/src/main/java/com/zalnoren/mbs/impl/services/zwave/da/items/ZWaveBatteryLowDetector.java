/*
 * Reports whether a Z-Wave device's battery is in the low-battery warning state, exposed as a
 * Detector whose "detected" value is true only when the battery level byte is 0xFF. init looks up
 * the battery command class, freezes the attribute map and registers this object as a message
 * listener, so battery reports (command 0x03) are pushed as "detected" property changes.
 * doInitialRead or doFakeInitialRead stores one result or exception that the next isDetected call
 * consumes exactly once; later calls query the device. poll and processWakeUp read through
 * isDetected and publish what they get.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBattery;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Meta-DeviceClass for Battery Low level.
 * Uses the {@link CCBattery} to retrieve information about the battery level.
 */
@ZWaveCommandClassId(CCBattery.COMMAND_CLASS_BATTERY)
@ZWaveRequiredCommandClasses({CCBattery.COMMAND_CLASS_BATTERY})
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveBatteryLowDetector extends ZWaveMetaDeviceClass implements Detector, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveBatteryLowDetector.class);

	// Set in init and cleared in dispose, so device reads after dispose fail with a
	// NullPointerException.
	private CCBattery ccBatteryLevel;
	// Replaced by an unmodifiable view in initAttributes, so it can only be filled before that
	// call.
	private Map<String, Object> attributes;
	// Lock that makes sure only one isDetected caller consumes the cached initial result.
	private final Object sync = new Object();
	// Result of doInitialRead, valid only while isFirstIsDetectedCall is true.
	private boolean isLowBatteryAtFirst = false;
	private boolean isFirstIsDetectedCall = false;
	// Failure from doInitialRead, or the fake one from doFakeInitialRead, rethrown once by the
	// next isDetected.
	private IOException firstException = null;

	public ZWaveBatteryLowDetector() {
		this.attributes = new HashMap<String, Object>();
	}

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetector.init", "Initializing - ZWaveBatteryLowDetector");
		ccBatteryLevel = (CCBattery) getCommandClass(CCBattery.COMMAND_CLASS_BATTERY);
		initAttributes();
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 0x80, new int[] {});
		// From here on, reports matching this configuration are delivered to messagesReceived.
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	public boolean isDetected() throws IOException {
		// Unlocked check keeps later calls lock-free; the check is repeated under the lock so two
		// racing callers cannot both consume the cached value.
		if (isFirstIsDetectedCall) {
			synchronized (sync) {
				if (isFirstIsDetectedCall) {
					try {
						if (firstException != null) {
							throw firstException;
						}

						if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetector.isDetected", "isLowBatteryAtFirst: %b", isLowBatteryAtFirst);
						return isLowBatteryAtFirst;
					} finally {
						isFirstIsDetectedCall = false;
						firstException = null;
					}
				}
			}
		}

		int batteryLevel = ccBatteryLevel.get();
		return isLowBattery(batteryLevel);
	}

	public Class<?> getDeviceClassInterface() {
		return Detector.class;
	}

	protected void doGetAfterSet(int cmd, int version) throws Exception {}

	public void processWakeUp() {
		if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetector.processWakeUp", " ");
		// Wake-ups of Plus devices, or of any device with full polling disabled, publish nothing
		// here.
		if (this.zwNetAccess.getDevice().isPlus() || this.zwNetAccess.isFullPollDisabled()) {
			if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetected.processWakeUp", "skipped wake up processing for zwave plus device");
			return;
		}
		try {
			boolean lowBatteryStatus = isDetected();
			// The value may be the cached initial result if this is the first isDetected call.
			zwNetAccess.deviceClassObjectPropertyChanged("detected", new Boolean(lowBatteryStatus));
		} catch (IOException e) {
			// A failed read is only logged, and no property change is sent.
			if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetected.processWakeUp", e, "Error getting the current battery level!");
		}
	}

	public void processNIF() {

	}

	// The finally sets the flag whether the read succeeded or not, so the next isDetected returns
	// the stored result or throws the stored exception.
	public void doInitialRead() {
		try {
			int batteryLevel = ccBatteryLevel.get();
			isLowBatteryAtFirst = isLowBattery(batteryLevel);
		} catch (IOException ioe) {
			firstException = ioe;
		} finally {
			isFirstIsDetectedCall = true;
		}
	}

	public void doFakeInitialRead() {
		// Makes the next isDetected throw instead of querying the device.
		firstException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstIsDetectedCall = true;
	}

	public void poll() throws Exception {
		if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetector.poll", "DeviceClass: %s", getDeviceClassInterface());

		// Unlike processWakeUp, a read failure propagates to the caller of poll.
		boolean isLowBattery = isDetected();
		zwNetAccess.deviceClassObjectPropertyChanged("detected", new Boolean(isLowBattery));
	}

	public void dispose() {
		super.dispose();
		ccBatteryLevel = null;
	}

	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		int batteryLevel;
		for (ZWaveMessage msg : messages) {
			// battery report
			if (msg.getCmdClass() == CCBattery.COMMAND_CLASS_BATTERY && msg.getCmdId() == (byte) 0x03) {
				if (msg.getParameters() != null) {
					// Parameter bytes are signed, so a level of 0xFF arrives here as -1;
					// isLowBattery masks it back to 255 and reports low.
					batteryLevel = msg.getParameters()[0];
					zwNetAccess.deviceClassObjectPropertyChanged("detected", isLowBattery(batteryLevel));
				} else {
					logger.trace_warning("ZWaveMessage with null parameters received: %s", msg);
				}
			} else {
				if (logger.isTraceDebugEnabled()) logger.traceDebug("ZWaveBatteryLowDetected.messagesReceived", "Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

	// Must run only once, because a second put would hit the unmodifiable map.
	private void initAttributes() {
		attributes.put("da.detector.detects", "battery-low");
		attributes = Collections.unmodifiableMap(attributes);
	}

	public Map<String, ?> getAttributes() {
		return attributes;
	}

	// a battery level of 0xFF signals a low battery warning
	private boolean isLowBattery(int value) {
		// Masking makes signed and unsigned forms match: -1 and 255 both give true, while a level
		// of 100 gives false.
		return ((value & 0xFF) == 0xFF);
	}
}
