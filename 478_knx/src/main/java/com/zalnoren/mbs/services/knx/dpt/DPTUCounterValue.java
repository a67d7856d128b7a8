/*
 * Combines a 16-bit unsigned counter with an 8-bit status/command in three bytes under major
 * number 203. Bytes 0 and 1 hold the counter, big-endian, and byte 2 holds the status. When no
 * minor number is given, the constructors use -1. The value constructor allocates the buffer
 * before calling the range-checked setters.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Valid values: 0 .. 65535
 */
public class DPTUCounterValue extends AbstractDPT {

	public static final int DPT_UCOUNT_VALUE16_Z = 12;

	public DPTUCounterValue(int counterValue, int statusCommand, int minorType) {
		super(MAJOR, minorType);
		pduData = new byte[3];
		setCounterValue(counterValue);
		setStatusCommand(statusCommand);
	}

	public DPTUCounterValue(int counterValue, int statusCommand) {
		this(counterValue, statusCommand, -1);
	}

	public DPTUCounterValue(byte[] pdu, int minorType) throws DPTException {
		super(pdu, MAJOR, minorType);
	}

	public DPTUCounterValue(byte[] pdu) throws DPTException {
		this(pdu, -1);
	}

	public int getPDUBitsLength() {
		return 24;
	}

	public void setCounterValue(int counterValue) {
		assertRange(0, 65535, counterValue);
		pduData[1] = (byte)(counterValue & 0xff);
		// 300 = 0x012C is stored as 0x01 then 0x2C.
		pduData[0] = (byte)(counterValue >> 8 & 0xff);
	}

	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[2] = (byte)(statusCommand & 0xff);
	}

	public int getCounterValue() {
		// Rebuilds the counter as (0x01 << 8) | 0x2C = 300. The outer & 0xffff removes the sign
		// extension that a high byte of 0x80 or more would otherwise bring.
		return ((int)pduData[0] << 8 | (int)pduData[1] & 0xff) & 0xffff;
	}

	public int getStatusCommand() {
		return pduData[2] & 0xff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(20);
		sb.append("DPTUCounterValue (");
		toStringCommon(sb).append("counterValue = ").append(getCounterValue()).append(
			"statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 203;

}
