/*
 * Drives the climate control schedule command class. Each request method checks its arguments and
 * sends a command number through sendMayBeMultiChannel; get requests then check for the matching
 * report before decoding it. A day schedule travels as a weekday byte followed by three-byte
 * switch points (hour, minute, setback), built by createSetPayload and decoded by
 * parseReportPayload. The change counter uses commands 4 and 5, and the override uses commands 6,
 * 7 and 8. Nothing is cached or stored, so the cache, storage and printing methods do nothing.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCClimateControlSchedule;
import com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@CommandClass(CCClimateControlSchedule.COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Climate Control Schedule")
@PlaceHolder(false)
@LogSource
public class ClimateControlScheduleInfo extends TZWaveCommandClass implements CCClimateControlSchedule, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ClimateControlScheduleInfo.class);

	public ClimateControlScheduleInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);
	}

	/**
	 * Byte 0 is skipped and the remaining bytes must form whole three-byte groups. For example, 10
	 * bytes give 3 switch points, and a 1-byte payload gives an empty array.
	 */
	public static SwitchPoint[] parseReportPayload(ZWaveMessage report) throws IOException {
		byte[] msg = report.getParameters();
		if ((msg.length - 1) % 3 != 0) {
			throw new IOException("Invalid SCHEDULE_REPORT message received: switch point information is ivalid");
		}
		SwitchPoint[] result = new SwitchPoint[(msg.length - 1) / 3];

		for (int i = 1, j = 0; i < msg.length; i += 3, j++) {
			result[j] = new SwitchPoint(msg[i], msg[i + 1], msg[i + 2]);
		}
		return result;
	}

	private static byte[] createSetPayload(int weekDay, SwitchPoint[] points) {
		// Sorts the caller's array in place, so SwitchPoint must be comparable, and the device
		// receives the points in sorted order.
		Arrays.sort(points);
		byte[] result = new byte[(points.length * 3) + 1];
		// Masking with 0x7 keeps three bits, which is enough for the weekdays 1 to 7 that
		// setDaySchedule allows.
		result[0] = (byte)(weekDay & 0x7);

		// j tracks the byte offset: point i lands at indexes 3i+1 to 3i+3, so 2 points fill a
		// 7-byte payload.
		for (int i = 0, j = 0; i < points.length; i++, j += 3) {
			result[j + 1] = points[i].hour;
			result[j + 2] = points[i].minute;
			result[j + 3] = points[i].setBack;
		}
		return result;
	}

	/**
	 * @see ClassInfoProvider#fillCache()
	 */
	@Override
	public boolean fillCache() {
		return false;
	}

	/**
	 * @see ClassInfoProvider#restore(InputStream)
	 */
	@Override
	public void restore(InputStream is) throws IOException {}

	/**
	 * @see ClassInfoProvider#store(OutputStream)
	 */
	@Override
	public void store(OutputStream os) throws IOException {}

	/**
	 * @see ClassInfoProvider#toString(StringBuffer)
	 */
	@Override
	public StringBuffer toString(StringBuffer sb) { return sb; }

	/**
	 * @see ClassInfoProvider#getCommandClass()
	 */
	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE;
	}

	/**
	 * @see ClassInfoProvider#resetFailCounter()
	 */
	@Override
	public void resetFailCounter() {
		fic.resetCounters();
	}

	// ------------------------------[ interface implementation ]----------------------------------------------

	/**
	 * Set the climate control schedule to set it up on the node
	 */
	public void setDaySchedule(int weekDay, SwitchPoint[] points) throws IOException {
		// From 1 to 9 points are accepted and weekday must be 1 to 7. A failed check throws before
		// anything is sent.
		if (dev == null || (weekDay < 1 || weekDay > 7) || (points == null) || (points.length > 9) || (points.length <= 0)) {
			throw new IllegalArgumentException(getNodeInfo() + "One or more values are not in the correct range");
		}
		// Passing a null response array sends command 1 without waiting for a report.
		sendMayBeMultiChannel(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 1, createSetPayload(weekDay, points), null);

	}

	/**
	 * Get day schedule for a specific day
	 */
	public SwitchPoint[] getDaySchedule(int weekDay) throws IOException {
		if (dev != null && (weekDay >= 1 && weekDay <= 7)) {
			ZWaveMessage[] resp = new ZWaveMessage[1];
			// Command 2 carries the weekday, and the matching report is command 3.
			sendMayBeMultiChannel(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 2, new byte[] { (byte)(weekDay & 0x7) }, resp);
			if (checkExpectedReport(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 3, resp[0])) {
				return parseReportPayload(resp[0]);
			} else {
				throw handleUnexpectedMessageAndException(resp[0]);
			}
		} else {
			throw new IllegalArgumentException(getNodeInfo() + "One or more values are not in the correct range");
		}
	}

	/**
	 * Get the change counter from the device
	 */
	public int getChangeCounter() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 4, null, resp);
		if (checkExpectedReport(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 5, resp[0])) {
			// The counter is the first report byte, read unsigned as 0..255.
			return resp[0].getParameters()[0] & 0xff;
		} else {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}

	/**
	 * Override the climate control schedule
	 */
	public void setOverride(byte type, byte setBack) throws IOException, IllegalArgumentException {
		// A byte ranges from -128 to 127, so setBack <= -129 and setBack >= 128 never hold. The
		// test therefore rejects only setBack 123 to 126, and type must be 0, 1 or 2.
		if (type < 0 || type > 2 ||
				((setBack <= -129 || setBack >= 123) && (setBack <= 126 || setBack >= 128))) {
			throw new IllegalArgumentException(getNodeInfo() + "One or more argument are out of range!");
		}
		byte[] msg = new byte[] {
				type,
				setBack
		};
		sendMayBeMultiChannel(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 6, msg, null);
	}

	/**
	 * Get the override type from the device
	 */
	public byte[] getOverride() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 7, null, resp);
		if (checkExpectedReport(COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE, 8, resp[0])) {
			// Returns the report's raw parameter bytes without decoding them.
			return resp[0].getParameters();
		} else {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}
}
