package com.welvera.domovea.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as hexadecimal text.
 */
public final class DigestUtils {

	private DigestUtils() {
	}

	/** @return the SHA-512 digest of the UTF-8 bytes of message, as 128 lower-case hex digits */
	public static String sha512Hex(String message) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(message.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0xFF turns the signed byte into 0..255, so -1 prints as "ff" and
				// not as a sign-extended value; "%02x" pads 10 to "0a", keeping two digits per
				// byte.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked lookup error is rethrown unchecked, so callers need no handler.
			throw new IllegalStateException(e);
		}
	}

	/** @return the SHA-512 digest of the bytes, as 128 lower-case hex digits */
	public static String sha512Hex(byte[] message) {
		// Same encoding as the String variant, but the bytes are hashed as given, with no charset
		// step.
		try {
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(message);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
