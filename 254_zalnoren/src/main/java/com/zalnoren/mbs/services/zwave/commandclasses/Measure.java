/*
 * Decodes meter and multilevel sensor reports into a mutable Measure, and expands supported-type
 * and supported-scale bit masks into lists of values. Readings are stored as raw integers together
 * with a decimal precision, and getDoubleValue applies that precision when they are read.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;

public class Measure {
	
	public static final int ZWAVE_SENSOR_MULTILEVEL = 0x01;
	public static final int ZWAVE_METER = 0x02;
	
	/** the type of data */
	public int measureType;
	
	/** the sensor or meter type depending on the measure type */
	public int type;
	
	public int precision;

	public int scale;
	
	public boolean isExtendedScale;

	public int value;
	
	public int delta;
	
	public int oldvalue;
	
	/** Rate type */
	public int rate;
	
	/**
	 * Divides the raw integer by 10^precision, so value 235 with precision 1 gives 23.5; old
	 * selects the previous reading instead.
	 */
	public double getDoubleValue(boolean old) {
		double divisor = Math.pow(10, precision);

		return (old ? oldvalue : value) / divisor;
	}
	
	public double getDoubleValue() {
		return getDoubleValue(false);
	}

	public String toString() {
		return "Measure [measureType=" + measureType + ", type=" + type
				+ ", precision=" + precision + ", scale=" + scale
				+ ", isExtenedScale=" + isExtendedScale
				+ ", value=" + value + ", delta=" + delta
				+ ", oldvalue=" + oldvalue + ", rate=" + rate + "]";
	}

	public static Measure parseMeterReport(ZWaveMessage msg, int version) {
		byte params[] = msg.getParameters();

		Measure measure = new Measure();
		measure.measureType = ZWAVE_METER;
		
		// Every version uses the same second-byte layout: precision in bits 5-7, scale in bits 3-4
		// and value size in bytes in bits 0-2. Versions not listed return a Measure with only
		// measureType set.
		switch(version) {
		case 1: 
			// Version 1 keeps the whole first byte as the meter type, sign included.
			measure.type    = params[0];
			measure.scale = (params[1] & (8+16)) >> 3;
			measure.isExtendedScale = false;
			measure.precision = (params[1] & (32+64+128)) >> 5;
			int size = params[1] & 7;
			measure.value = (int)Util.getValue(params, 2, size);
			break;

		case 2:
			measure.type    = params[0]&0x1F; 
			measure.rate    = (params[0] & (32+64)) >> 5;
			measure.scale = (params[1] & (8+16)) >> 3; 
			measure.isExtendedScale = false;

			measure.precision = (params[1] & (32+64+128)) >> 5; 

			size = params[1] & 7;
			measure.value = (int)Util.getValue(params, 2, size);
			// Optional tail: a two-byte delta at offset 2+size, followed by a previous value of
			// the same size, which is read only when the delta is nonzero.
			if (params.length>2+size) {
				measure.delta = (int)Util.getValue(params, 2+size, 2);
				if (measure.delta!=0) {
					measure.oldvalue = (int)Util.getValue(params, 4+size, size);
				}
			}
			break;

		case 3:
		case 4:
		case 5:
			measure.type = params[0]&0x1F; 
			measure.rate = (params[0] & (32+64)) >> 5;
			// Versions 3-5 add a third scale bit from bit 7 of the first byte, which lands on bit
			// 2 after the shift by 5; bytes 0x81 and 0x18 give scale 4 | 3 = 7.
			byte scale = (byte)((params[0] & 128) >> 5);
			scale|=(params[1] & (8+16)) >> 3;
			measure.scale = scale; 

			measure.precision = (params[1] & (32+64+128)) >> 5; 

			size = params[1] & 7;
			
			// Counts the bytes consumed so far, so that any byte beyond them can be taken as the
			// extended scale.
			int checkSum = size + 2;
			measure.value = (int)Util.getValue(params, 2, size);
			if (params.length>2+size) {
				measure.delta = (int)Util.getValue(params, 2+size, 2);
				checkSum += 2;
				if (measure.delta!=0) {
					measure.oldvalue = (int)Util.getValue(params, 4+size, size);
					checkSum += size;
				}
			}
			
			// In versions 4 and 5, scale 7 means the real scale is in the last byte; it is read
			// only when the frame extends past the counted bytes, and otherwise 7 stays.
			if (version==4 || version==5) {
				// check scale
				measure.isExtendedScale = (measure.scale==7);
				if (measure.isExtendedScale) {
					if (params.length>checkSum) {
						measure.scale = params[params.length-1];
					}
				}
			}
			break;
		}

		return measure;
	}

	/**
	 * Bit j of byte i means type i*8+j+1, so the mask {0x05} yields {1, 3}. An empty mask yields
	 * an empty array.
	 */
	public static int [] parseSupportedSensorTypes(byte []bitMask) {
		int tmp[] = new int[bitMask.length*8]; 
		int indx = 0;
		for(int i=0;i<bitMask.length;i++)
			for(int j=0;j<8;j++) {
				if((bitMask[i] & (1<<j))!=0) {
					tmp[indx++] = i*8+j+1;
				}
			}
		int res[] = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		
		return res;
	}

	/**
	 * Only the low four bits count, and bit j yields scale j, so 0x06 gives {1, 2}.
	 */
	public static int[] parseSupportedScales(byte scaleBitMask) {
		int tmp[] = new int[4]; 
		int indx = 0;

		// An all-zero mask is read as scale 0 alone, so the result always holds at least one
		// entry.
		if(scaleBitMask==(byte)0) scaleBitMask=1;

		for(int j=0;j<4;j++) {
			if((scaleBitMask & (1<<j))!=0) {
				tmp[indx++] = j;
			}
		}
		int res[] = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		
		return res;
	}

	public static Measure parseMultilevelSensorReport(ZWaveMessage msg) {
		// Report:
		// Byte 1: Sensor type (0x01 – temp, 0x03 - luminance)
		// Byte 2: 3-bit precision/2-bit scale/3-bit size
		// Byte 3: Value (1,2,3 or 4 bytes depending on size)
		byte []answer = msg.getParameters();
		int sensorType = answer[0]&0xFF;
		int metadata = answer[1]&0xFF;
		// Metadata 0x22 gives precision 1, scale 0 and a two-byte value.
		int scale = (metadata&0x18)>>3, precision = (metadata&0xE0)>>5, size = metadata&7;
		int value = Util.readInt(answer, 2, size);
		Measure result = new Measure();
		result.measureType = ZWAVE_SENSOR_MULTILEVEL;
		result.type = sensorType;
		result.scale = scale;
		result.precision = precision;
		result.value = value;
		return result;
	}		
}
