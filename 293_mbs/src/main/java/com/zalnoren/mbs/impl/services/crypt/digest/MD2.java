package com.zalnoren.mbs.impl.services.crypt.digest;

import com.zalnoren.mbs.services.crypt.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD2 (128 bits) message digest, computed by the Java platform's "MD2" MessageDigest.
 */
public class MD2 implements Digest {

	private final MessageDigest md;

	public MD2() {
		try {
			md = MessageDigest.getInstance("MD2");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD2 provider fails at construction with an unchecked exception.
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
		// Digests mes after any earlier updates, then resets.
		return md.digest(mes);
	}

	public void reset() {
		md.reset();
	}

	public String getAlgorithm() {
		return "MD2";
	}

	public int getLength() {
		// 16 bytes, i.e. 128 bits.
		return 16;
	}
}
