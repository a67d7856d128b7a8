package com.zalnoren.mbs.impl.services.mailclient.smtp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, as the APOP and CRAM-MD5 authentications use them.
 */
public class MD5 {

	private MD5() {
	}

	/**
	 * @return the 16 byte MD5 digest of the data
	 */
	public static byte[] digest(byte[] data) {
		try {
			// A new MessageDigest each call lets several threads use this at once.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}
}
