package com.welvera.domovea.utils;

import java.util.Arrays;

/**
 * Bit and byte helpers for device frames. Bits are numbered from 0 (least significant).
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	/** @return whether bit number bit of value is 1 */
	public static boolean isBitRaised(int value, int bit) {
		return ((value >> bit) & 1) == 1;
	}

	/** @return the bits from..to (both included) of value, shifted down to bit 0 */
	public static int getBits(byte value, int from, int to) {
		// The & 0xFF stops a negative byte from sign-extending. Example: value 0xB4 (10110100),
		// from 2, to 4: 45 masked with 7 gives 5.
		return ((value & 0xFF) >> from) & ((1 << (to - from + 1)) - 1);
	}

	/** @return the bytes of data from start (included) to end (excluded) */
	public static byte[] subBytes(byte[] data, int start, int end) {
		return Arrays.copyOfRange(data, start, end);
	}

	/** @return 1 for true, 0 for false */
	public static byte toByte(boolean value) {
		return (byte) (value ? 1 : 0);
	}
}
