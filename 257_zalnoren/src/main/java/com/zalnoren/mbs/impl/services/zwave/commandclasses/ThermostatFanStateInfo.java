/*
 * Queries a Z-Wave node's thermostat fan operating state without keeping any cached data. store,
 * restore and toString do nothing, and fillCache returns false, so the only device traffic comes
 * from getState. getState sends a state get and decodes the matching report, throwing when a
 * different reply arrives.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanState;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the thermostat fan state command class
 */
@CommandClass(CCThermostatFanState.COMMAND_CLASS_THERMOSTAT_FAN_STATE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Fan State")
@PlaceHolder(false)
@LogSource
public class ThermostatFanStateInfo extends TZWaveCommandClass implements
		ClassInfoProvider, CCThermostatFanState{
	private static final ManagedLoggerV2 logger= new ManagedLoggerV2(ThermostatFanStateInfo.class);

	public ThermostatFanStateInfo(ZWaveCtrl ctrl, ZWaveDev zwdev, int ep, boolean isSecure) {
		super(ctrl, zwdev.zwdev, ep, isSecure);
	}
	
	@Override
	public void store(OutputStream os) throws IOException {			
	}

	@Override
	public void restore(InputStream is) throws IOException {			
	}

	@Override
	public boolean fillCache() throws IOException {
		return false;
	}

	@Override
	public StringBuffer toString(StringBuffer b) {		
		return b;
	}

	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_THERMOSTAT_FAN_STATE;
	}

	@Override
	public void resetFailCounter() {
		fic.resetCounters();
	}
	
	@Override
	public int getState() throws IOException{
		ZWaveMessage resp[] = new ZWaveMessage[1];
		
		// command 2 = fan state get, 3 = fan state report
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_FAN_STATE, 2, null, resp);
		if(checkExpectedReport(COMMAND_CLASS_THERMOSTAT_FAN_STATE, 3, resp[0])){
			byte params[] = resp[0].getParameters();
			if(logger.enabled){
				logger.trace_debug_new("ThermostatFanStateInfo.java", 97, 3, "params[0]= %d", new Object[]{params[0]});
			}
			return (0xFF & (int)params[0]) & 0x0F;
		}
		throw handleUnexpectedMessageAndException(resp[0]);					
	}
	
	/**
	 * Applies the same low-nibble decoding as getState to a caller-supplied byte, always giving a
	 * value in 0..15.
	 */
	public int parseState(byte param){
		return (0xFF & (int)param) & 0x0F;
	}
}
