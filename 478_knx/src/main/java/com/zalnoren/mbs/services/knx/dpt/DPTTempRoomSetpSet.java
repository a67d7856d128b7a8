/*
 * Holds four room setpoint temperatures as signed big-endian 16-bit raw values in an eight-byte
 * data unit: comfort in bytes 0–1, standby in 2–3, eco in 4–5 and the last one in 6–7. Each setter
 * checks the value divided by 50 against -273..655.34 before writing its pair. The getters rebuild
 * each pair, with byte order and sign matching the setters.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempRoomSetpSet extends AbstractDPT {
	
	public final static int DPT_TEMPROOM_SETP_SET_MINOR = 0x0064;

	
	public DPTTempRoomSetpSet(int tempSetpComf, int tempSetpStdby, int tempSetpEco,
			int tempSetpBProt) {
		super(0xd5, DPT_TEMPROOM_SETP_SET_MINOR);
		// Eight bytes hold four 16-bit fields; the setters below fill them, so the array has to
		// exist first.
		pduData = new byte[8];
		setTempSetpComf(tempSetpComf);
		setTempSetpStdby(tempSetpStdby);
		setTempSetpEco(tempSetpEco);
		setTempSetpBProt(tempSetpBProt);
	}

	
	public DPTTempRoomSetpSet(byte[] pdu) throws DPTException {
		super(pdu, 0xd5, DPT_TEMPROOM_SETP_SET_MINOR);
	}
	
	
	public int getPDUBitsLength() {
		return 64;
	}


	public void setTempSetpComf(int tempSetpComf) {
		float f = tempSetpComf / 50f;
		// The raw bound is value/50, so 1050 (21.0) passes, while 32768 (655.36) is above 655.34
		// and fails.
		assertRange(-273, 655.34, f);
		
		// The low byte goes to the odd index and the high byte to the even one, the order the
		// getters read back.
		pduData[1] = (byte) (tempSetpComf & 0xff);
		pduData[0] = (byte) ((tempSetpComf >> 8) & 0xff);
	}

	public void setTempSetpStdby(int tempSetpStdby) {
		float f = tempSetpStdby / 50f;
		assertRange(-273, 655.34, f);
		
		// Standby uses bytes 2 and 3, with the same check and byte order as comfort.
		pduData[3] = (byte) (tempSetpStdby & 0xff);
		pduData[2] = (byte) ((tempSetpStdby >> 8) & 0xff);
	}

	public void setTempSetpEco(int tempSetpEco) {
		float f = tempSetpEco / 50f;
		assertRange(-273, 655.34, f);
		
		// Eco uses bytes 4 and 5.
		pduData[5] = (byte) (tempSetpEco & 0xff);
		pduData[4] = (byte) ((tempSetpEco >> 8) & 0xff);		
	}

	public void setTempSetpBProt(int tempSetpBProt) {
		float f = tempSetpBProt / 50f;
		assertRange(-273, 655.34, f);
		
		// This last setpoint uses bytes 6 and 7, the end of the eight-byte buffer.
		pduData[7] = (byte) (tempSetpBProt & 0xff);
		pduData[6] = (byte) ((tempSetpBProt >> 8) & 0xff);
	}
	

	public int getTempSetpComf() {
		// Byte 0 is sign-extended, so getters return -32768..32767 and a
		// negative raw value written by the setter reads back as written.
		return (pduData[0] << 8) | (pduData[1] & 0xff);
	}

	public int getTempSetpStdby() {
		return (pduData[2] << 8) | (pduData[3] & 0xff);
	}
	
	public int getTempSetpEco() {
		return (pduData[4] << 8) | (pduData[5] & 0xff);
	}

	public int getTempSetpBProt() {
		return (pduData[6] << 8) | (pduData[7] & 0xff);
	}


	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempRoomSetpSet (");
		// The raw integers are printed without dividing by 50.
		toStringCommon(sb).append("tempSetpComf = ").append(
				getTempSetpComf()).append(", ").append(
				"tempSetpStdby = ").append(getTempSetpStdby()).append(", ").append(
				"tempSetpEco = ").append(getTempSetpEco()).append(", ").append(
				"tempSetpBProt = ").append(getTempSetpBProt());

		sb.append(')');
		return sb.toString();
	}
	
}
