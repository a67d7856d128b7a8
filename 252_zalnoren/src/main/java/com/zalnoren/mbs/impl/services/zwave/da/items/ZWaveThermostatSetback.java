/*
 * Exposes a thermostat setback command class (id 71) as a device item whose override state is
 * read, written and published as the "state" property. Each two-byte setback report is decoded the
 * same way into an OverrideState: the first byte as an unsigned type, the second as the state.
 * Reports come from getState, from a read-back after setState, from poll and wake-up, and from
 * unsolicited messages. An initial read is stored and handed out once by getState under the fsync
 * lock.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetback;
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
import com.zalnoren.mbs.services.zwave.da.items.ThermostatSetback;
import com.zalnoren.mbs.services.zwave.da.items.data.OverrideState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(71)
@ZWaveRequiredCommandClasses(71)
@ZWaveCommandClassVersion(value = Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(value = 1)
@LogSource
public class ZWaveThermostatSetback extends ZWaveMetaDeviceClass implements ThermostatSetback,MessageListener{
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatSetback.class);
	
	private CCThermostatSetback ccThermSetback;
	
	/**
	 * True between an initial read (real or faked) and the getState call that consumes it.
	 */
	private boolean isFirstReportGet = false;
	
	private OverrideState firstState = null;
	
	/**
	 * Non-null when the initial read failed or was faked; getState throws it once instead of a
	 * value.
	 */
	private IOException firstException = null;
	
	private final Object fsync = new Object();

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)	throws ZWaveInsufficientInformationException, 
																  ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if(logger.enabled) {
			logger.trace_debug("Initializing - ZWaveThermostatSetback");
		}
		
		this.ccThermSetback = (CCThermostatSetback) getCommandClass(71);
			
		// Registered for command id 3, the only id messagesReceived processes.
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 71, 
																  new int[] {3} );
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	@Override
	public OverrideState getState() throws IOException {
		// The result of the initial read is handed out once, then the device is queried
		if(isFirstReportGet) {
			synchronized (fsync) {
				// Re-checked under the lock so that only one of several racing callers receives
				// the stored result.
				if (isFirstReportGet) {
					try {
						if (firstException == null) {
							return this.firstState;
						} else {
							throw this.firstException;
						}
					} finally {
						// Clears the stored result whether it was returned or thrown, so a failed
						// initial read is reported only once.
						isFirstReportGet = false;
						firstException = null;
						this.firstState = null;
					}
				}
			}
		}
		
		byte[] setbackParams = this.ccThermSetback.getSetback();
		// Byte 0 is masked to an unsigned type while byte 1 passes through signed; a report {0x82,
		// 0x05} becomes type 130, state 5.
		OverrideState setback =  new OverrideState(setbackParams[0] & 0xFF, setbackParams[1]);
		if(logger.enabled) {
			logger.trace_debug("get setback: %s",setback);
		}
		return setback;
	}
	
	@Override
	public void setState(OverrideState thermostatSetback) throws IOException {
		// Invalid input is rejected before anything is sent to the device.
		validateInput(thermostatSetback);
		if(logger.enabled) {
			logger.trace_debug("get first setback: %s",thermostatSetback);
		}
		// The type is narrowed to a byte; validateInput has already limited it to 0..2, so no bits
		// are lost.
		ccThermSetback.setSetback((byte) thermostatSetback.getType(),thermostatSetback.getState());
		getAfterSet();		
	}
	
	@Override
	protected void doGetAfterSet(int cmd, int version)throws Exception {
		// Reads the setback back from the device and publishes it, so listeners see what the
		// device actually stored.
		byte[] params = ccThermSetback.getSetback();
		propertyStateChanged(params);
	}
	
	@Override
	public void doInitialRead() {
		try {
			byte[] firstReport = ccThermSetback.getSetback();
			// Decoded exactly as in getState, so the stored value matches a live read.
			this.firstState = new OverrideState(firstReport[0] & 0xFF, firstReport[1]);
		} catch (IOException ioe) {
			this.firstException = ioe;
		} finally {
			this.isFirstReportGet = true;
		}
	}
		
	@Override
	public void doFakeInitialRead() {
		// firstState stays null; the primed exception makes the first getState fail without
		// contacting the device.
		this.firstException = new IOException("Fake initial read Exception for sleeping device.");
		this.isFirstReportGet = true;		
	}
	
	@Override
	public void poll() throws Exception {
		// Devices reporting isPlus are skipped; all others are read and published on each poll.
		if(!(zwNetAccess.getDevice().isPlus())) {
			if(logger.enabled) {
				logger.trace_debug("DeviceClass: %s", getDeviceClassInterface());
			}
			byte[] report = this.ccThermSetback.getSetback();
			propertyStateChanged(report);
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return ThermostatSetback.class;
	}
	
	@Override
	public void processWakeUp() {
		if((!this.zwNetAccess.getDevice().isPlus()) && (!this.zwNetAccess.isFullPollDisabled())) {
			try {
				// Reads the device directly, so a pending initial-read result remains for the next
				// getState.
				byte[] report = this.ccThermSetback.getSetback();
				propertyStateChanged(report);
			} catch (IOException e) {
				if(logger.enabled) {
					logger.trace_debug("Error while getting the Override value!");
				}
			}	
		}
	}
	
	@Override
	public void processNIF() {
	}
	
	@Override
	public void dispose() {
		super.dispose();
		this.ccThermSetback = null;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			if(msg.getCmdClass() == 71 && msg.getCmdId() == 3) {					
				byte[] params = msg.getParameters();
				if(params != null) {
					propertyStateChanged(params);
				} else {
					// This warning is written regardless of logger.enabled, unlike the debug
					// output around it.
					logger.trace_warning("ZWaveMessage with null parameters received: %s",msg);	
				}
				
			} else {
				if(logger.enabled) {
					logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s",
									   msg.getCmdClass(), msg.getCmdId(), this);
				}
			}					
		}
	
	}
	
	/**
	 * Shared decoding and publishing step for poll, wake-up, read-back after set and incoming
	 * reports.
	 */
	private void propertyStateChanged(byte[] params) {
		OverrideState setbackState =  new OverrideState(params[0] & 0xFF, params[1]);
		zwNetAccess.deviceClassObjectPropertyChanged("state", setbackState);
	}
	
	// Type must be 0..2; states 0x7b..0x7e are rejected
	private void validateInput(OverrideState state) {
		// Null is checked first because the range checks below call getters on the argument.
		if(state == null) {
			throw new IllegalArgumentException("Override cannot be null!");
		}
		if(state.getType() < 0 || state.getType() > 2) {
			throw new IllegalArgumentException("Invalid type!");
		}
		if(state.getState() >= 0x7b && state.getState() <= 0x7e) {
			throw new IllegalArgumentException("Invalid state!");
		}
	}
}
