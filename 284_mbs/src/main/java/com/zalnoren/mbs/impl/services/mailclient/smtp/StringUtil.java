package com.zalnoren.mbs.impl.services.mailclient.smtp;

import java.io.UnsupportedEncodingException;

/**
 * String conversions of the mail protocols.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return the UTF-8 bytes of the string
	 */
	public static byte[] convertStringToUTF8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// every Java platform has UTF-8
			throw new IllegalStateException(e);
		}
	}
}
