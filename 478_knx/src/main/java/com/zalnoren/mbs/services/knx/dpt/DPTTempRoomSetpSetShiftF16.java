/*
 * Stores three setpoint shifts (comfort, standby, eco) as 16-bit floats in bytes 0–1, 2–3 and 4–5
 * of a six-byte data unit. The scaling by 100, the halving into an 11-bit mantissa with a 4-bit
 * exponent, and the sign in bit 7 all match DPTTempRoomSetpSetF16. The only difference is that the
 * accepted range is symmetric, since a shift may be negative by as much as it is positive. Getters
 * undo the packing and apply the sign bit to the magnitude.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempRoomSetpSetShiftF16 extends AbstractDPT {
	
	public final static int DPT_TEMPROOM_SETP_SETSHIFTF16_MINOR = 0x0065;

	
	public DPTTempRoomSetpSetShiftF16(float tempSetpShiftComf, float tempSetpShiftStdby, float tempSetpShiftEco) {
		super(0xde, DPT_TEMPROOM_SETP_SETSHIFTF16_MINOR);
		pduData = new byte[6];
		setTempSetpShiftComf(tempSetpShiftComf);
		setTempSetpShiftStdby(tempSetpShiftStdby);
		setTempSetpShiftEco(tempSetpShiftEco);
	}

	
	public DPTTempRoomSetpSetShiftF16(byte[] pdu) throws DPTException {
		super(pdu, 0xde, DPT_TEMPROOM_SETP_SETSHIFTF16_MINOR);
	}
	
	
	public int getPDUBitsLength() {
		return 48;
	}


	public void setTempSetpShiftComf(float tempSetpShiftComf) {
		// ±670760 keeps the exponent at most 15 in both directions, because only the magnitude is
		// halved and the sign goes to bit 7.
		assertRange(-670760, 670760, tempSetpShiftComf);
		// Truncation toward zero also applies to negative input: -1.509 becomes -150.
		int i = (int) (tempSetpShiftComf * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
	  
		// Worked example: -1.5 gives magnitude 150, which is already ≤ 2047, so no halving happens
		// and the exponent stays 0.
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}

		pduData[1] = (byte) (mantissa & 0xff);
		pduData[0] = (byte) (mantissa >> 8);
		// For 150 with exponent 0 this leaves byte 0 = 0x00 and byte 1 = 0x96 before the sign is
		// applied.
		pduData[0] = (byte) ((pduData[0] & 0x87) | (exponent<<3));

		// The sign bit is only ever set, never cleared, so it relies on the 0x87 mask above having
		// cleared bit 7 from the mantissa byte, which is 0 there since the mantissa is ≤ 2047.
		if (tempSetpShiftComf < 0) {
			pduData[0] = setBit(pduData[0], 7, true);
		}
	}

	public float getTempSetpShiftComf() {
		byte exp = (byte) ((pduData[0] & 0x78) >> 3);
		int mantissa = ((pduData[0] & 0x07) << 8) | (pduData[1] & 0xff);
		
		// For bytes 0x80/0x96 the magnitude is 150 << 0 / 100 = 1.5, which the sign bit turns into
		// -1.5.
		float f = (mantissa << exp)/100f;
		
		if (isBitSet(pduData[0], 7)) {
			f = f * -1;
		}
		return f;
	}

	
	public void setTempSetpShiftStdby(float tempSetpShiftStdby) {
		// Standby shift runs the same encoding into bytes 2 and 3.
		assertRange(-670760, 670760, tempSetpShiftStdby);
		int i = (int)(tempSetpShiftStdby * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
		
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}
		
		pduData[3] = (byte) (mantissa & 0xff);
		pduData[2] = (byte) (mantissa >> 8);
		pduData[2] =(byte) ((pduData[2] & 0x87) | (exponent<<3));
		
		if (tempSetpShiftStdby < 0) {
			pduData[2] = setBit(pduData[2], 7, true);
		}		
	}

	
	public float getTempSetpShiftStdby() {
		byte exp = (byte) ((pduData[2] & 0x78) >> 3);
		int mantissa = ((pduData[2] & 0x07) << 8) | (pduData[3] & 0xff);
		// The standby shift is decoded from bytes 2 and 3 in the same way.
		float f = (mantissa << exp)/100f;
		
		if (isBitSet(pduData[2], 7)) {
			f = f * -1;
		}
		return f;
	}

	
	public void setTempSetpShiftEco(float tempSetpShiftEco) {
		// Eco shift runs the same encoding into bytes 4 and 5.
		assertRange(-670760, 670760, tempSetpShiftEco);
		int i = (int) (tempSetpShiftEco * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
	  
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}

		pduData[5] = (byte) (mantissa & 0xff);
	    pduData[4] = (byte) (mantissa >> 8);
	    pduData[4] = (byte) ((pduData[4] & 0x87) | (exponent<<3));

	    if (tempSetpShiftEco < 0) {
	    	pduData[4] = setBit(pduData[4], 7, true);
	    }
	}
	
	
	public float getTempSetpShiftEco() {
		byte exp = (byte) ((pduData[4] & 0x78) >> 3);
		int mantissa = ((pduData[4] & 0x07) << 8) | (pduData[5] & 0xff);
		
		// The eco shift magnitude comes from bytes 4 and 5, and its sign from bit 7 of byte 4.
		float f =  (mantissa << exp)/100f;
		
		if (isBitSet(pduData[4], 7)) {
			f = f * -1;
		}
		return f;
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempRoomSetpSetShiftF16 (");
		// The printed values are the decoded floats, rounding included.
		toStringCommon(sb).append("tempSetpShiftComf = ").append(
				getTempSetpShiftComf()).append(", ").append(
				"tempSetpShiftStdby = ").append(getTempSetpShiftStdby()).append(", ").append(
				"tempSetpShiftEco = ").append(getTempSetpShiftEco());

		sb.append(')');
		return sb.toString();
	}
}
