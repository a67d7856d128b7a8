package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCTimeParameters;
import com.zalnoren.mbs.services.zwave.commandclasses.DateTime;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class gives an API for working with the Time Parameters command class.
 */
@CommandClass(0x8B)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Time Parameters")
@PlaceHolder(false)
@LogSource
public class TimeParametersInfo extends TZWaveCommandClass implements ClassInfoProvider, CCTimeParameters {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(TimeParametersInfo.class);

	public TimeParametersInfo(ZWaveCtrl zwCtrl, ZWaveDev zwDev, int ep,
			boolean ep0) {
		super(zwCtrl, zwDev.zwdev, ep, ep0);
	}

	/**
	 * Store this class's data in the output stream parameter.
	 */
	public void store(OutputStream output) throws IOException {
		// nothing to store
	}

	/**
	 * Restore this class's data from the input stream parameter.
	 */
	public void restore(InputStream input) throws IOException {
		// nothing to restore
	}

	/**
	 * Appends class dynamic information to the StringBuffer string buffer.
	 * 
	 * @param sb
	 *            the StringBuffer containing the class dynamic information
	 * @return the provided StringBuffer
	 */
	public StringBuffer toString(StringBuffer sb) {
		// no dynamic props
		return sb;
	}

	/**
	 * Performs initial filling of the cache for this device.
	 * 
	 * @return true if cache is filled.
	 */
	public boolean fillCache() throws IOException {
		// Nothing is cached for this class, so this always returns false.
		return false;
	}
	
	public int getCommandClass() {
		return 139;
	}

	/**
	 * Resets the number of the current FAIL counters, calling the
	 * fireNodeStatusChanged method.
	 */
	public void resetFailCounter() {
		super.fic.resetCounters();
	}

	/**
	 * Sets the date and time at UTC (Coordinated Universal Time).
	 * @param year 
	 *            the year, sent as two bytes
	 * @param month
	 *            month of the year
	 * @param day
	 *            day of the month
	 * @param hour
	 *            hour of the day
	 * @param minute
	 *            minute of the hour
	 * @param second
	 *            second of the minute
	 * @throws java.io.IOException
	 * 			   if the request cannot be send
	 */
	public void setUTCDateTime(int year, int month, int day, int hour,
							   int minute, int second) throws IOException
	{
        if(logger.enabled)logger.trace_debug_new("TimeParametersInfo.java", 93, 6, "", new Object[0]);
		
		// Year is sent high byte first as two bytes, so 2000 (0x07D0) becomes 0x07, 0xD0. Years
		// above 65535 lose their upper bits.
		byte year1 = ((byte) ((year >> 8) & 0x00ff));
        byte year2 = ((byte) (year & 0x00ff));
        // The other fields keep only their low 8 bits, and nothing checks their ranges before
        // sending.
        byte params[] = new byte[] {year1, year2, 
			(byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second};

		// Command 1 is sent with no reply buffer, so no confirmation is awaited.
		sendMayBeMultiChannel(139, 1, params, null);
	}

	/**
	 * Gets the date and time at UTC (Coordinated Universal Time).
	 * @return DateTime object
	 * @throws java.io.IOException
	 * 			if the request cannot be send
	 */
	public DateTime getUTCDateTime() throws IOException {
		ZWaveMessage[] rpl = new ZWaveMessage[1];
		// Get is command 2 and must be answered by command 3; anything else is turned into the
		// thrown exception.
		sendMayBeMultiChannel(139, 2, null, rpl);
		if (checkExpectedReport(139,
				3, rpl[0]))
		{
			// At least 7 parameter bytes are read. A shorter report fails with an array index
			// error rather than an IOException.
			byte[] params = rpl[0].getParameters();
			DateTime dateTime = new DateTime();

			// Year is read back from the same two bytes written by setUTCDateTime.
			dateTime.year = Util.readInt(params, 0, 2);
			// The remaining fields are masked to 0 to 255 so that byte values above 127 do not
			// turn negative.
			dateTime.month = params[2] & 0xFF;
			dateTime.date = params[3] & 0xFF;
			dateTime.hour = params[4] & 0xFF;
			dateTime.minute = params[5] & 0xFF;
			dateTime.second = params[6] & 0xFF;
            if(logger.enabled)logger.trace_debug_new("TimeParametersInfo.java", 125, 3, "%s" + dateTime, new Object[0]);

			return dateTime;
		}
		throw handleUnexpectedMessageAndException(rpl[0]);
	}

}
