/*
 * Stores an unsigned 16-bit time period as a two-byte big-endian buffer under major number 7, with
 * minor number -1 when none is given. The value constructors allocate the buffer and then fill it
 * through setValue. The byte-array constructors hand the raw bytes to the AbstractDPT constructor.
 * getValue rebuilds the number from the two bytes.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Valid values: 0 .. 65535
 */
public class DPTTimePeriod extends AbstractDPT {

	public static final int DPT_TIMEPERIOD_MSEC		= 2;
	public static final int DPT_TIMEPERIOD_10MSEC	= 3;
	public static final int DPT_TIMEPERIOD_100MSEC	= 4;
	public static final int DPT_TIMEPERIOD_SEC		= 5;
	public static final int DPT_TIMEPERIOD_MIN		= 6;
	public static final int DPT_TIMEPERIOD_HRS		= 7;

	public DPTTimePeriod(int value, int minorType) {
		super(MAJOR, minorType);
		// The buffer must exist before setValue writes into it.
		pduData = new byte[2];
		setValue(value);
	}

	public DPTTimePeriod(int value) {
		this(value, -1);
	}

	public DPTTimePeriod(byte[] pdu, int minorType) throws DPTException {
		super(pdu, MAJOR, minorType);
	}

	public DPTTimePeriod(byte[] pdu) throws DPTException {
		this(pdu, -1);
	}

	public int getPDUBitsLength() {
		return 16;
	}

	public void setValue(int value) {
		assertRange(0, 65535, value);
		pduData[1] = (byte)(value & 0xff);
		// The high byte goes first: 1000 = 0x03E8 gives pduData[0] = 0x03 and pduData[1] = 0xE8.
		pduData[0] = (byte)(value >> 8 & 0xff);
	}

	public int getValue() {
		// Each byte is masked to undo Java's signed bytes: 0xE8 reads as -24, and & 0xff turns it
		// into 232, so 768 | 232 = 1000.
		return (pduData[0] << 8 & 0xff00) | (pduData[1] & 0xff);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTTimePeriod( ");
		toStringCommon(sb).append("value = ").append(getValue());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 7;

}
