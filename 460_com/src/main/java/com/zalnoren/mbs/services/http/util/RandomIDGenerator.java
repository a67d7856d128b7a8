/*
 * Produces random string IDs by filling a byte buffer from a random source, hashing it with the
 * supplied MessageDigest and turning each resulting byte into two letters or digits. The
 * constructor picks the random source once, and nextId reuses it and the digest under the instance
 * lock.
 */
package com.zalnoren.mbs.services.http.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * A generator of random string IDs. The length is specified in constructor.
 */
@Deprecated
public class RandomIDGenerator {

	Random random = null;
	int idLength;
	MessageDigest digest = null;

	/**
	 * toString() is Object's default here, so the class name and identity hash are XORed char by
	 * char into the current time; that mixed value seeds only the plain Random fallback.
	 */
	public RandomIDGenerator(int idLength, MessageDigest digest) {
		this.idLength = idLength;
		this.digest = digest;
		long time = System.currentTimeMillis();
		char[] c = toString().toCharArray();
		for (int i = 0; i < c.length; i++) {
			long l = (byte) c[i] << (i % 8) * 8;
			time = time ^ l;
		}
		try {
			random = new SecureRandom();
		}
		catch (Throwable t) {
			// A failed SecureRandom is logged as a warning only when a bundle, its context and a
			// LogService are all available, and the service is released after logging.
			Bundle b = FrameworkUtil.getBundle(RandomIDGenerator.class);
			if (b != null) {
				BundleContext context = b.getBundleContext();
				if (context != null) {
					ServiceReference<LogService> r = context.getServiceReference(LogService.class);
					if (r != null) {
						LogService s = context.getService(r);
						if (s != null) {
							s.log(LogService.LOG_WARNING, "Can't create java.security.SecureRandom", t);
							context.ungetService(r);
						}
					}
				}
			}
			random = new Random();
		}
		// a predictable seed would replace the self-seeding of a SecureRandom
		if (!(random instanceof SecureRandom)) {
			random.setSeed(time);
		}
	}

	/**
	 * Returns idLength characters rounded up to even, two per byte: idLength 5 gives 6 characters
	 * built from bytes 0 to 2, and idLength 0 gives an empty string.
	 */
	public synchronized String nextId() {
		byte[] bytes = new byte[idLength];
		int len = 0;

		StringBuilder sb = new StringBuilder();
		while (len < bytes.length) {
			random.nextBytes(bytes);
			byte[] digested = digest.digest(bytes);
			for (int i = 0; len < idLength; i++) {
				// Past the digest length a digest byte is XORed with a raw random byte, e.g. index
				// 20 with a 20-byte digest uses digested[0] ^ bytes[20].
				byte x = (byte) (i < digested.length ? digested[i] : (digested[i % digested.length] ^ bytes[i]));
				sb.append(getChar((byte) ((x & 0xF0) >> 4), i % 3));
				sb.append(getChar((byte) (x & (byte) 0xF), (bytes.length - i) % 3));
				len += 2;
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a nibble 0 to 15: type 0 gives '0' to '9', then 'K' to 'P' for 10 to 15; type 1 gives
	 * 'a' to 'p'; any other type gives 'A' to 'P'.
	 */
	char getChar(byte b, int type) {
		switch (type) {
		case 0:
			return b < 10 ? (char) (48 + b) : (char) (65 + b);
		case 1:
			return (char) (97 + b);
		default:
			return (char) (65 + b);
		}
	}
}
