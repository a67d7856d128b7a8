package com.zalnoren.mbs.impl.services.crypt.digest;

import com.zalnoren.mbs.services.crypt.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 (160 bits) message digest, computed by the Java platform's "SHA-1" MessageDigest.
 */
public class SHA1 implements Digest {

	/**
	 * Not thread safe: the running digest state lives in this one MessageDigest, so concurrent
	 * updates on one instance mix their input.
	 */
	private final MessageDigest md;

	public SHA1() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte b) {
		md.update(b);
	}

	public void update(byte[] b, int offset, int len) {
		md.update(b, offset, len);
	}

	public void update(byte[] b) {
		md.update(b);
	}

	/**
	 * Returns the digest of everything given since the last reset, and resets.
	 */
	public byte[] digest() {
		return md.digest();
	}

	public byte[] digest(byte[] mes) {
		// Adds mes to any pending input, then digests and resets like digest().
		return md.digest(mes);
	}

	public void reset() {
		md.reset();
	}

	public String getAlgorithm() {
		return "SHA1";
	}

	public int getLength() {
		// 160 bits = 20 bytes.
		return 20;
	}
}
