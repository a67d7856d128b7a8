/*
 * Exposes a thermostat's operating state as an integer "state" property. init obtains the
 * operating-state command class and registers a listener for command 3 reports of class 66 on the
 * device's channels. Callers get the state from a one-shot cached initial read in getState, a
 * direct query in poll for devices that are not "plus", a wake-up re-read, or unsolicited reports
 * parsed in messagesReceived. doGetAfterSet does nothing, because nothing is set through this
 * class.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatOperatingState;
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
import com.zalnoren.mbs.services.zwave.da.items.ThermostatState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

/**
 * Represents a device that supports Command Class THERMOSTAT_OPERATING_STATE.
 * It is implemented by other devices.
 */
@ZWaveCommandClassId(CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE)
@ZWaveRequiredCommandClasses(CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveThermostatState extends ZWaveMetaDeviceClass implements ThermostatState, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatState.class);

	private CCThermostatOperatingState ccThermState;

	/**
	 * When true, the next getState returns firstValue or throws firstException once instead of
	 * querying the device.
	 */
	private boolean isFirstGetState = false;

	/**
	 * Meaningful only while isFirstGetState is true; it is reset to 0 once handed out.
	 */
	private int firstValue;

	private IOException firstException = null;

	/**
	 * Lock that lets only a single caller take over the cached initial read.
	 */
	private final Object fsync = new Object();

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatState.java", 53, 7, "Initializing - ZWaveThermostatState", new Object[0]);
		}
		this.ccThermState = (CCThermostatOperatingState) getCommandClass(CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE);
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 66, new int[]{3});
		this.zwNetAccess.setListener(this, this.msgListenerConfig);
	}

	//ThermostatState Interface methods==========================
	@Override
	public int getState() throws IOException {
		if (this.isFirstGetState) {
			synchronized (this.fsync) {
				// Second check under the lock: concurrent callers that lose the race query the
				// device instead of reading the cache.
				if (this.isFirstGetState) {
					try {
						if (this.firstException != null) {
							throw this.firstException;
						}
						return this.firstValue;
					} finally {
						// Cleared in finally so the cached value or exception is used exactly
						// once; later calls go to ccThermState.getState().
						this.isFirstGetState = false;
						this.firstException = null;
						this.firstValue = 0;
					}
				}
			}
		}
		return this.ccThermState.getState();
	}
	//ThermostatState Interface methods==========================

	//ZWaveDeviceClassSpi Interface methods==========================
	@Override
	public void doInitialRead() {
		try {
			// The result or the failure is stored and the flag set in finally, so the next
			// getState sees one or the other.
			this.firstValue = this.ccThermState.getState();
		} catch (IOException ioe) {
			this.firstException = ioe;
		} finally {
			this.isFirstGetState = true;
		}
	}

	@Override
	public void doFakeInitialRead() {
		// A sleeping device is not queried; the next getState throws this exception once.
		this.firstException = new IOException("Fake initial read Exception for sleeping device.");
		this.isFirstGetState = true;
	}

	@Override
	public void poll() throws Exception {
		// If the device is a plus device - it will send unsolicited message and
		// the state will be processed by the message handler.
		if (!this.zwNetAccess.getDevice().isPlus()) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveThermostatState.java", 112, 9, "DeviceClass: %s", new Object[]{getDeviceClassInterface()});
			}
			// Queries the device directly rather than through getState, so a poll neither uses nor
			// consumes the cached initial read.
			int status = this.ccThermState.getState();
			this.zwNetAccess.deviceClassObjectPropertyChanged("state", new Integer(status));
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return ThermostatState.class;
	}

	@Override
	public void processWakeUp() {
		if (!this.zwNetAccess.getDevice().isPlus() && !this.zwNetAccess.isFullPollDisabled()) {
			try {
				// Unlike poll, this goes through getState and so can hand out the cached initial
				// read; on failure it logs and publishes nothing.
				Integer state = Integer.valueOf(getState());
				this.zwNetAccess.deviceClassObjectPropertyChanged("state", state);
			} catch (IOException e) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveThermostatState.java", 134, 11, "Error while getting the Thermostat state!", new Object[0]);
				}
			}
		}

	}

	@Override
	public void dispose() {
		super.dispose();
		this.ccThermState = null;
	}

	@Override
	public void processNIF() {
	}
	//ZWaveDeviceClassSpi Interface methods==========================

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// no get commands to be used!
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			// Anything other than a command 3 report of the operating-state class is logged and
			// skipped.
			if (msg.getCmdClass() != CCThermostatOperatingState.COMMAND_CLASS_THERMOSTAT_OPERATING_STATE || msg.getCmdId() != 3) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveThermostatState.java", 170, 8, "Unexpected message with CC: %d, command id: %d, received by listener: %s", new Object[]{Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
				}
				continue;
			}
			byte[] params = msg.getParameters();
			// Takes the state from the first parameter byte only; parseState maps that byte to the
			// integer that is published.
			int thermState = this.ccThermState.parseState(params[0]);
			this.zwNetAccess.deviceClassObjectPropertyChanged("state", new Integer(thermState));
		}

	}
}
