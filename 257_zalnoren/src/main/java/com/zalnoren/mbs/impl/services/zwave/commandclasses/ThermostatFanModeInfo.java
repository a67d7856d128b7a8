/*
 * Reads, sets and caches a Z-Wave node's thermostat fan mode, sending get and set frames through
 * the inherited sendMayBeMultiChannel and checking each reply with checkExpectedReport. fillCache
 * queries the supported-modes bitmask once and keeps it in supportedModes. store and restore
 * persist that bitmask as a versioned record, and toString decodes it into mode numbers with
 * parseSupportedModes. getMode and getSupportedModes wait on a one-slot response array and turn
 * any other reply into the exception built by handleUnexpectedMessageAndException.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatFanMode;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the thermostat fan mode command class
 */
@CommandClass(CCThermostatFanMode.COMMAND_CLASS_THERMOSTAT_FAN_MODE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Fan Mode")
@PlaceHolder(false)
@LogSource
public class ThermostatFanModeInfo extends TZWaveCommandClass implements ClassInfoProvider, CCThermostatFanMode {
	private static final ManagedLoggerV2 logger= new ManagedLoggerV2(ThermostatFanModeInfo.class);
	
	/** The version of this command class */
	private static final int VERSION = 1;

	/**
	 * The low nibble of the first report byte holds the fan mode, and the high nibble is reserved,
	 * so the mode is masked down to 0..15.
	 */
	private static final int REPORT_LEVEL_FAN_MODE_MASK = 0x0F;
	private static final int REPORT_LEVEL_RESERVED_MASK = 0xF0;
	private static final int REPORT_LEVEL_RESERVED_SHIFT = 4;
	
	/**
	 * Set frames carry the mode in the low nibble, so setMode masks its argument with this before
	 * sending; for example 0x13 goes out as 0x03.
	 */
	private static final int SET_LEVEL_FAN_MODE_MASK = 0x0F;
	private static final int SET_LEVEL_RESERVED_MASK = 0xF0;
	private static final int SET_LEVEL_RESERVED_SHIFT = 4;
	
	/**
	 * Raw supported-modes bitmask as the device reported it, null until fillCache or restore fills
	 * it; bit j of byte i means mode i*8+j is supported.
	 */
	private byte[] supportedModes;
	
	public ThermostatFanModeInfo(ZWaveCtrl ctrl, ZWaveDev zwdev, int ep, boolean isSecure) {
		super(ctrl, zwdev.zwdev, ep, isSecure);
	}

	/**
	 * Returns a fresh copy so callers cannot alter the cache, or null when nothing has been
	 * fetched or restored yet.
	 */
	public byte[] getCachedSupportedModes(){
		byte[] result = null;
		if(supportedModes != null){
			result = new byte[supportedModes.length];
			System.arraycopy(supportedModes, 0, result, 0, supportedModes.length);
		}
		return result;
	}

	@Override
	public void store(OutputStream os) throws IOException {
		PDataStream.writeInt(VERSION, os);
		boolean has = supportedModes != null;
		PDataStream.writeBoolean(has, os);
		if(has){
			PDataStream.writeInt(supportedModes.length, os);
			for(int i = 0; i < supportedModes.length; i++){
				PDataStream.writeByte(supportedModes[i], os);
			}
		}
	}

	@Override
	public void restore(InputStream is) throws IOException {
		int ver = PDataStream.readInt(is);
	    if (ver != VERSION) {
	       throw new IOException("Unsupported data version.");
	    }
	    
	    if(PDataStream.readBoolean(is)){
	    	int len = PDataStream.readInt(is);
	    	supportedModes  = new byte[len];
	    	for(int i = 0 ; i < supportedModes.length; i++){
	    		supportedModes[i] = PDataStream.readByte(is);
	    	}
	    }
	}

	@Override
	public boolean fillCache() throws IOException {
		boolean result = supportedModes == null;
		if(result){
			supportedModes = getSupportedModes();
		}
		return result;
	}

	@Override
	public StringBuffer toString(StringBuffer b) {		
		b.append("\tSupported Thermostat Fan Modes:\t").append(supportedModes != null ? Util.toHexString(parseSupportedModes(supportedModes)) : "Not Available.").append("\r\n");
		return b;
	}

	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_THERMOSTAT_FAN_MODE;
	}

	@Override
	public void resetFailCounter() {
		fic.resetCounters();		
	}

	@Override
	public int getMode() throws IOException{
		if(logger.enabled){
			logger.trace_debug_new("ThermostatFanModeInfo.java", 163, 4, "", new Object[]{});
		}
		ZWaveMessage resp[] = new ZWaveMessage[1];
		// command 2 = fan mode get, 3 = fan mode report
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_FAN_MODE, 2, null, resp);
		ZWaveMessage r = resp[0];
		if(checkExpectedReport(COMMAND_CLASS_THERMOSTAT_FAN_MODE, 3, r)){
			byte params[] = resp[0].getParameters();
			if(logger.enabled){
				logger.trace_debug_new("ThermostatFanModeInfo.java", 174, 4, "byte[] resp.length= %d", new Object[]{params.length});	
			}
			if(logger.enabled){
				logger.trace_debug_new("ThermostatFanModeInfo.java", 175, 4, "params[0]= %d", new Object[]{params[0]});	
			}
			return (0xFF & (int)params[0]) & REPORT_LEVEL_FAN_MODE_MASK;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}


	@Override
	public void setMode(int param) throws IOException{
		param &= SET_LEVEL_FAN_MODE_MASK;
		// command 1 = fan mode set
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_FAN_MODE, 1, new byte[]{(byte)param}, null);
	}
	
	@Override
	public byte[] getSupportedModes() throws IOException{
		if(logger.enabled){
			logger.trace_debug_new("ThermostatFanModeInfo.java", 195, 5, "", new Object[]{});
		}
		ZWaveMessage resp[] = new ZWaveMessage[1];
		// command 4 = supported get, 5 = supported report
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_FAN_MODE, 4, null, resp);
		ZWaveMessage r = resp[0];
		if(checkExpectedReport(COMMAND_CLASS_THERMOSTAT_FAN_MODE, 5, r)){
			byte params[] = resp[0].getParameters();
			if(logger.enabled){
				logger.trace_debug_new("ThermostatFanModeInfo.java", 207, 5, "byte[] resp.length= %d", new Object[]{params.length});	
			}
			if(logger.enabled){
				logger.trace_debug_new("ThermostatFanModeInfo.java", 208, 5, "params[0]= %d", new Object[]{params[0]});					
			}
			return params;
		}
		throw handleUnexpectedMessageAndException(resp[0]);		
	}
	
	/**
	 * Expands the bitmask into ascending mode numbers: each set bit j of byte i adds i*8+j, so
	 * {0x05, 0x01} gives {0, 2, 8}. tmp is sized for every bit being set, and the result is
	 * trimmed to the count found; an empty mask gives an empty array.
	 */
	public int[] parseSupportedModes(byte[] bitMask){
		int tmp[] = new int[bitMask.length * 8];
		int indx = 0;
		for(int i = 0; i < bitMask.length; i++){
			for(int j = 0; j < 8; j++){
				if((bitMask[i] & (1<<j)) != 0){
					tmp[indx++] = i*8 + j;
				}
			}
		}

		int res[] = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}
	
	/**
	 * Keeps only the low nibble, so even a negative byte after sign extension yields 0..15.
	 */
	public int parseMode(byte param){
		return ((int)param) & REPORT_LEVEL_FAN_MODE_MASK;
	}
}
