package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.ReversedWindowGenerator;
import org.bouncycastle.crypto.prng.ThreadedSeedGenerator;

/**
 * Process-wide random source with static state only. It is a SHA-512 digest generator wrapped in a
 * reversed window of 4, seeded once when the class loads.
 */
@LogSource
public class InternalRandom {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(InternalRandom.class);
	private static final ReversedWindowGenerator prng;
	private static final ThreadedSeedGenerator tsg = new ThreadedSeedGenerator();

	static {
		// The generator must exist before any seed material is added, because the following lines
		// and internalReseed() all use prng.
		prng = new ReversedWindowGenerator(new DigestRandomGenerator(new SHA512Digest()), 4);
		// Identity hash codes add a small amount of per-run variation before the main reseed.
		prng.addSeedMaterial(System.identityHashCode(prng));
		prng.addSeedMaterial(System.identityHashCode(tsg));

		internalReseed();
	}

	/**
	 * <p>
	 * Reseeds the generated sequence once
	 * </p>
	 */
	public static void internalReseed() {
		// Takes 500 bytes from ThreadedSeedGenerator with fast set to false (its slow mode). This
		// can take noticeable time and runs inside the static initializer.
		prng.addSeedMaterial(tsg.generateSeed(500, false));
	}

	/**
	 * <p>
	 * Add extra seeding material externally (useful for supplementing the internal seeding if needed)
	 * </p>
	 * 
	 * @param seed		seed material to be added to current produced sequence seed
	 */
	public static void addSeedMaterial(byte [] seed) {
		prng.addSeedMaterial(seed);
	}

	/**
	 * <p>
	 * Adds an extra seeding material (useful for supplementing the internal seeding if needed)
	 * </p>
	 * 
	 * @param seed	Seed material to be added to current produced sequence seed
	 */
	public static void addSeedMaterial(long seed) {
		prng.addSeedMaterial(seed);
	}

	public static void nextBytes(byte [] bytes) {
		prng.nextBytes(bytes);
	}

	public static void nextBytes(byte [] bytes, int start, int len) {
		prng.nextBytes(bytes, start, len);
	}

	public static long nextLong() {
		// next(32) returns a signed int, so the low half is sign-extended before the addition. For
		// example, high 1 and low -1 gives 0x100000000 - 1 = 0xFFFFFFFF.
		return ((long) next(32) << 32) + next(32);
	}

	/**
	 * Valid for bits from 1 to 32. It takes ceil(bits/8) bytes and shifts away the extra low bits.
	 * For 12 bits, n=2, 16 bits are assembled, and the result is shifted right by 4.
	 */
	private static final int next(int bits) {
		int n = (bits+7)/8;
		byte[] b = new byte[n];
		int next = 0;
		nextBytes(b);
		// assemble the bytes big-endian, then drop the surplus low bits
		for (int idx = 0; idx < n; idx++) {
			next = (next << 8) + (b[idx] & 0xff);
		}
		return next >>> (n*8-bits);
	}

	/**
	 * Times one million nextLong() calls and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		for(int i = 0; i < 1000000; i++) {
			nextLong();
		}
		long end = System.currentTimeMillis();
		long delta = end - start;

		System.out.println(delta);
	}
}
