/*
 * Turns console argument strings into ints and byte arrays. Each parser has a throwing form and a
 * form that returns -1 or null on bad input instead of throwing NumberFormatException.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import java.util.StringTokenizer;

/**
 * Helpers for parsing command parameters.
 */
public final class Parser {
	
	public static int parseIntSave(String intString) {
		return parseInt(intString, false);
	}
	
	public static byte[] parseAddressSave(String succString, int succLength) {
		return parseAddress(succString, succLength, false);
	}

	/**
	 * @param intString
	 * @return parsed int
	 */
	public static int parseInt(String intString) {
		return parseInt(intString, true);
	}
	
	private static int parseInt(String intString, boolean ex) {
		Integer i = null;
		try {
			// Integer.decode accepts decimal, 0x, 0X or # hex, and leading-zero octal, with an
			// optional sign: "0x1F" gives 31 and "010" gives 8.
			i = Integer.decode(intString);
		} catch (NumberFormatException e) {
			if(ex) {
				throw e;
			}
		}
		
		// In the non-throwing form a failure gives -1, which a valid "-1" also gives.
		return i == null ? -1 : i.intValue();
	}

	/**
	 * Parses int array. Int values are sypparated by ','.
	 *
	 * @param intArrString
	 * @return the int array
	 */
	public static int[] parseIntArr(String intArrString) {
		if (intArrString == null) return null;
		// Tokens are not trimmed, so "1, 2" fails on " 2". Empty tokens are skipped, so "1,,2"
		// gives {1, 2}.
		StringTokenizer strTok = new StringTokenizer(intArrString, ",");
		int[] result = new int[strTok.countTokens()];

		for (int i = 0; i < result.length; ++i) {
			result[i] = parseInt(strTok.nextToken());
		}

		return result;
	}

	/**
	 * @param succString
	 * @param succLength
	 * @return parsed long address
	 */
	public static byte[] parseAddress(String succString, int succLength) {
		return parseAddress(succString, succLength, true);
	}
	
	private static byte[] parseAddress(String succString, int succLength, boolean ex) {
		if (succString == null) return null;
		// Drops the first and last character, so "[1,2]" becomes "1,2".
		if (succString.indexOf('[') == 0 && succString.indexOf(']') != -1) {
			succString = succString.substring(1, succString.length() - 1);
		}
		StringTokenizer succTok = new StringTokenizer(succString, ",");
		if(succTok.countTokens() != succLength) {
			if(ex) {
				throw new NumberFormatException("Wrong number of bytes!");
			}
			else {
				return null;
			}
		}
		byte[] resLong = new byte[succLength];

		for (int i = 0; i < resLong.length; ++i) {
			// The cast keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
			resLong[i] = (byte) parseInt(succTok.nextToken());
		}

		return resLong;
	}

	private Parser() {
	}
}
