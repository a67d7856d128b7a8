/*
 * Packs a 16-bit time value and an 8-bit status/command into three bytes under major number 203.
 * Bytes 0 and 1 hold the time value, high byte first, and byte 2 holds the status. The value
 * constructor allocates the buffer and then calls both setters, each of which range-checks its own
 * field. When no minor number is given, the constructors pass -1.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Valid values: 0 .. 65535
 */
public class DPTTimePeriodZ extends AbstractDPT {

	public static final int DPT_TIMEPERIOD_MSEC_Z	= 2;
	public static final int DPT_TIMEPERIOD_10MSEC_Z	= 3;
	public static final int DPT_TIMEPERIOD_100MSEC_Z= 4;
	public static final int DPT_TIMEPERIOD_SEC_Z	= 5;
	public static final int DPT_TIMEPERIOD_MIN_Z	= 6;
	public static final int DPT_TIMEPERIOD_HRS_Z	= 7;

	public DPTTimePeriodZ(int timeValue, int statusCommand, int minorType) {
		super(MAJOR, minorType);
		pduData = new byte[3];
		setTimeValue(timeValue);
		setStatusCommand(statusCommand);
	}

	public DPTTimePeriodZ(int timeValue, int statusCommand) {
		this(timeValue, statusCommand, -1);
	}

	public DPTTimePeriodZ(byte[] pdu, int minorType) throws DPTException {
		super(pdu, MAJOR, minorType);
	}

	public DPTTimePeriodZ(byte[] pdu) throws DPTException {
		this(pdu, -1);
	}

	public int getPDUBitsLength() {
		return 24;
	}

	public void setTimeValue(int timeValue) {
		assertRange(0, 65535, timeValue);
		pduData[1] = (byte)(timeValue & 0xff);
		pduData[0] = (byte)(timeValue >> 8 & 0xff);
	}

	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		// Only byte 2 is written, so the time value in bytes 0 and 1 stays intact.
		pduData[2] = (byte)(statusCommand & 0xff);
	}

	public int getTimeValue() {
		// The cast sign-extends a high byte of 0x80 or more, and the final & 0xffff drops those
		// extra bits: bytes 0xFF, 0xFF give -256 | 255 = -1, which masks to 65535.
		return ((int)pduData[0] << 8 | (int)pduData[1] & 0xff) & 0xffff;
	}

	public int getStatusCommand() {
		return pduData[2] & 0xff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(50);
		sb.append("DPTTimePeriodZ (");
		toStringCommon(sb).append("timeValue = ").append(getTimeValue()).append(
			"statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 203;

}
