/*
 * Splits a byte array into two equal halves and decodes the first as the inclusive lower bound and
 * the second as the upper bound, using the BtUtils parser for the format code. Bounds are boxed
 * Integer or Float objects, so callers must check the type before unboxing.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class ValidRange {
	
	private final Object lower;
	private final Object upper;
	private final byte[] data;
	
	public ValidRange(byte[] data, int format){
		if(data == null){
			throw new IllegalArgumentException("Insufficient data: null");
		}else if(data.length % 2 != 0){
			throw new IllegalArgumentException("Insufficient data: " + data.length);
		}
		
		// The upper bound starts halfway: for uint16 data {0x0A,0x00,0x64,0x00} the offset is 2,
		// giving lower 10 and upper 100.
		int offset = data.length / 2;
		switch(format){
			case 17: // uint8
			case 18: // uint16
			case 19: // uint24
			case 20: // uint32
			case 33: // sint8
			case 34: // sint16
			case 35: // sint24
			case 36: // sint32
				lower = new Integer(BtUtils.characteristicGetIntValue(data, format, 0));
				upper = new Integer(BtUtils.characteristicGetIntValue(data, format, offset));
			break;
			case 52: // float32
			case 50: // float16
				lower = new Float(BtUtils.characteristicGetFloatValue(data, format, 0));
				upper = new Float(BtUtils.characteristicGetFloatValue(data, format, offset));
			break;
			default:
				// Any other format code leaves both bounds at Integer 0 rather than failing.
				lower = 0;
				upper = 0;
		}
		
		this.data = data;
	}
	
	public Object getLowerInclusiveValue(){
		return lower;
	}
	
	public Object getUpperInclusiveValue(){
		return upper;
	}
	
	public byte[] getBytesData(){
		return data;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder(50);
		sb.append("[ValidRange] lower: ").append(lower).append(", upper: ").append(upper);
		return sb.toString();
	}

}
