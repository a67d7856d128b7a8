/*
 * Drives the Sensor Alarm command class for one device instance and caches the raw bitmask of
 * supported alarm types. fillCache fetches the mask once through getSupportedTypes. store and
 * restore persist it as a version number, a presence flag, a length and the bytes. toString and
 * getCachedSupportedTypes serve the mask from the cache, and parseSupportedTypes turns a mask into
 * the list of type numbers it marks.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCSensorAlarm;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the ZWave Sensor Alarm (0x9C / 156) command class
 */
@CommandClass(CCSensorAlarm.COMMAND_CLASS_SENSOR_ALARM)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@PlaceHolder(false)
@HumanReadableName("Sensor Alarm")
@LogSource
public class SensorAlarmInfo extends TZWaveCommandClass
	implements ClassInfoProvider, CCSensorAlarm {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(SensorAlarmInfo.class);
	
	private static final int VERSION = 2;
	/**
	 * Raw bitmask bytes as received; null means they have not yet been fetched or restored.
	 */
	private byte[] supported;
	
	public SensorAlarmInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
	    super(ctrl, dev.zwdev, instance, isSecure);
	}
	public byte[] getCachedSupportedTypes() {
		byte[] result = null;
		if (supported != null) {
			// The mask is copied into a new array, so changes to the returned array do not reach
			// the cache.
			result = new byte[supported.length];
			System.arraycopy(supported,0,result,0,supported.length);
		}
	
		return result;
	}
	public boolean fillCache() throws IOException {
		// Returns true only when the cache was empty and a fetch was made; an existing mask is
		// never refreshed here.
		boolean result = supported == null;
		if(result) {
			supported = getSupportedTypes();
		}
		return result;
	}
	public void restore(InputStream is) throws IOException {
		try {
			if( PDataStream.readInt(is) != VERSION ) {
				throw new IOException("Unsupported data version."); 
			}
			// A false flag leaves any current mask untouched.
			if(PDataStream.readBoolean(is)) {
				int len = PDataStream.readInt(is);
				supported = new byte[len];
				for(int i = 0; i < supported.length; i++) {
					supported[i] = PDataStream.readByte(is);
				}
			}
		} catch(IOException e) {
			// Any read failure, including a wrong version, clears the mask before rethrowing, so a
			// partly read array is not kept.
			supported = null;
			throw e;
		} 
	}
	public void store(OutputStream os) throws IOException {
		boolean has = (supported != null);
		PDataStream.writeInt(VERSION, os);
		PDataStream.writeBoolean(has, os);
		if(has) {
			PDataStream.writeInt(supported.length, os);
			for(int i = 0; i < supported.length; i++) {
				PDataStream.writeByte(supported[i], os);
			}
		}
	}
	
	public StringBuffer toString(StringBuffer sb) {
		sb.append("\tSensor Alarm:\t")
				.append(supported != null ? 
				Util.toHexString(parseSupportedTypes(supported)) : 
					"Not Available.");
		return sb;
	}
	
	public int getCommandClass() {
		return COMMAND_CLASS_SENSOR_ALARM;
	}
	
	public void resetFailCounter() {
		fic.resetCounters();
	}
	
	public SensorAlarmReport getAlarm(final int type) throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// Command 1 carries the requested alarm type as one byte, and report 2 is parsed by
		// SensorAlarmReport.
		sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_ALARM, 1, new byte[] { (byte) type }, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_SENSOR_ALARM, 2, resp[0])) {
			final byte[] params = resp[0].getParameters();
			return SensorAlarmReport.parseSensorAlarmReport(params);
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
	
	public byte[] getSupportedTypes() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_SENSOR_ALARM, 3, null, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_SENSOR_ALARM, 4, resp[0])) {	
			final byte[] params = resp[0].getParameters();
			// The first parameter byte gives the mask length and the mask bytes follow it, so
			// params[1] through params[bitMaskLen] are copied.
			final int bitMaskLen = params[0];
			byte[] bitMask = new byte[bitMaskLen];
			for(int i = 0; i < bitMaskLen; i++) {
				bitMask[i] = params[1+i];
			}
			if (logger.enabled) logger.trace_debug_new("SensorAlarmInfo.java", 186, 5, "bitMaskLen= %d", new Object[] {Integer.valueOf(bitMaskLen)});
			return bitMask;
		}
		throw handleUnexpectedMessageAndException(resp[0]);	
	}
	
	public int[] parseSupportedTypes(final byte[] bitMask) {
		// Sized for the case where every bit is set, then trimmed to the number of types found.
		int[] tmp = new int[bitMask.length*8];
		int indx = 0;
		for(int i = 0; i < bitMask.length; i++) {
			for(int j = 0; j < 8; j++) {
				// Bit j of byte i marks type i*8+j, low bit first. For example, the mask {0x05,
				// 0x02} yields 0 and 2 from the first byte and 9 from the second, giving [0, 2,
				// 9]; an empty mask yields an empty array.
				if((bitMask[i] & (1 << j)) != 0) {
					tmp[indx++] = i*8 + j;
				}
			}
		}
		int[] res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}
}
