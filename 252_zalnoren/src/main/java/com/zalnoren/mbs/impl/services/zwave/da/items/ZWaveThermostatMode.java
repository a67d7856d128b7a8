/*
 * Exposes a thermostat mode command class as a device item that reads, sets and reports the mode
 * as the "mode" property. Raw mode ids from the device are always converted to the Mode enum
 * through ZWaveConversionUtil before being returned or published. Values arrive by direct reads,
 * after a set, on poll and wake-up, and through unsolicited reports in messagesReceived. As in the
 * other items, an initial read is stored and handed out once by getMode under the fsync lock. The
 * set of supported modes is built lazily from a bitmask and cached.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatMode;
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
import com.zalnoren.mbs.services.zwave.da.items.ThermostatMode;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

@ZWaveCommandClassId(CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE)
@ZWaveRequiredCommandClasses(CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE)
@ZWaveCommandClassVersion(value = Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(value = 2)
@LogSource
public class ZWaveThermostatMode extends ZWaveMetaDeviceClass implements ThermostatMode,MessageListener{

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatMode.class);
	
	private CCThermostatMode ccThermMode;
	
	/**
	 * True between an initial read (real or faked) and the getMode call that consumes it.
	 */
	private boolean isFirstGetMode = false;
	
	private Mode firstValue;
	
	/**
	 * Non-null when the initial read failed or was faked; getMode throws it once instead of a
	 * value.
	 */
	private IOException firstException = null;
	
	private final Object fsync = new Object();
	
	/**
	 * Null until initializeSupportedModes gets a non-null bitmask; afterwards an unmodifiable set
	 * that callers cannot change.
	 */
	private Set<ThermostatMode.Mode> supportedModes = null;
	
	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)	throws ZWaveInsufficientInformationException,
															  ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if(logger.enabled) {
			logger.trace_debug("Initializing - ZWaveThermostatMode");
		}
		
		this.ccThermMode = (CCThermostatMode) getCommandClass(CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE);
		
	    // Registered for command id 3, the only id messagesReceived handles.
	    this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 64, 
	    														  new int[] {3} );
	    zwNetAccess.setListener(this, msgListenerConfig);
	    
		// A failure here does not abort init; it is logged and getSupportedModes tries again on
		// first use.
		try {
			this.initializeSupportedModes();
		} catch (IOException ioe) {
			if(logger.enabled) {
				logger.trace_debug_throwable(ioe, "Could not initialize supported modes!");
			}
		}
	}
	
	@Override
	public void doInitialRead() {
		try {
			// Stored already converted to the enum, so getMode can return it unchanged.
			this.firstValue = ZWaveConversionUtil.modeIdToEnum(ccThermMode.getMode());
		} catch (IOException ioe) {
			this.firstException = ioe;
		} finally {
			this.isFirstGetMode = true;
		}
	}
	
	@Override
	public void doFakeInitialRead() {
		this.firstException = new IOException("Fake initial read Exception for sleeping device.");
		this.isFirstGetMode = true;
	}
	
	@Override
	public Mode getMode() throws IOException {
		// The result of the initial read is handed out once, then the device is queried
		if(isFirstGetMode) {
			synchronized (fsync) {
				// Re-checked under the lock so that racing callers cannot both receive the stored
				// result.
				if (isFirstGetMode) {
					try {
						if (firstException == null) {
							return this.firstValue;
						} else {
							throw this.firstException;
						}
					} finally {
						// Clears the stored result whether it was returned or thrown, so a failed
						// initial read is reported only once.
						isFirstGetMode = false;
						firstException = null;
						this.firstValue = null;
					}
				}
			}
		}
		
		int mode = ccThermMode.getMode();
		return ZWaveConversionUtil.modeIdToEnum(mode);
	}

	@Override
	public void setMode(Mode mode) throws IOException {
		// Checked before any device traffic, so a null mode never reaches the command class.
		if(mode == null) {
			throw new IllegalArgumentException("Mode cannot be null!");
		}
		// The enum's numeric value is what is written to the device.
		ccThermMode.setMode(mode.getValue());
		// getAfterSet comes from the base class; this class's doGetAfterSet reads the mode back
		// and publishes it as "mode".
		getAfterSet();
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		int resMode = ccThermMode.getMode();
		this.zwNetAccess.deviceClassObjectPropertyChanged("mode", ZWaveConversionUtil.modeIdToEnum(resMode));
	}
	
	@Override
	public Set<Mode> getSupportedModes() throws IOException {
		// Lazy retry for the case where init could not fetch the supported modes; an IOException
		// here reaches the caller.
		if(this.supportedModes == null) {
			this.initializeSupportedModes();
		}
		// Can still be null if neither the cache nor the device supplied a bitmask.
		return this.supportedModes;
	}
	
	@Override
	public void poll() throws Exception {
		if(!(zwNetAccess.getDevice().isPlus())) {
			if(logger.enabled) {
				logger.trace_debug("DeviceClass: %s", getDeviceClassInterface());
			}
			int mode = ccThermMode.getMode();
			this.zwNetAccess.deviceClassObjectPropertyChanged("mode", ZWaveConversionUtil.modeIdToEnum(mode));
		}		
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return ThermostatMode.class;
	}
	
	@Override
	public void processWakeUp() {
		if((!this.zwNetAccess.getDevice().isPlus()) && (!this.zwNetAccess.isFullPollDisabled())) {
			try {
				// Unlike processWakeUp in the fan-state item, this reads the device directly, so a
				// pending initial-read result stays stored for the next getMode.
				ThermostatMode.Mode modeVal = ZWaveConversionUtil.modeIdToEnum(ccThermMode.getMode());
				this.zwNetAccess.deviceClassObjectPropertyChanged("mode", modeVal);
			} catch (IOException e) {
				if(logger.enabled) {
					logger.trace_debug("Error while getting the thermostat mode!");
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
		this.ccThermMode = null;
	}
	
	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			if(msg.getCmdClass() == CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE && msg.getCmdId() == 3) {					
				byte[] params = msg.getParameters();
				if(params != null) {
					// Only the first parameter byte is parsed; messages with null parameters are
					// dropped silently.
					int thermMode = ccThermMode.parseMode(params[0]);
					zwNetAccess.deviceClassObjectPropertyChanged("mode",ZWaveConversionUtil.modeIdToEnum(thermMode));
				}
			
			} else {
				if(logger.enabled) {
					logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s",
									   msg.getCmdClass(), msg.getCmdId(), this);
				}
			}					
		}		
	}
	
	private void initializeSupportedModes() throws IOException {
		// The cached bitmask is preferred; the device is asked only when the cache has none.
		byte[] bitMask = this.ccThermMode.getCachedSupportedModes();
		if(bitMask == null) {
			bitMask = this.ccThermMode.getSupportedModes();
		}
		int[] modes = Util.parseBitmask(bitMask);
		// When both sources yield null the field stays unchanged, so a later getSupportedModes
		// call tries again.
		if(bitMask != null) {
			this.supportedModes = Collections.unmodifiableSet(ZWaveConversionUtil.idsToModesSet(modes));
		}
	}
}
