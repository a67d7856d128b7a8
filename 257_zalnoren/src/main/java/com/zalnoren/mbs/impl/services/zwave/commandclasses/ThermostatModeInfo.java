/*
 * Reads and sets a Z-Wave node's thermostat mode and caches its supported-modes bitmask. fillCache
 * fetches the bitmask once into supportedModes; store and restore persist it as a versioned
 * record, and toString decodes it into mode numbers. setMode sends a mode only after
 * isSupportedValue has checked it against the range for the device's reported command class
 * version and isInteroperable has also returned true. Replies other than the expected report
 * become exceptions from handleUnexpectedMessageAndException.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatMode;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the thermostat mode command class
 */
@CommandClass(CCThermostatMode.COMMAND_CLASS_THERMOSTAT_MODE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Thermostat Mode")
@PlaceHolder(false)
@LogSource
public class ThermostatModeInfo extends TZWaveCommandClass implements ClassInfoProvider, CCThermostatMode {
	private static final ManagedLoggerV2 logger= new ManagedLoggerV2(ThermostatModeInfo.class);
	
	/** The version of this command class */
	private static final int VERSION = 1;
	
	/**
	 * Supported-modes bitmask as reported by the device, null until fillCache or restore sets it;
	 * bit j of byte i stands for mode i*8+j.
	 */
	private byte[] supportedModes;


	public ThermostatModeInfo(ZWaveCtrl ctrl, ZWaveDev zwdev, int ep, boolean isSecure) {
		super(ctrl, zwdev.zwdev, ep, isSecure);
	}
	
	/**
	 * Returns a copy so the cache cannot be changed through the result, or null before anything
	 * has been cached.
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
		b.append("\tSupported Thermostat Modes:\t").append(supportedModes != null ? Util.toHexString(parseSupportedModes(supportedModes)) : "Not Available.").append("\r\n");		
		return b;
	}

	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_THERMOSTAT_MODE;
	}

	@Override
	public void resetFailCounter() {
		fic.resetCounters();		
	}
	
	@Override
	public int getMode() throws IOException{
		ZWaveMessage resp[] = new ZWaveMessage[1];
		// command 2 = mode get, 3 = mode report
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_MODE, 2, null, resp);
		if(checkExpectedReport(COMMAND_CLASS_THERMOSTAT_MODE, 3, resp[0])){
			byte params[] = resp[0].getParameters();
			if(logger.enabled){
				logger.trace_debug_new("ThermostatModeInfo.java", 159, 4, "params[0]= %d", new Object[]{params[0]});
			}
			return (0xFF & (int)params[0]) & 0x1F;
		}
		
		throw handleUnexpectedMessageAndException(resp[0]);
	}

	@Override
	public void setMode(int mode) throws IOException{
		if(isSupportedValue(mode) && isInteroperable(mode)){
			byte val = (byte) (mode &= 0x1F);
			// command 1 = mode set
			sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_MODE, 1, new byte[]{val} , null);
		}
	}

	public int parseMode(byte param){
		return (0xFF & (int)param) & 0x1F;
	}
	
	@Override
	public byte[] getSupportedModes() throws IOException{
		ZWaveMessage resp[] = new ZWaveMessage[1];
		// command 4 = supported get, 5 = supported report
		sendMayBeMultiChannel(COMMAND_CLASS_THERMOSTAT_MODE, 4, null, resp);
		if(checkExpectedReport(COMMAND_CLASS_THERMOSTAT_MODE, 5, resp[0])){
			byte params[] = resp[0].getParameters();
			return params;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
	
	/**
	 * Turns each set bit j of byte i into mode i*8+j in ascending order, so {0x09} gives {0, 3};
	 * the oversized buffer is trimmed to the number of bits found.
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
	 * Uses the command class version recorded for the device: version 1 allows 0..10, version 2
	 * allows 0..13, and any other version accepts every value, while -1 means the version is
	 * unknown and raises IOException.
	 */
	private boolean isSupportedValue(int value) throws IOException{
		int tmVersion = dev.getVersion(COMMAND_CLASS_THERMOSTAT_MODE, isSecure);
		if(tmVersion == -1){
			throw new IOException("Could not get the version of Thermostat Mode CC!");
		}
		
		if(tmVersion == 1){
			if(value < 0 || value > 10){
				return false;
			}
		}else if(tmVersion == 2){
			if(value < 0 || value > 13){
				return false;
			}
		}
		return true;
	}
	
	private boolean isInteroperable(int value) throws IOException{
		if(value == 3 && value == 10){
			if(value == 3 && isModeSupported(10)){
				return false;
			}
			
			if(value == 10 && isModeSupported(3)){
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Fetches a fresh bitmask from the device instead of using supportedModes, then tests bit
	 * targetMode%8 of byte targetMode/8; for example, mode 10 checks bit 2 of byte 1.
	 */
	private boolean isModeSupported(int targetMode) throws IOException{
		byte modesMask[] = getSupportedModes();
		int arrIndex = targetMode / 8;
		int targetIndex = targetMode & 0x07;

		int targetBit = modesMask[arrIndex] & (1 << targetIndex);
		return targetBit != 0;
	}
}
