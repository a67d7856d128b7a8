/*
 * Stores three temperature setpoints as 16-bit floats in a six-byte data unit: comfort in bytes
 * 0–1, standby in 2–3, eco in 4–5. Each setter scales its value by 100 and halves the magnitude
 * until it fits 11 bits, counting the halvings as the exponent. It then packs the mantissa into
 * bits 0–2 of the high byte plus the low byte, the exponent into bits 3–6, and the sign into bit
 * 7. Each getter reverses this as a sign-magnitude value, so low-order bits dropped by the halving
 * are lost.
 */
package com.zalnoren.mbs.services.knx.dpt;

public class DPTTempRoomSetpSetF16 extends AbstractDPT {
	
	public final static int DPT_TEMPROOM_SETP_SETF16_MINOR = 0x0064;

	
	public DPTTempRoomSetpSetF16(float tempSetpComf, float tempSetpStdby, float tempSetpEco) {
		super(0xde, DPT_TEMPROOM_SETP_SETF16_MINOR);
		pduData = new byte[6];
		setTempSetpComf(tempSetpComf);
		setTempSetpStdby(tempSetpStdby);
		setTempSetpEco(tempSetpEco);
	}

	
	public DPTTempRoomSetpSetF16(byte[] pdu) throws DPTException {
		super(pdu, 0xde, DPT_TEMPROOM_SETP_SETF16_MINOR);
	}
	
	
	public int getPDUBitsLength() {
		return 48;
	}


	public void setTempSetpComf(float tempSetpComf) {
		// The upper bound keeps the exponent within 4 bits: 670760 × 100 = 67076000 reaches 2046
		// after 15 halvings, and 15 is the largest exponent bits 3–6 can hold.
		assertRange(-273, 670760, tempSetpComf);
		// The cast truncates toward zero, so 21.509 becomes 2150 and the third decimal is dropped.
		int i = (int) (tempSetpComf * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
	  
		// Worked example: 21.5 gives 2150, and one halving gives mantissa 1075 with exponent 1.
		// Each halving discards the lowest bit, so 21.51 (2151) also ends up as 1075.
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}

		pduData[1] = (byte) (mantissa & 0xff);
		// Mantissa ≤ 2047 means mantissa >> 8 is at most 7, so only bits 0–2 are set here.
		pduData[0] = (byte) (mantissa >> 8);
		// The 0x87 mask keeps the mantissa bits and bit 7 while the exponent is ORed into bits
		// 3–6; for 1075 with exponent 1, byte 0 = 0x04 | 0x08 = 0x0C and byte 1 = 0x33.
		pduData[0] = (byte) ((pduData[0] & 0x87) | (exponent<<3));

		// The sign is kept apart from the magnitude: -273 is encoded as 27300, which becomes
		// mantissa 1706 with exponent 4, and then bit 7 is set.
		if (tempSetpComf < 0) {
			pduData[0] = setBit(pduData[0], 7, true);
		}
	}

	public float getTempSetpComf() {
		byte exp = (byte) ((pduData[0] & 0x78) >> 3);
		int mantissa = ((pduData[0] & 0x07) << 8) | (pduData[1] & 0xff);
		
		// Worst case 2047 << 15 still fits in an int. The decode gives 0x0C/0x33 → 1075 << 1 =
		// 2150 → 21.5, and -273 reads back as -272.96 because of the halving.
		float f = (mantissa << exp)/100f;
		
		// Bit 7 only flips the sign of the magnitude; the mantissa is not two's complement.
		if (isBitSet(pduData[0], 7)) {
			f = f * -1;
		}
		return f;
	}

	
	public void setTempSetpStdby(float tempSetpStdby) {
		// Standby runs the same encoding into bytes 2 and 3.
		assertRange(-273, 670760, tempSetpStdby);
		int i = (int)(tempSetpStdby * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
		
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}
		
		pduData[3] = (byte) (mantissa & 0xff);
		pduData[2] = (byte) (mantissa >> 8);
		pduData[2] =(byte) ((pduData[2] & 0x87) | (exponent<<3));
		
		if (tempSetpStdby < 0) {
			pduData[2] = setBit(pduData[2], 7, true);
		}
		
	}
	
	
	public float getTempSetpStdby() {
		byte exp = (byte) ((pduData[2] & 0x78) >> 3);
		int mantissa = ((pduData[2] & 0x07) << 8) | (pduData[3] & 0xff);
		
		// The standby magnitude is restored exactly as in getTempSetpComf, from bytes 2 and 3.
		float f = (mantissa << exp)/100f;
		
		if (isBitSet(pduData[2], 7)) {
			f = f * -1;
		}
		return f;
	}

	
	public void setTempSetpEco(float tempSetpEco) {
		// Eco runs the same encoding into bytes 4 and 5.
		assertRange(-273, 670760, tempSetpEco);
		int i = (int) (tempSetpEco * 100f);
		byte exponent = 0;
		int mantissa = Math.abs(i);
	  
		while (mantissa > 2047) {
			mantissa = mantissa >> 1;
			exponent++;
		}

		pduData[5] = (byte) (mantissa & 0xff);
		pduData[4] = (byte) (mantissa >> 8);
		pduData[4] = (byte) ((pduData[4] & 0x87) | (exponent<<3));

		if (tempSetpEco < 0) {
			pduData[4] = setBit(pduData[4], 7, true);
		}
	}
	
	
	/**
	 * Eco decodes from bytes 4 and 5, masking the exponent with 0x78 and the mantissa with 0x07.
	 */
	public float getTempSetpEco() {
		byte exp = (byte) ((pduData[4] & 0x78) >> 3);
		int mantissa = ((pduData[4] & 0x07) << 8) | (pduData[5] & 0xff);
		
		float f = (mantissa << exp)/100f;
		
		if (isBitSet(pduData[4], 7)) {
			f = f * -1;
		}
		return f;
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("DPTTempRoomSetpSetF16 (");
		// The printed values are the decoded floats, so they show any precision lost in the
		// encoding.
		toStringCommon(sb).append("tempSetpComf = ").append(
				getTempSetpComf()).append(", ").append(
				"tempSetpStdby = ").append(getTempSetpStdby()).append(", ").append(
				"tempSetpEco = ").append(getTempSetpEco());

		sb.append(')');
		return sb.toString();
	}
}
