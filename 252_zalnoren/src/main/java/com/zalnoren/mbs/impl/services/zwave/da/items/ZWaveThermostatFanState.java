/*
 * Wraps a thermostat fan-state command class as a read-only device item whose state is published
 * as the "state" property. The value reaches callers in three ways: getState on demand, poll and
 * wake-up refreshes, and unsolicited reports delivered to messagesReceived. The result of an
 * initial read (real or faked) is held in shared fields and handed out once by the next getState.
 * The fsync lock guards that one-time handoff.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanState;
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
import com.zalnoren.mbs.services.zwave.da.items.ThermostatFanState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE)
@ZWaveRequiredCommandClasses(CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE)
@ZWaveCommandClassVersion(value = Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(value = 2)
@LogSource
public class ZWaveThermostatFanState extends ZWaveMetaDeviceClass implements ThermostatFanState,MessageListener{
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatFanState.class);
	
	private CCThermostatFanState ccFanState;
	
	/**
	 * Set by doInitialRead or doFakeInitialRead and cleared by the first getState that consumes
	 * the stored result.
	 */
	private boolean isFirstGetState = false; 
	
	/**
	 * Value from the initial read; reset to 0 once it has been handed out.
	 */
	private int firstValue;
	
	/**
	 * Non-null when the initial read failed or was faked; getState throws it once in place of a
	 * value.
	 */
	private IOException firstException = null;
	
	private final Object fsync = new Object();
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)	throws ZWaveInsufficientInformationException,
															  ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if(logger.enabled) {
			logger.trace_debug("Initializing - ZWaveThermostatFanState");
		}
		// messagesReceived also uses this command-class object, so it is set before the listener
		// is registered on the next lines.
		this.ccFanState = (CCThermostatFanState) getCommandClass(CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE);
		// The listener is registered for command id 3, the only id messagesReceived acts on.
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 69, 
																  new int[] {3} );
		zwNetAccess.setListener(this, msgListenerConfig);
	}
	
	@Override
	public int getState() throws IOException {
		// The result of the initial read is handed out once, then the device is queried
		if(isFirstGetState) {
			synchronized (fsync) {
				// Re-checked under the lock so that when two callers race, only one gets the
				// stored result and the other queries the device.
				if (isFirstGetState) {
					try {
						if (firstException == null) {
							return this.firstValue;
						} else {
							throw this.firstException;
						}
					} finally {
						// Runs whether the stored value was returned or the stored exception
						// thrown, so a failed initial read surfaces exactly once.
						isFirstGetState = false;
						firstException = null;
						this.firstValue = 0;
					}
				}
			}
		}
		
		return ccFanState.getState();	
	}
	
	@Override
	public void doInitialRead() {
		try {
			this.firstValue = ccFanState.getState();
		} catch (IOException ioe) {
			this.firstException = ioe;
		} finally {
			this.isFirstGetState = true;
		}
	}
	
	@Override
	public void doFakeInitialRead() {
		// firstValue is left untouched; the primed exception makes the first getState fail at once
		// instead of contacting the device.
		this.firstException = new IOException("Fake initial read Exception for sleeping device.");
		this.isFirstGetState = true;
	}

	@Override
	public void poll() throws Exception {
		if(logger.enabled) {
			logger.trace_debug("DeviceClass: %s", getDeviceClassInterface());
		}
		// Devices reporting isPlus are skipped; all others are read and published each poll.
		if(!(zwNetAccess.getDevice().isPlus())) {
			int status = ccFanState.getState();
			zwNetAccess.deviceClassObjectPropertyChanged("state", status);
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return ThermostatFanState.class;
	}
	
	@Override
	public void processWakeUp() {
		if(!(this.zwNetAccess.getDevice().isPlus()) && (!this.zwNetAccess.isFullPollDisabled())) {
			try {
				// Goes through getState, so a pending initial-read result is consumed (or its
				// exception logged) before the device is queried again.
				Integer state = new Integer(this.getState());
				this.zwNetAccess.deviceClassObjectPropertyChanged("state", state);
			} catch (IOException e) {
				if(logger.enabled) {
					logger.trace_debug_throwable(e, "Error while getting the fan state!");
				}
			}	
		}
	}
	
	@Override
	public void processNIF() {
	}
	
	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// After this the object holds no command class, so it must not be used for device reads
		// any more.
		this.ccFanState = null;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			if(msg.getCmdClass() == CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE && msg.getCmdId() == 3) {
				byte[] params = msg.getParameters();
				if(params != null) {
					// Only the first parameter byte is parsed; a report with null parameters is
					// dropped without any log entry.
					int fanState = ccFanState.parseState(params[0]);
					this.zwNetAccess.deviceClassObjectPropertyChanged("state", fanState);
				}
			} else {
				if(logger.enabled) {
					logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
				}
			}					
		}				
	}
}
