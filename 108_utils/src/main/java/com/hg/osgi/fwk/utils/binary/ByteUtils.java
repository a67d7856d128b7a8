package com.hg.osgi.fwk.utils.binary;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Utility class providing methods for byte modifications and operations.
 *
 */
public class ByteUtils {

    /**
     * Private constructor to prevent instanciation.
     */
    @CoverageIgnore(reason = CoverageIgnore.NON_DETERMINISTIC)
    private ByteUtils() {
    }

    /**
     * Converts a boolean to a byte (1 or 0).
     */
    public static byte toByte(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /**
     * Check if the given bit( 0 <= bit <= 7) of b is raised.
     */
    public static boolean isBitRaised(byte b, int bit) {
        // Masking with 0xFF first keeps the sign extension of negative bytes out of the test.
        return ((b & 0xFF) & (1 << bit)) == (1 << bit);
    }

    /**
     * Returns bits "from" to "to" (both inclusive), in [0,7] range.
     */
    public static int getBits(byte b, int from, int to) {
        // With from 2 and to 4 the mask is (1 << 3) - 1 = 0b111, three bits wide.
        int mask = (1 << (to - from + 1)) - 1;
        // The shift sign-extends, but the mask keeps only the wanted bits, so bits up to 7 still
        // read correctly.
        return (b >> from) & mask;
    }

    /**
     * Get the bytes range of an array.
     */
    public static byte[] subBytes(byte[] array, int start, int end) {
        // The end index is exclusive, so end == start gives an empty array.
        byte subArray[] = new byte[end - start];
        System.arraycopy(array, start, subArray, 0, subArray.length);
        return subArray;
    }

    /**
     * Converts a byte array to a string of Java Unicode escapes, one four-digit hexadecimal escape per byte.
     */
    public static String toJavaUnicodeNotation(byte[] array) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte bin : array) {
            stringBuilder.append(String.format("\\u%04X", bin));
        }
        return stringBuilder.toString();
    }
}
