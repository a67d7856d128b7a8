/*
 * Carries a 16-bit flow rate and a status/command byte in three bytes under major number 203, with
 * the minor number fixed at 11. Bytes 0 and 1 hold the rate, high byte first, and byte 2 holds the
 * status. The value constructor allocates the buffer before calling the range-checked setters.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTUFlowRate extends AbstractDPT {
	
	public static final int DPT_UFLOW_RATE_LITER_HOUR_Z = 11;

	public DPTUFlowRate(int flowRate, int statusCommand) {
		super(MAJOR, DPT_UFLOW_RATE_LITER_HOUR_Z);
		pduData = new byte[3];
		setFlowRate(flowRate);
		setStatusCommand(statusCommand);
	}

	public DPTUFlowRate(byte[] pdu) throws DPTException {
		super(pdu, MAJOR, DPT_UFLOW_RATE_LITER_HOUR_Z);
	}

	public int getPDUBitsLength() {
		return 24;
	}

	public void setFlowRate(int flowRate) {
		assertRange(0, 65535, flowRate);
		pduData[1] = (byte)(flowRate & 0xff);
		// Big-endian order: 65535 is stored as 0xFF, 0xFF.
		pduData[0] = (byte)(flowRate >> 8 & 0xff);
	}

	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[2] = (byte)(statusCommand & 0xff);
	}

	public int getFlowRate() {
		// The final mask keeps a rate of 65535 from reading back as -1.
		return ((int)pduData[0] << 8 | (int)pduData[1] & 0xff) & 0xffff;
	}

	public int getStatusCommand() {
		return pduData[2] & 0xff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTUFlowRate (");
		toStringCommon(sb).append("flowRate = ").append(getFlowRate()).append(
			"statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 203;

}
