package com.zalnoren.mbs.services.knx;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Dictionary;

/**
 * Helpers of the KNX stack: address text forms, byte and bit access, hex dumps and
 * configuration properties.
 */
public final class KnxUtil {

	private KnxUtil() {
	}

	/**
	 * Formats a 16 bit KNX address.
	 *
	 * @param address the address
	 * @param levels 1, 2 or 3 parts (0 means 3)
	 * @param delimiter the separator of the parts
	 * @param group true for a group address (5/3/8 or 5/11 bits), false for an individual address
	 *            (4.4.8 or 8.8 bits)
	 * @return the address text, e.g. "1/2/3" or "1.1.5"
	 */
	public static String toString(int address, int levels, char delimiter, boolean group) {
		// Only the low 16 bits count; for example, 0x10001 formats as address 1.
		address &= 0xFFFF;
		// Any level count other than 1 or 2, including 0, gives three parts.
		switch (levels) {
			case 1:
				return String.valueOf(address);
			case 2:
				// Two parts: a group is 5/11 bits and an individual address 8.8 bits; for example,
				// 0x0A03 gives "1/515" and 0x1105 gives "17.5".
				return group ? (address >> 11) + "" + delimiter + (address & 0x7FF)
						: (address >> 8) + "" + delimiter + (address & 0xFF);
			default:
				// Three parts: 0x0A03 as a group gives "1/2/3"; 0x1105 as an individual address
				// gives "1.1.5".
				return group ? (address >> 11) + "" + delimiter + ((address >> 8) & 0x7) + delimiter + (address & 0xFF)
						: (address >> 12) + "" + delimiter + ((address >> 8) & 0xF) + delimiter + (address & 0xFF);
		}
	}

	/**
	 * Formats a 16 bit group address.
	 *
	 * @see #toString(int, int, char, boolean)
	 */
	public static String toString(int address, int levels, char delimiter) {
		return toString(address, levels, delimiter, true);
	}

	/**
	 * Parses a KNX address.
	 *
	 * @param address the address text
	 * @param levels the expected number of parts, 1 to 3, or 0 to accept any of them
	 * @param delimiter the separator of the parts
	 * @param group true for a group address, false for an individual address
	 * @return the 16 bit address
	 * @throws IllegalArgumentException if the text is not such an address
	 */
	public static int toAddress(String address, int levels, char delimiter, boolean group) {
		if (address == null) {
			throw new IllegalArgumentException("Address is null");
		}
		// Quoting makes the delimiter literal, which matters for '.', a regex wildcard. The -1
		// limit keeps trailing empty parts, so "1/2/" has three parts and fails parsing instead of
		// passing as "1/2".
		String[] parts = address.trim().split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), -1);
		// More than three parts never parse; with levels 0, one to three parts are all accepted.
		if (parts.length > 3 || (levels != 0 && parts.length != levels)) {
			throw new IllegalArgumentException("Invalid address: " + address);
		}
		int[] v = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				// Parts are trimmed, so "1 / 2 / 3" parses; an empty part throws
				// NumberFormatException, reported as an invalid address.
				v[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid address: " + address);
		}
		int[] max;
		int[] shift;
		// One part is the whole 16 bit number.
		if (v.length == 1) {
			max = new int[] {0xFFFF};
			shift = new int[] {0};
		} else if (v.length == 2) {
			max = group ? new int[] {0x1F, 0x7FF} : new int[] {0xFF, 0xFF};
			shift = group ? new int[] {11, 0} : new int[] {8, 0};
		} else {
			max = group ? new int[] {0x1F, 0x7, 0xFF} : new int[] {0xF, 0xF, 0xFF};
			shift = group ? new int[] {11, 8, 0} : new int[] {12, 8, 0};
		}
		int result = 0;
		for (int i = 0; i < v.length; i++) {
			// Each part must fit its field; for example, "32/0/0" fails because the main group is
			// at most 31. The fields do not overlap, so OR-ing them cannot mix bits.
			if (v[i] < 0 || v[i] > max[i]) {
				throw new IllegalArgumentException("Invalid address: " + address);
			}
			result |= v[i] << shift[i];
		}
		return result;
	}

	/**
	 * Parses a group address.
	 *
	 * @see #toAddress(String, int, char, boolean)
	 */
	public static int toAddress(String address, int levels, char delimiter) {
		return toAddress(address, levels, delimiter, true);
	}

	/**
	 * Parses a group address of one, two or three parts.
	 *
	 * @see #toAddress(String, int, char, boolean)
	 */
	public static int toAddress(String address, char delimiter) {
		return toAddress(address, 0, delimiter, true);
	}

	/**
	 * @return the unsigned big-endian 16 bit value at data[offset], data[offset + 1]
	 */
	public static int read2(byte[] data, int offset) {
		// Masking with 0xFF stops negative bytes from sign-extending; for example, {0x12, 0xF4}
		// gives 0x12F4.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/**
	 * @return b with the bit (0 = least significant) set or cleared
	 */
	public static byte setBit(byte b, int bit, boolean value) {
		return (byte) (value ? b | (1 << bit) : b & ~(1 << bit));
	}

	/**
	 * @return the bytes as hex text, "null" for null
	 */
	public static String toHex(byte[] data) {
		return data == null ? "null" : toHex(data, 0, data.length);
	}

	/**
	 * @return length bytes from offset as hex text separated by spaces, "null" for null
	 */
	public static String toHex(byte[] data, int offset, int length) {
		if (data == null) {
			return "null";
		}
		// Each byte takes two digits plus a space.
		StringBuilder sb = new StringBuilder(length * 3);
		// Stops at the end of the array, so a length past it shortens the output instead of
		// failing.
		for (int i = offset; i < offset + length && i < data.length; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Digits are lowercase; for example, {0x0A, 0xFF} gives "0a ff".
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * @return a stream over length bytes of data from offset (fewer if the array ends first)
	 */
	public static InputStream getReusableByteStream(byte[] data, int offset, int length) {
		return new ByteArrayInputStream(data, offset, length);
	}

	/**
	 * @return the property as int (a Number or a decimal String), or def when absent
	 */
	public static int getIntProperty(Dictionary props, String key, int def) {
		Object v = props.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		// A Number is truncated by intValue; a string that is not a decimal integer throws
		// NumberFormatException.
		return v == null ? def : Integer.parseInt(v.toString().trim());
	}

	/**
	 * @return the property as boolean (a Boolean or a String), or def when absent
	 */
	public static boolean getBoolProperty(Dictionary props, String key, boolean def) {
		Object v = props.get(key);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		// Any string other than "true" in any letter case gives false; for example, "yes" gives
		// false.
		return v == null ? def : Boolean.valueOf(v.toString().trim()).booleanValue();
	}
}
