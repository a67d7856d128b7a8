/*
 * Exposes a thermostat's fan-mode command class as a ThermostatFanMode item: reading and setting
 * the mode, listing supported modes, and publishing "mode" property changes. init gets the
 * command-class object, registers for command 3 reports of class 68, and tries to build the
 * supported-mode set. The first getMode after doInitialRead or doFakeInitialRead returns the
 * stored result once. Later getMode calls, the re-read after setMode, poll and processWakeUp query
 * the device, and the last two do so only when the device's isPlus is false.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanMode;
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
import com.zalnoren.mbs.services.zwave.da.items.ThermostatFanMode;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

@ZWaveCommandClassId(CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE)
@ZWaveRequiredCommandClasses(CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE)
@ZWaveCommandClassVersion((int) 0x80000000L)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveThermostatFanMode extends ZWaveMetaDeviceClass implements ThermostatFanMode, MessageListener {

	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatFanMode.class);
	private CCThermostatFanMode ccFanMode;
	private boolean isFirstGetFanMode = false;
	/**
	 * Mode stored by doInitialRead; it is meaningful only while isFirstGetFanMode is true and
	 * firstException is null, and getMode resets it to 0 once consumed.
	 */
	private int firstValue;
	private IOException firstException = null;
	/**
	 * Unmodifiable set of mode ids. It stays null until a bitmask is read and parses to ids, and
	 * getSupportedModes retries while it is null.
	 */
	private Set<Integer> supportedModes = null;


	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) logger.trace_debug_new("ZWaveThermostatFanMode.java", 55, 9, "Initializing - ZWaveThermostatFanMode", new Object[0]); //$NON-NLS-1$

		this.ccFanMode = (CCThermostatFanMode) this
		.getCommandClass(CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE);
		this.msgListenerConfig = new MessageListenerConfiguration(
				getMessageListenerChannels(), 68, new int[] {
						3
				});
		zwNetAccess.setListener(this, msgListenerConfig);
		
		// A failure here is only logged; supportedModes stays null and getSupportedModes retries
		// when asked.
		try {
			initializeSupportedModes();
		} catch (final IOException ioe) {
			if (logger.enabled) logger.trace_debug_new("ZWaveThermostatFanMode.java", 68, 9, ioe, "Could not initialize supported modes!", new Object[0]); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the interface's fully qualified name, which poll passes to its log message.
	 */
	public String getDeviceClass() {
		return ThermostatFanMode.class.getName();
	}

	@Override
	public void doInitialRead() {
		// The finally block sets the flag whether or not the read threw, so the next getMode
		// receives either this value or the exception.
		try {
			firstValue = ccFanMode.getMode();
		} catch (IOException e) {
			firstException = e;
		} finally {
			isFirstGetFanMode = true;
		}
	}

	@Override
	public void doFakeInitialRead() {
		firstException = new IOException(
				"Fake initial read Exception for sleeping device."); //$NON-NLS-1$
		isFirstGetFanMode = true;
	}

	private final Object fsync = new Object();

	@Override
	public int getMode() throws IOException {
		// The inner test under fsync lets a single caller consume the stored result. The finally
		// block clears the flag, exception and value on both the return and throw paths.
		if (isFirstGetFanMode) {
			synchronized (fsync) {
				if (isFirstGetFanMode) {
					try {
						if (firstException != null) {
							throw firstException;
						} else {
							return firstValue;
						}
					} finally {
						isFirstGetFanMode = false;
						firstException = null;
						firstValue = 0;
					}
				}
			}
		}
		return ccFanMode.getMode();
	}

	@Override
	public void setMode(int mode) throws IOException {
		ccFanMode.setMode(mode);
		// doGetAfterSet ignores its cmd and retryCount arguments and always re-reads and publishes
		// the mode.
		getAfterSet();
	}

	@Override
	protected void doGetAfterSet(int cmd, int retryCount) throws Exception {

		int resMode = ccFanMode.getMode();
		this.zwNetAccess.deviceClassObjectPropertyChanged("mode", //$NON-NLS-1$
				new Integer(resMode));
	}

	@Override
	public Set<Integer> getSupportedModes() throws IOException {
		// After a failed read in init, the first call here retries and lets the IOException reach
		// the caller. The result can still be null if no bitmask or no ids come back.
		if (supportedModes == null) {
			initializeSupportedModes();
		}
		return supportedModes;
	}

	@Override
	public void poll() throws Exception {
		// Skipped when the device reports isPlus; otherwise each poll reads and publishes the
		// mode, and read errors propagate to the caller.
		if (!zwNetAccess.getDevice().isPlus()) {
			if (logger.enabled) logger.trace_debug_new("ZWaveThermostatFanMode.java", 153, 12, "DeviceClass: %s", //$NON-NLS-1$
					new Object[]{getDeviceClass()});

			int mode = ccFanMode.getMode();
			this.zwNetAccess.deviceClassObjectPropertyChanged("mode", //$NON-NLS-1$
					new Integer(mode));
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return ThermostatFanMode.class;
	}

	@Override
	public void processWakeUp() {
		// Also skipped when full polling is disabled; unlike poll, a read error here is logged and
		// not thrown.
		if (!zwNetAccess.getDevice().isPlus() && !zwNetAccess.isFullPollDisabled()) {
			try {
				Integer modeVal = new Integer(ccFanMode.getMode());
				this.zwNetAccess.deviceClassObjectPropertyChanged("mode", modeVal); //$NON-NLS-1$
			} catch (IOException e) {
				if (logger.enabled) logger.trace_debug_new("ZWaveThermostatFanMode.java", 175, 14, e, "Error while getting the fan mode!", new Object[0]); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void processNIF() {
		// not applicable

	}

	@Override
	public void dispose() {
		super.dispose();
		// Runs after the base cleanup; from then on, methods that use ccFanMode can no longer
		// reach the device.
		ccFanMode = null;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object ctx) {

		for (ZWaveMessage msg : messages) {

			if (msg.getCmdClass() == CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE && msg.getCmdId() == 3) {
				byte[] params = msg.getParameters();
				// Only a null payload is skipped; the first byte is decoded by the command class's
				// parseMode and published as "mode".
				if (params != null) {
					int fanMode = ccFanMode.parseMode(params[0]);
					this.zwNetAccess.deviceClassObjectPropertyChanged("mode", new Integer(fanMode)); //$NON-NLS-1$
				}
				
			}else{
				 if (logger.enabled) logger.trace_debug_new("ZWaveThermostatFanMode.java", 206, 11, "Unexpected message with CC: %d, command id: %d, received by listener: %s", //$NON-NLS-1$
		                		new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});

			}
		}
	}

	private void initializeSupportedModes()
			throws IOException {
		// Uses the bitmask the command class has already cached; null means none is cached, so the
		// device is asked.
		byte[] bitMask = ccFanMode.getCachedSupportedModes();
		if (bitMask == null) {
			bitMask = ccFanMode.getSupportedModes();
		}
		if (bitMask != null) {
			// Util.parseBitmask converts the bitmask into an id array. The resulting set is
			// wrapped as unmodifiable, so callers of getSupportedModes cannot change it.
			int[] ids = Util.parseBitmask(bitMask);
			if (ids != null) {
				supportedModes = Collections.unmodifiableSet(Util.intArrayToSetOfIntegers(ids));
			}
		}
	}

}
