/*
 * Holds three setpoint shifts (comfort, standby, eco) as raw signed 16-bit big-endian integers in
 * bytes 0–1, 2–3 and 4–5. Each setter converts the raw value to value/50 + 273 and checks that
 * result against ±655.34 before it writes its byte pair. Getters rebuild the pairs with sign.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempRoomSetpointSetShift extends AbstractDPT {
	
	public final static int DPT_TEMPROOM_SETP_SETSHIFT_MINOR = 0x0064;

	
	public DPTTempRoomSetpointSetShift(int shiftComf, int shiftStdby, int shiftEco) {
		super(0xd4, DPT_TEMPROOM_SETP_SETSHIFT_MINOR);
		// Six bytes hold the three 16-bit shift fields, and the array must be allocated before the
		// setters write into it.
		pduData = new byte[6];
		setShiftComf(shiftComf);
		setShiftStdby(shiftStdby);
		setShiftEco(shiftEco);
	}

	
	public DPTTempRoomSetpointSetShift(byte[] pdu) throws DPTException {
		super(pdu, 0xd4, DPT_TEMPROOM_SETP_SETSHIFT_MINOR);
	}
	
	
	public int getPDUBitsLength() {
		return 48;
	}


	public void setShiftComf(int shiftComf) {		
		// Example: raw 100 gives 100/50 + 273 = 275.0, within ±655.34, so it is accepted; raw
		// 20000 gives 673.0 and is rejected.
		float kelvins = shiftComf / 50f + 273f;
		assertRange(-655.34, 655.34, kelvins);
		
		// Only the low 16 bits are stored, high byte first, so -50 is stored as 0xFF 0xCE.
		pduData[1] = (byte) (shiftComf & 0xff);
		pduData[0] = (byte) ((shiftComf >> 8) & 0xff);
	}

	public void setShiftStdby(int shiftStdby) {
		// Standby uses the same check and goes into bytes 2 and 3.
		float kelvins = shiftStdby / 50f + 273f;
		assertRange(-655.34, 655.34, kelvins);
		
		pduData[3] = (byte) (shiftStdby & 0xff);
		pduData[2] = (byte) ((shiftStdby >> 8) & 0xff);
	}

	public void setShiftEco(int shiftEco) {
		// Eco uses the same check and goes into bytes 4 and 5.
		float kelvins = shiftEco / 50f + 273f;
		assertRange(-655.34, 655.34, kelvins);
		
		pduData[5] = (byte) (shiftEco & 0xff);
		pduData[4] = (byte) ((shiftEco >> 8) & 0xff);
	}
	

	public int getShiftComf() {
		// Byte 0 is sign-extended, so getters return -32768..32767 and a
		// negative raw shift reads back as written.
		return (pduData[0] << 8) | (pduData[1] & 0xff);
	}

	public int getShiftStdby() {
		return (pduData[2] << 8) | (pduData[3] & 0xff);
	}
	
	public int getShiftEco() {
		return (pduData[4] << 8) | (pduData[5] & 0xff);
	}


	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempRoomSetpointSetShift (");
		// Shifts are printed as raw integers, without the /50 or +273 conversion.
		toStringCommon(sb).append("shiftComf = ").append(
				getShiftComf()).append(", ").append(
				"shiftStdby = ").append(getShiftStdby()).append(", ").append(
				"shiftEco = ").append(getShiftEco());

		sb.append(')');
		return sb.toString();
	}
	
}
