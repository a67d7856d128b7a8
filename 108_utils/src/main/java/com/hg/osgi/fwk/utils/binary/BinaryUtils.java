package com.hg.osgi.fwk.utils.binary;

import java.util.Arrays;

/**
 * Utility methods for bit operations on byte arrays.
 *
 */
public class BinaryUtils {

    /**
     * Private constructor to prevent instancing.
     */
    private BinaryUtils() {
    }

    /**
     * This method sets zero to last count bits of input arrayBytes array.
     */
    public static byte[] zeroContinuousBitsInByteArray(byte[] arrayBytes, int count) {
        // Null and empty input both give a fresh empty array, so callers always get a non-null
        // result.
        if (arrayBytes == null || arrayBytes.length == 0) {
            return new byte[0];
        }
        // The work is done on a copy; the caller's array is never modified.
        byte[] arrayCopy = Arrays.copyOf(arrayBytes, arrayBytes.length);
        if (count <= 0) {
            return arrayCopy;
        }
        int i;
        // Whole bytes are cleared from the end first: count 11 clears count / 8 = 1 byte, leaving
        // i on the byte before it.
        for (i = arrayCopy.length - 1; i >= arrayCopy.length - count / 8; i--) {
            arrayCopy[i] = 0;
        }
        // The leftover bits (11 % 8 = 3) are cleared in the byte i stopped on, the last byte not
        // fully zeroed.
        int remainder = count % 8;
        if (remainder > 0) {
            // Shifting right then left drops the low bits; the sign-extending shift does not
            // matter because those high bits come back unchanged.
            arrayCopy[i] = (byte) (arrayCopy[i] >> remainder);
            arrayCopy[i] = (byte) (arrayCopy[i] << remainder);
        }
        return arrayCopy;
    }
}
