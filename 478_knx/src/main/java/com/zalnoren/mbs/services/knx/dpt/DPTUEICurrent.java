/*
 * Stores a 16-bit current value plus a status/command byte in three bytes under major number 203.
 * The minor number is fixed at 13, and no constructor lets a caller choose another. The value
 * constructor allocates the buffer and then sets both fields through their range-checked setters.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTUEICurrent extends AbstractDPT {
	
	public static final int DPT_UEICURRENTUA_Z = 13;

	public DPTUEICurrent(int eiCurrent, int statusCommand) {
		super(MAJOR, DPT_UEICURRENTUA_Z);
		pduData = new byte[3];
		setEICurrent(eiCurrent);
		setStatusCommand(statusCommand);
	}

	public DPTUEICurrent(byte[] pdu) throws DPTException {
		super(pdu, MAJOR, DPT_UEICURRENTUA_Z);
	}

	public int getPDUBitsLength() {
		return 24;
	}

	public void setEICurrent(int eiCurrent) {
		assertRange(0, 65535, eiCurrent);
		pduData[1] = (byte)(eiCurrent & 0xff);
		pduData[0] = (byte)(eiCurrent >> 8 & 0xff);
	}

	public void setStatusCommand(int statusCommand) {
		assertRange(0, 255, statusCommand);
		pduData[2] = (byte)(statusCommand & 0xff);
	}

	public int getEICurrent() {
		// Masking the shifted high byte with 0xff00 discards sign extension: bytes 0x80, 0x00 give
		// -32768 & 0xff00 = 32768.
		return ((int)pduData[0] << 8 & 0xff00) | ((int)pduData[1] & 0xff);
	}

	public int getStatusCommand() {
		return pduData[2] & 0xff;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DPTUEICurrent (");
		toStringCommon(sb).append("eiCurrent = ").append(getEICurrent()).append(
			"statusCommand = ").append(getStatusCommand());
		sb.append(')');
		return sb.toString();
	}
	
	private static final int MAJOR = 203;

}
