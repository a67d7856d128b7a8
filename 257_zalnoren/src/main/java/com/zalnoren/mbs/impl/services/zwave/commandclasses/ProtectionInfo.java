/*
 * Drives the Protection command class for one device instance and keeps the last protection state
 * and supported-protection report so they can be shown and persisted. fillCache queries the device
 * once. A version 1 report goes into cacheV1; a version 2 report goes into both cacheV1 and
 * cacheV2, together with the supported report. store and restore write and read that cache in a
 * versioned binary layout, and the getCached methods return new report objects built from it. The
 * other methods are one-shot requests that send a command number and, for gets, check the reply's
 * report number before parsing it.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCProtection;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the ZWave Protection (0x75 / 117) command class
 */
@CommandClass(CCProtection.COMMAND_CLASS_PROTECTION)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@PlaceHolder(false)
@HumanReadableName("Protection")
@LogSource
public class ProtectionInfo extends TZWaveCommandClass
		implements ClassInfoProvider, CCProtection {	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ProtectionInfo.class);
	
	/**
	 * Format marker that store writes first; restore rejects any other value with an IOException,
	 * so changing the layout needs a new number.
	 */
	private static final int DATA_VERSION = 3;
	/**
	 * Holds either a version 1 report or the same object as cacheV2; its version field selects the
	 * layout in store and the text in toString.
	 */
	private CCProtection.ProtectionReportV1 cacheV1 = null;
	private CCProtection.ProtectionReportV2 cacheV2 = null;
	/**
	 * Filled only alongside a version 2 state, either from the device or from a stored version 2
	 * block.
	 */
	private CCProtection.SupportedProtectionReport supportCacheV2 = null;
	
	public ProtectionInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
	    super(ctrl, dev.zwdev, instance, isSecure);
	}
	public CCProtection.ProtectionReportV1 getCachedProtectionState() {
		// A version 1 cache is returned as a new version 1 report; otherwise the answer is built
		// from cacheV2, or is null when nothing is cached.
		if(cacheV1 != null && cacheV1.version == 1) {
			return new CCProtection.ProtectionReportV1(cacheV1);
		} else {
			return cacheV2 == null ? null : new CCProtection.ProtectionReportV2(cacheV2);
		}
	}
	public CCProtection.SupportedProtectionReport getCachedSupportedProtection() {
		return supportCacheV2 == null ? null : new CCProtection.SupportedProtectionReport(supportCacheV2);
	}
	
	public boolean fillCache() throws IOException {
		boolean result = false;
		
		// The device is queried only while both caches are empty, so after a fill or a restore,
		// later calls return false without sending anything.
		if(cacheV1 == null && cacheV2 == null) {
			CCProtection.ProtectionReportV1 tmpStateRep = getState();
			
			// A version 1 reply carries no RF state and no supported report is requested; any
			// other version is treated as version 2 and also queries the supported protection.
			if(tmpStateRep.version == 1) {
				if(!tmpStateRep.equals(cacheV1)) {
					cacheV1 = tmpStateRep;
					result = true;
				}
			} else {
				if(!tmpStateRep.equals(cacheV2)) {
					cacheV2 = (CCProtection.ProtectionReportV2)tmpStateRep;
					// Both fields point at the same version 2 report, which store and toString
					// rely on when they check cacheV1 first.
					cacheV1 = cacheV2;
					result = true;
				}
				
				CCProtection.SupportedProtectionReport tmpSuppRep = getSupportedProtection();
				
				if(!tmpSuppRep.equals(supportCacheV2)) {
					supportCacheV2 = tmpSuppRep;
					result = true;
				}
			}
		}	
		return result;
	}
	
	public void restore(InputStream is) throws IOException {
		// Layout: an int data version, a boolean cache flag, then an int report version of 1 or 2
		// followed by that version's fields.
		int dataVersion =  PDataStream.readInt(is);
		if (dataVersion == DATA_VERSION) {
			boolean hasCache = PDataStream.readBoolean(is);
			// When the flag is false, nothing more is read and the existing caches are left as
			// they are.
			if(hasCache) {		    	
				int restoredVersion = PDataStream.readInt(is);			
				switch(restoredVersion) {
					case 1:
					    readCCVersion1Data(is);
					    break;
					case 2:
						readCCVersion2Data(is);
						break;
					default:
						throw new IOException("Unsupported CC Version " + restoredVersion);
				}
			}
		} else {
			throw new IOException("Unsupported Data Version " + dataVersion);
		}
	}
	
	public void store(OutputStream os) throws IOException {
		PDataStream.writeInt(DATA_VERSION, os);
		// Presence is keyed on cacheV1 because a filled or restored version 2 report sits in both
		// fields; the version inside it decides which layout is written.
		boolean hasCache = (cacheV1 != null);
		PDataStream.writeBoolean(hasCache, os);
		if(hasCache) {
			switch(cacheV1.version) {
				case 1:
					writeCCVersion1Data(os);
					break;
				case 2:
					writeCCVersion2Data(os);
					break;
				default:
			} 	
		}
	}
	
	private void writeCCVersion1Data(OutputStream os) throws IOException {
		// Version 1 block: the marker 1 and then the local state as an int.
		PDataStream.writeInt(1, os);
		PDataStream.writeInt(cacheV1.localProtectionState, os);
	}
	
	private void writeCCVersion2Data(OutputStream os) throws IOException {
		PDataStream.writeInt(2, os);
		// Version 2 block order: marker 2, local state, RF state, support flag, then
		// exclusiveControl, timeout, and each state array as a length followed by its bytes.
		// readCCVersion2Data must mirror this order.
		PDataStream.writeInt(cacheV2.localProtectionState, os);
		PDataStream.writeInt(cacheV2.rfProtectionState, os);
		
		boolean hasSupportCache = (this.supportCacheV2 != null);
		PDataStream.writeBoolean(hasSupportCache, os);
		if(hasSupportCache) {
			PDataStream.writeBoolean(supportCacheV2.exclusiveControl, os);
			PDataStream.writeBoolean(supportCacheV2.timeout, os);
			
			PDataStream.writeInt(supportCacheV2.localProtectionStates.length, os);
			for(int i = 0; i < supportCacheV2.localProtectionStates.length; i++) {
				PDataStream.writeByte(supportCacheV2.localProtectionStates[i], os);
			}
			PDataStream.writeInt(supportCacheV2.rfProtectionStates.length, os);
			for(int i = 0; i < supportCacheV2.rfProtectionStates.length; i++) {
				PDataStream.writeByte(supportCacheV2.rfProtectionStates[i], os);
			}
		}
	}
	
	private void readCCVersion1Data(InputStream is) throws IOException {
		cacheV1 = new CCProtection.ProtectionReportV1(PDataStream.readInt(is));
	}
	
	private void readCCVersion2Data(InputStream is) throws IOException {
		// Java evaluates constructor arguments left to right, so the first int read is the local
		// state and the second is the RF state, as they were written.
		cacheV2 = new CCProtection.ProtectionReportV2(PDataStream.readInt(is), PDataStream.readInt(is));
		cacheV1 = cacheV2;
		
		boolean hasSupportCache = PDataStream.readBoolean(is);
		if(hasSupportCache) {
			boolean exclusiveControl = PDataStream.readBoolean(is);
			boolean timeout = PDataStream.readBoolean(is);
			
			int bytesCount = PDataStream.readInt(is);
			// Each array is sized from its stored length, so an empty array round-trips as a zero
			// length with no bytes.
			byte[] localProtectionStates = new byte[bytesCount];
			for(int i = 0; i < bytesCount; i++) {
				localProtectionStates[i] = PDataStream.readByte(is);
			}
			
			bytesCount = PDataStream.readInt(is);
			byte[] rfProtectionStates = new byte[bytesCount];
			for(int i = 0; i < bytesCount; i++) {
				rfProtectionStates[i] = PDataStream.readByte(is);
			}
			supportCacheV2 = new CCProtection.SupportedProtectionReport(exclusiveControl, 
					timeout, 
					localProtectionStates, 
					rfProtectionStates);
		}
	}
	
	public StringBuffer toString(StringBuffer sb) {
		if(cacheV1 != null) {
			// Nothing is appended when no cache exists; a version 2 cache prints cacheV2 and, when
			// present, the supported report.
			if(cacheV1.version == 1) {
				sb.append("\tProtection:\t").append(cacheV1.toString())
					.append("\r\n");
			} else if(cacheV1.version == 2) {
				sb.append("\tProtection:\t").append(cacheV2.toString())
					.append("\r\n");
				if(supportCacheV2 != null) {
					sb.append("\tSupported Protection:\t").append(supportCacheV2.toString())
						.append("\r\n");
				}
			}
		}
		return sb;
	}
	
	public int getCommandClass() {
		return COMMAND_CLASS_PROTECTION;
	}
	public void resetFailCounter() {
		fic.resetCounters();
	}
	
	public void setState(final int protectionState) throws IOException {	
		byte[] data = new byte[] { (byte) protectionState };
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 1, data, null);
	}
	
	/**
	 * Uses the same command 1 as the single-state overload, with the RF state added as a second
	 * byte.
	 */
	public void setState(final int localProtectionState, final int rfProtectionState) throws IOException {	
		byte[] data = new byte[2];
		
		data[0] = (byte)localProtectionState;
		data[1] = (byte)rfProtectionState;
		
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 1, data, null);
	}
	
	public CCProtection.ProtectionReportV1 getState() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 2, null, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_PROTECTION, 3, resp[0])) {
			final byte[] params = resp[0].getParameters();
			// The reply length chooses the report version: exactly one byte gives a version 1
			// report, and two or more give a version 2 report. A null or empty parameter array
			// falls through to the exception below.
			if(params != null && params.length == 1) {
				
				final CCProtection.ProtectionReportV1 rep = 
					new CCProtection.ProtectionReportV1(params[0]);

				if (logger.enabled) logger.trace_debug_new("ProtectionInfo.java", 342, 6, "state=%d", new Object[] {Integer.valueOf(rep.localProtectionState)});

				return rep;	
			} else if(params != null && params.length > 1) {				
				final CCProtection.ProtectionReportV2 rep =
					new CCProtection.ProtectionReportV2(params);				

				if (logger.enabled) logger.trace_debug_new("ProtectionInfo.java", 346, 6, "localState= %d, rfState= %d", new Object[] {Integer.valueOf(rep.localProtectionState),Integer.valueOf(rep.rfProtectionState)});

				return rep;
			}
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}
	
	public CCProtection.SupportedProtectionReport getSupportedProtection() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 4, null, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_PROTECTION, 5, resp[0])) {
			final byte[] params = resp[0].getParameters();			
			// Parsing of the supported bitmasks is left to the report constructor.
			final CCProtection.SupportedProtectionReport report = new CCProtection.SupportedProtectionReport(params);
			if (logger.enabled) logger.trace_debug_new("ProtectionInfo.java", 376, 7, report.toString(), new Object[0]);
			return report;
		}
		throw handleUnexpectedMessageAndException(resp[0]);	
	}
	
	public void setExclusiveControl(int nodeId) throws IOException {
		// Command 6 sets exclusive control; only the low byte of nodeId is sent and no reply is
		// read.
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 6, new byte[] { (byte) nodeId }, null);
	}
	
	public int getExclusiveControl() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 7, null, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_PROTECTION, 8, resp[0])) {			
			final byte[] params = resp[0].getParameters();
			if (logger.enabled) logger.trace_debug_new("ProtectionInfo.java", 427, 5, "Node ID with Exclusive Control: %d", new Object[] {Byte.valueOf(params[0])});
			// The byte is returned unsigned, so values above 127 stay positive.
			return params[0] & 0xFF; // Node Id	
		}
		throw handleUnexpectedMessageAndException(resp[0]);	
	}
	
	public void setTimeout(int timeout) throws IOException {
		// Command 9 sends one byte; getTimeout reads the value back through command 10 and report
		// 11.
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 9, new byte[] { (byte) timeout }, null);
	}
	
	public int getTimeout() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_PROTECTION, 10, null, resp);
		
		if(checkExpectedReport(COMMAND_CLASS_PROTECTION, 11, resp[0])) {	
			final byte[] params = resp[0].getParameters();
			if (logger.enabled) logger.trace_debug_new("ProtectionInfo.java", 473, 8, "timeout: %d", new Object[] {Byte.valueOf(params[0])});
			// Unlike the node ID, the raw byte is sign-extended on return.
			return params[0]; // Timeout	
		}
		throw handleUnexpectedMessageAndException(resp[0]);	
	}
}
