/*
 * Holds an 8-bit counter in byte 0 and an 8-bit status/command in byte 1 under major number 202.
 * The constructors that take no minor number default to DPT_UCOUNT_VALUE8_Z (2), not -1. The value
 * constructor allocates both bytes before the range-checked setters write into them, and the
 * getters read each byte back as unsigned.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * <p>
 * Valid values: 0 .. 255
 */
public class DPTUCountValue8Z extends AbstractDPT {

	public static final int DPT_UCOUNT_VALUE8_Z = 2;

	public DPTUCountValue8Z(int counterValue, int statusCommand, int minorType) {
		super(MAJOR, minorType);
		pduData = new byte[2];
		setCounterValue(counterValue);
		setStatusCommand(statusCommand);
	}

	public DPTUCountValue8Z(int counterValue, int statusCommand) {
		// The default minor number here is 2, not the -1 used by the other types with major 203.
		this(counterValue, statusCommand, DPT_UCOUNT_VALUE8_Z);
	}

	public DPTUCountValue8Z(byte[] pdu, int minorType) throws DPTException {
		super(pdu, MAJOR, minorType);
	}

	public DPTUCountValue8Z(byte[] pdu) throws DPTException {
		this(pdu, DPT_UCOUNT_VALUE8_Z);
	}

	public int getPDUBitsLength() {
		return 16;
	}

	public void setCounterValue(int counterValue) {
		assertRange(0, 255, counterValue);
		pduData[0] = (byte)(counterValue & 0xff);
	}

	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[1] = (byte)(statusCommand & 0xff);
	}

	public int getCounterValue() {
		// The mask reads the byte as unsigned: stored 200 is the byte -56, and & 0xff restores
		// 200.
		return pduData[0] & 0xff;
	}

	public int getStatusCommand() {
		return pduData[1] & 0xff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("DPTCounterValue (");
		toStringCommon(sb).append("counterValue = ").append(getCounterValue()).append(
			"statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 202;

}
