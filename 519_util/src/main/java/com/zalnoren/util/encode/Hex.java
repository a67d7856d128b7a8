package com.zalnoren.util.encode;

/**
 * Hexadecimal text form of byte arrays: two lowercase hex digits per byte.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * @param data the bytes
	 * @return two hex digits per byte, e.g. {@code "0aff"}
	 */
	public static String encode(byte[] data) {
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask is needed because bytes sign-extend: (byte) 0xAF >> 4 is -6, and & 0x0F
			// gives 10, 'a'.
			chars[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			chars[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * @param text hex digits, two per byte, in either letter case
	 * @return the bytes
	 * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
	 */
	public static byte[] decode(String text) {
		int length = text.length();
		// Checked before allocating, so the loop always reads whole pairs.
		if ((length & 1) != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + length);
		}
		byte[] data = new byte[length / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((digit(text.charAt(2 * i)) << 4) | digit(text.charAt(2 * i + 1)));
		}
		return data;
	}

	private static int digit(char c) {
		// Accepts both letter cases; -1 means not a digit in base 16.
		int d = Character.digit(c, 16);
		if (d < 0) {
			throw new IllegalArgumentException("Not a hex digit: " + c);
		}
		return d;
	}
}
