package com.welvera.domovea.devices.knx.dpt;

/**
 * Extends {@link AbstractDPTVarSize}
 * value read as {@link Float} depending on the PDU size
 */
public class DPTFloatVarSize extends AbstractDPTVarSize {

	public DPTFloatVarSize() {
		major = 14;
		minor = -1;
		pduData = new byte[4];
	}
	
	public Object getValueObject() {
		// A null PDU is treated as length 0, so the result is null.
		int pduDataLength = 0;
		if(pduData != null) 
			pduDataLength = pduData.length;
		Float result = null;
		// The PDU length picks the DPT, and major is updated to match. Lengths other than 1, 2 and
		// 4 give null and leave major as it was.
		switch (pduDataLength) {
		// DPT 5 - scaling from 1 byte
		case 1 : 
			major = 5;
			result = scalingValue();
			break;
		// DPT 9 - scaled from 2bytes
		case 2 :
			major = 9;
			result = bytesToFloatValue();
			break;
		// DPT 14 - IEEE 754 floating point of a byte array
		case 4 : 
			major = 14;
			result = intBitsToFloat();
			break;
		default:
			break;
		}
		return result;
	}

	// for dpt 5.001
	private Float scalingValue() {
		float value;
		// 0xFF and 0x80 map exactly to 100 and 50. Otherwise the raw byte is scaled by 100/255,
		// for example 0x40 gives 64*100/255, about 25.1.
		switch (pduData [0]) {
		case (byte)0xFF: 
			value = 100.0f;
			break;
		case (byte)0x80: 
			value = 50.0f;
			break;
		default : 
			value = ((pduData[0] & 0xFF) * 100.0f) / 255.0f;
		}
		return new Float (value);
	}
	
	// for dpt 9
	private Float bytesToFloatValue() {
		
        // The sign bit is masked out, so e is 0 to 15.
        byte e = (byte) ((pduData[0] & 0x78) >> 3);                             // MEEEEMMM MMMMMMMM -> 0EEEE000 -> 00000EEE
        int adj = (pduData[0] & 0x07) << 8 | pduData[1] & 0xFF;	// MEEEEMMM MMMMMMMM -> 00000MMM MMMMMMMM
        // The mantissa is 12-bit two's complement, sign plus 11 bits. For example 0x87 0xFF gives
        // adj 2047 and m -1.
        int m = isBitSet(pduData[0], 7) ? adj - 2048 : adj;                     // MEEEEMMM MMMMMMMM -> S0000000 00000000
       
        // The value is m·2^e/100. For example 0x0C 0x1A gives e=1 and m=1050, so 21.0.
        return new Float((m << e) / 100f);
	}
	
	// for dpt 14 - IEEE 754 floating point of a byte array
	private Float intBitsToFloat() {
		final int serializedValue = ((pduData [0] & 0xFF) << 24) |
				((pduData [1] & 0xFF) << 16) |
				((pduData [2] & 0xFF) << 8) |
				(pduData [3] & 0xFF);
		return Float.intBitsToFloat(serializedValue);
	}

	public final static boolean isBitSet(int value, int position) {
        int mask = 1 << position;
        return (value & mask) != 0;
    }
}
