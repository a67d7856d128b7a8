/*
 * Converts between Java strings and the raw byte arrays carried by characteristic values, and
 * between six-byte Bluetooth addresses and their colon-separated hex text. Address parsing first
 * checks the text against a wildcard pattern with matchPattern, then reads two hex digits from
 * each three-character group.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt;

import java.io.UnsupportedEncodingException;

public class Utils {
	private static final String MODULE = "[Utils]";
	
	/**
	 * Each '?' matches any character and each ':' must match exactly, fixing the separators at
	 * positions 2, 5, 8, 11 and 14.
	 */
	private static final String BLUETOOTH_ADDRESS_PATTERN = "??:??:??:??:??:??";
	
	public static byte[] UTF8StringToBytes(String str) {
		// Null yields an empty array rather than null, so callers can pass the result straight to
		// a write.
		if(str == null)
			return new byte[0];
		
		byte[] value = null;
		try {
			value = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available
		}
		return value;
	}

	public static String bytesToUTF8String(byte[] bytes) {
		if(bytes == null)
			return "";
		
		try {
			String tmp = new String(bytes, "UTF-8");
			// Cut the resulting string at the first zero character.
			int index = tmp.indexOf(0);
			if (index != -1) {
				tmp = tmp.substring(0, index);
			}
			return tmp;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String bytesToBtAddress(byte[] address) {
		if (address == null || address.length != 6) {
			throw new IllegalArgumentException("Wrong value! : "
					+ (address == null ? "byte array is null" : "byte array size is " + address.length));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < address.length; i++) {
			if(i!=0)
				sb.append(":");
			// Masking turns a negative byte such as -1 into 255, printed as "ff"; values below
			// 0x10 get a leading zero, so {0x00, 0x1A, ...} becomes "00:1a:..." in lowercase.
			int val = address[i] & 0xFF;
			if(val < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(val));
		}
		return sb.toString();
	}

	public static byte[] btAddressToBytes(String address) {
		if(!matchPattern(address, BLUETOOTH_ADDRESS_PATTERN)){
			throw new IllegalArgumentException("Wrong address format! : " + address);
		}
		
		byte[] res = new byte[6];
		try {
			for (int i = 0; i < res.length; i++) {
				// Group i starts at index i*3; for i = 1 in "0a:1b:..." this reads "1b", which
				// parses as 27.
				String t = address.substring(i* 3, i*3+2);
				byte val = (byte)Integer.parseInt(t, 16);
				res[i] = val;
			}
		}catch (NumberFormatException ne) {
			throw new NumberFormatException("Can't parse hex string ["
					+ address + "]");
		}
		return res;
	}

	private static boolean matchPattern(String str, String pattern) {
		// Only the first pattern.length() characters are compared, so longer text still matches
		// and its tail is ignored.
		if (str == null || str.length() < pattern.length()) {
			if (Logger.isDebugOn()) {
				Logger.debug(MODULE
						+ "[matchPattern] Failed! shorter than pattern.", null);
			}
			return false;
		}

		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '?')
				continue;
			if (ch == str.charAt(i))
				continue;
			if (Logger.isDebugOn()) {
				Logger.debug(MODULE
						+ "[matchPattern] Failed! Mismatch at index: " + i
						+ ", PATTERN:'" + pattern + "'", null);
			}
			return false;
		}
		return true;
	}
	
}
