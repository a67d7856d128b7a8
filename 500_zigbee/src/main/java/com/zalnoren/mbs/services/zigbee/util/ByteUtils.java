package com.zalnoren.mbs.services.zigbee.util;

import java.math.BigInteger;

/**
 * Byte helpers of the ZigBee stack: little-endian number coding, byte order inversion, hex text of
 * addresses and values, and comparison of byte and int arrays.
 */
public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static int _16BitLittleEndianToInt(byte[] data, int offset) {
		// data[offset] is the low byte, and & 0xFF stops sign extension. Example: bytes 0x34, 0x12
		// give 0x1234 (4660).
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	public static int _24BitLittleEndianToInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16);
	}

	public static int _32BitLittleEndianToInt(byte[] data, int offset) {
		// The unsigned value is cut to int, so bytes FF FF FF FF read as -1.
		return (int) variableLengthLittleEndianToLong(data, offset, 4);
	}

	public static long _64BitLittleEndianToLong(byte[] data, int offset) {
		// A top bit set in the last byte gives a negative long; _64BitUnsignedToBigInt covers the
		// full unsigned range.
		return variableLengthLittleEndianToLong(data, offset, 8);
	}

	/** Reads 8 little-endian bytes as an unsigned number. */
	public static BigInteger _64BitUnsignedToBigInt(byte[] data, int offset) {
		// A leading zero ninth byte keeps BigInteger's two's-complement reading positive, with the
		// 8 bytes big-endian after it. Example: eight 0xFF bytes give 2^64 - 1.
		byte[] big = new byte[9];
		invert(data, offset, big, 1, 8);
		return new BigInteger(big);
	}

	/** Reads length little-endian bytes as an unsigned number. */
	public static long variableLengthLittleEndianToLong(byte[] data, int offset, int length) {
		long value = 0;
		// Starts at the most significant byte, the last one, so each shift makes room for the next
		// lower byte. Lengths over 8 lose the high bytes.
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static int _16BitsToLittleEndian(int value, byte[] dest, int offset) {
		return writeLong(value, dest, offset, 2);
	}

	public static int _24BitsToLittleEndian(int value, byte[] dest, int offset) {
		return writeLong(value, dest, offset, 3);
	}

	public static int _32BitsToLittleEndian(int value, byte[] dest, int offset) {
		return writeLong(value, dest, offset, 4);
	}

	public static int _64BitsToLittleEndian(long value, byte[] dest, int offset) {
		return writeLong(value, dest, offset, 8);
	}

	/** Writes the low 8 bytes of an unsigned number (a Number, e.g. a BigInteger) little-endian. */
	public static int bigIntTo64bitUnsignedByteArray(Object value, byte[] dest, int offset) {
		// longValue keeps the low 64 bits, so a BigInteger of 2^64 - 1 writes eight 0xFF bytes.
		return writeLong(((Number) value).longValue(), dest, offset, 8);
	}

	/** Writes the low length bytes of value little-endian; returns the offset after them. */
	public static int writeLong(long value, byte[] dest, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// Byte i takes bits 8i to 8i+7, and bits beyond length bytes are dropped. Example:
			// 0x1234 with length 2 gives 0x34, 0x12.
			dest[offset + i] = (byte) (value >>> (8 * i));
		}
		return offset + length;
	}

	/**
	 * Reads length little-endian bytes as an unsigned Long into out[outIndex]; returns the offset after them.
	 */
	public static int readUnsignedLong(byte[] data, int offset, int length, Object[] out, int outIndex) {
		out[outIndex] = Long.valueOf(variableLengthLittleEndianToLong(data, offset, length));
		return offset + length;
	}

	/**
	 * Reads length little-endian bytes as a signed Long into out[outIndex]; returns the offset after them.
	 */
	public static int readSignedLong(byte[] data, int offset, int length, Object[] out, int outIndex) {
		long value = variableLengthLittleEndianToLong(data, offset, length);
		// Shifting left, then arithmetically right, copies the top bit of the read bytes upward.
		// Example: length 1, byte 0xFF: shift 56, result -1.
		int shift = 64 - 8 * length;
		out[outIndex] = Long.valueOf((value << shift) >> shift);
		return offset + length;
	}

	/** Reads a little-endian IEEE 754 half precision number. */
	public static float semiPrecisionToFloat(byte[] data, int offset) {
		int h = _16BitLittleEndianToInt(data, offset);
		int sign = (h >>> 15) & 1;
		int exp = (h >>> 10) & 0x1F;
		int mant = h & 0x3FF;
		float v;
		// Exponent 0 is subnormal: the value is mant * 2^-24, with no implicit leading 1.
		if (exp == 0) {
			v = (float) (mant * Math.pow(2, -24));
		} else if (exp == 0x1F) {
			// Exponent 31 means infinity when the mantissa is 0 and NaN otherwise; the sign is
			// applied after.
			v = mant == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
		} else {
			// Bias 15 with an implicit 1. Example: 0x3C00 gives exp 15 and mant 0, so 1.0.
			v = (float) ((1 + mant / 1024.0) * Math.pow(2, exp - 15));
		}
		return sign == 1 ? -v : v;
	}

	/** Writes a number as little-endian IEEE 754 half precision. */
	public static int floatToSemiPrecision(float f, byte[] dest, int offset) {
		int bits = Float.floatToIntBits(f);
		// Moves the float's sign bit 31 to half bit 15.
		int sign = (bits >>> 16) & 0x8000;
		// Re-biases from 127 to 15. Example: 1.0f has exponent 127, giving 15.
		int exp = ((bits >>> 23) & 0xFF) - 127 + 15;
		int mant = bits & 0x7FFFFF;
		int h;
		if (Float.isNaN(f)) {
			// 0x7E00 has all exponent bits and the top mantissa bit set; the sign is dropped.
			h = 0x7E00;
		} else if (exp >= 0x1F) {
			// Values too large for half precision, infinity included, become infinity with their
			// sign.
			h = sign | 0x7C00;
		} else if (exp <= 0) {
			// Below the normal range, very small values become signed zero. Otherwise the implicit
			// 1 is restored and shifted into a subnormal mantissa.
			h = exp < -10 ? sign : sign | ((mant | 0x800000) >> (14 - exp));
		} else {
			// The mantissa goes from 23 to 10 bits by dropping the low 13.
			h = sign | (exp << 10) | (mant >> 13);
		}
		return _16BitsToLittleEndian(h, dest, offset);
	}

	/** Returns a copy of the array in reverse byte order. */
	public static byte[] invert(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] result = new byte[data.length];
		invert(data, 0, result, 0, data.length);
		return result;
	}

	/** Copies length bytes from src into dest in reverse order. */
	public static void invert(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
		for (int i = 0; i < length; i++) {
			// Example: 01 02 03 gives 03 02 01.
			dest[destOffset + i] = src[srcOffset + length - 1 - i];
		}
	}

	public static boolean match(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	/** Compares the bytes of a from aFrom to aTo (exclusive) with those of b from bFrom to bTo. */
	public static boolean match(byte[] a, int aFrom, int aTo, byte[] b, int bFrom, int bTo) {
		// Ranges of unequal length never match. Equal ranges compare byte by byte, and indexes out
		// of the arrays throw.
		if (aTo - aFrom != bTo - bFrom) {
			return false;
		}
		for (int i = 0; i < aTo - aFrom; i++) {
			if (a[aFrom + i] != b[bFrom + i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean match(int[] a, int[] b) {
		return java.util.Arrays.equals(a, b);
	}

	public static boolean contains(int value, int[] values) {
		if (values == null) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/** Hex text of the bytes, "0x" first (null gives "null"). */
	public static String bytesToHexString(byte[] data) {
		return data == null ? "null" : bytesToHexString(data, 0, data.length);
	}

	public static String bytesToHexString(byte[] data, int offset, int length) {
		return "0x" + bytesToHexStringAsIs(data, offset, length);
	}

	/** Hex text of the bytes alone, two digits each, no prefix (null gives null). */
	public static String bytesToHexStringAsIs(byte[] data) {
		return data == null ? null : bytesToHexStringAsIs(data, 0, data.length);
	}

	public static String bytesToHexStringAsIs(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// Shifting and masking with 0x0F takes the high nibble even of negative bytes.
			// Example: (byte) 0xA5 gives "A5".
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String bytesToCharString(byte[] data, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Each byte becomes the char with the same code, 0 to 255.
			chars[i] = (char) (data[offset + i] & 0xFF);
		}
		return new String(chars);
	}

	public static String toHexString(int value) {
		return Integer.toHexString(value);
	}

	/** Upper-case hex of value padded to digits, with "0x" first when prefix is set. */
	public static String toHexString(int value, int digits, boolean prefix) {
		return toHexString(value, digits, prefix, true);
	}

	/** Hex of value padded to digits, "0x" first when prefix is set, upper case when upperCase is set. */
	public static String toHexString(int value, int digits, boolean prefix, boolean upperCase) {
		String hex = Integer.toHexString(value);
		if (upperCase) {
			hex = hex.toUpperCase();
		}
		StringBuffer sb = new StringBuffer();
		if (prefix) {
			sb.append("0x");
		}
		// This only pads; hex longer than digits is not cut. Negative values give 8 digits of
		// two's complement.
		for (int i = hex.length(); i < digits; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/** Writes the first length characters of s into dest as bytes. */
	public static void writeString(String s, byte[] dest, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// Each char keeps only its low 8 bits, and s must hold at least length chars.
			dest[offset + i] = (byte) s.charAt(i);
		}
	}

	/** Parses hex text, with or without "0x" first. */
	public static int parseInt(String s) {
		String t = s.trim();
		if (t.startsWith("0x") || t.startsWith("0X")) {
			t = t.substring(2);
		}
		// Parsed as long, then cut to int, so "FFFFFFFF" gives -1 rather than a
		// NumberFormatException.
		return (int) Long.parseLong(t, 16);
	}

	/** Parses hex text of length bytes (with or without "0x"), most significant first. */
	public static byte[] parseAddress(String s, int length) {
		String t = s.trim();
		if (t.startsWith("0x") || t.startsWith("0X")) {
			t = t.substring(2);
		}
		byte[] result = new byte[length];
		int end = t.length();
		// Fills from the last byte back, two digits at a time, so short text leaves leading zero
		// bytes and surplus leading digits are ignored. Example: "0x123" with length 2 gives 0x01,
		// 0x23.
		for (int i = length - 1; i >= 0 && end > 0; i--) {
			int start = Math.max(0, end - 2);
			result[i] = (byte) Integer.parseInt(t.substring(start, end), 16);
			end = start;
		}
		return result;
	}

	/** Like parseAddress, but gives null where the text is not hex. */
	public static byte[] parseHexData(String s, int length) {
		try {
			return parseAddress(s, length);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Comma-separated decimal values, or null for null. */
	public static String intArrayToString(int[] values) {
		if (values == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
