package com.hg.osgi.fwk.parsing.txh.services.parser.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParserUtils {

	private ParserUtils(){}

	/**
	 * Retrieves the boolean value located at a given position in the binary data block
	 * @param position boolean position
	 * @param hex data
	 * @return value
	 */
	public static boolean getBooleanFromByte(int position, byte hex) {
		// Shifts the bit at the given position down to bit 0, so position 0 is the least
		// significant bit.
		byte b = (byte) (hex >> position);
		b &= 1;
		return b == 1;
	}

	/**
	 * Retrieves the char value (xxxx xxxx) from a binary data block corresponding to a short value
	 * @param offset beginning offset
	 * @param mask data mask
	 * @param data binary data block 
	 * @return value
	 */
	public static byte getByte(int offset, int mask, byte[] data) {
		byte value;
		// A one-byte block is read directly, because getShort needs at least two bytes and would
		// throw otherwise.
		if (data.length < 2) {
			value = (byte) (data[0] >> offset & mask);
		}
		else {
			// Only the first two bytes are read, low byte first: bytes 0x34, 0x12 give 0x1234.
			short shortValue = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
			// The result is cast to byte, so a mask wider than 0xFF loses its upper bits.
			value = (byte) (shortValue >> offset & mask);
		}
		return value;
	}

	/**
	 * Retrieves the short value (xxxx xxxx xxxx xxxx) from a binary data block corresponding to a short value
	 * @param offset beginning offset
	 * @param mask data mask
	 * @param data binary data block 
	 * @return value
	 */
	public static short getShort(int offset, int mask, byte[] data) {
		short shortValue = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
		// Right shift keeps the sign, so if the top bit is set, bits above 15 come from the sign;
		// the mask decides which of them survive.
		short value = (short) (shortValue >> offset & mask);
		return value;
	}
	
	/**
	 * Reverses a byte array
	 * @param array byte array to be reversed
	 * @return reversed byte array
	 */
	public static byte[] reverseByteArray(byte[] array) {
		// Null and empty arrays are returned as given rather than copied.
		if(array == null || array.length == 0){
			return array;
		}
		byte[] reversedByteArray = new byte[array.length];
		for(int i = 0 ; i < array.length ; i++){
			reversedByteArray[i] = array[array.length - 1 - i];
		}
		return reversedByteArray;
	}
}
