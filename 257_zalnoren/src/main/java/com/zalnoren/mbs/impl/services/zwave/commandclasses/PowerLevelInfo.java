/*
 * Drives the Power Level command class for one device instance: it sets and reads the radio power
 * level, and it starts and queries a node test. Each request packs its arguments into a byte array
 * and passes them to sendMayBeMultiChannel with a command number. The get methods pass a
 * one-element array, read the reply from its first slot and check it with checkExpectedReport
 * against the matching report number; otherwise they throw what
 * handleUnexpectedMessageAndException returns. Nothing is cached, so fillCache, store and restore
 * do no work.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCPowerLevel;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the ZWave Power Level (0x73 / 115) command class
 */
@CommandClass(CCPowerLevel.COMMAND_CLASS_POWERLEVEL)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@PlaceHolder(false)
@HumanReadableName("Power Level")
@LogSource
public class PowerLevelInfo extends TZWaveCommandClass
		implements ClassInfoProvider, CCPowerLevel {	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(PowerLevelInfo.class);
	
	public PowerLevelInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
	    super(ctrl, dev.zwdev, instance, isSecure);
	}
	
	@Override
	public boolean fillCache() throws IOException {
		// Returning false tells callers nothing was fetched, because this class keeps no cached
		// state.
		return false;
	}
	/**
	 * Reads nothing, which matches store writing nothing, so this class contributes zero bytes to
	 * a stored stream.
	 */
	@Override
	public void restore(InputStream is) throws IOException {
	}
	/**
	 * Writes nothing; restore must stay in step and read nothing either.
	 */
	@Override
	public void store(OutputStream os) throws IOException {
	}
	
	@Override
	public StringBuffer toString(StringBuffer sb) {
		return sb;
	}
	
	public int getCommandClass() {
		return COMMAND_CLASS_POWERLEVEL;
	}
	public void resetFailCounter() {
		fic.resetCounters();
	}
	public void setPowerLevel(final int powerLevel,
			final int timeout) throws IOException {
		byte[] data = new byte[2];
		
		// Only the low 8 bits of each argument are sent, so a power level of 256 goes out as 0.
		data[0] = (byte)powerLevel;
		data[1] = (byte)timeout;
		
		// Command 1 is sent with no reply array, so no report is awaited or checked.
		sendMayBeMultiChannel(COMMAND_CLASS_POWERLEVEL, 1, data, null);
	}
	
	public PowerLevelReport getPowerLevel() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_POWERLEVEL, 2, null, resp);
		
		// Command 2 asks for the level; the reply must be report 3, or the method throws.
		if(checkExpectedReport(COMMAND_CLASS_POWERLEVEL, 3, resp[0])) {
			byte[] params = resp[0].getParameters();
			if (logger.enabled) logger.trace_debug_new("PowerLevelInfo.java", 111, 3, "powerLevel= %d, timeout=%d", new Object[] {Byte.valueOf(params[0]),Byte.valueOf(params[1])});
			// Both bytes are masked to 0..255, so a raw 0xFF becomes 255 rather than -1.
			PowerLevelReport report = new PowerLevelReport(params[0] & 0xFF, params[1] & 0xFF);
			return report;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
	
	public void setTestNodePowerLevel(final int testNodeId,
			final int powerLevel,
			final int testFrameCount) throws IOException {
		if (logger.enabled) logger.trace_debug_new("PowerLevelInfo.java", 126, 8, "testNodeId= %d, powerLevel= %d, testFrameCount= %d", new Object[] {Integer.valueOf(testNodeId),Integer.valueOf(powerLevel),Integer.valueOf(testFrameCount)});
		
		byte[] data = new byte[4];
		
		data[0] = (byte)testNodeId;
		data[1] = (byte)powerLevel;
		// The frame count goes out big-endian in two bytes: 300 (0x012C) becomes 0x01 then 0x2C,
		// and bits above the low 16 are dropped.
		data[2] = (byte)((testFrameCount & 0xFF00) >> 8);
		data[3] = (byte)(testFrameCount & 0xFF);
		
		sendMayBeMultiChannel(COMMAND_CLASS_POWERLEVEL, 4, data, null);
	}
	
	public TestNodePowerLevelReport getTestNodePowerLevel() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_POWERLEVEL, 5, null, resp);
		
		// Command 5 is answered by report 6, and the whole parameter array is handed to the report
		// to parse.
		if(checkExpectedReport(COMMAND_CLASS_POWERLEVEL, 6, resp[0])) {
			final byte[] params = resp[0].getParameters();
			if (logger.enabled) logger.trace_debug_new("PowerLevelInfo.java", 154, 4, "testNodeId= %d, resultStatus= %d", new Object[] {Byte.valueOf(params[0]),Byte.valueOf(params[1])});
			final TestNodePowerLevelReport report = new TestNodePowerLevelReport(params);
			return report;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
	
}
