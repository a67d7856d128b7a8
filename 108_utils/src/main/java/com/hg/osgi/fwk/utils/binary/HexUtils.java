package com.hg.osgi.fwk.utils.binary;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.Locale;

/**
 * This class contains utils methods.
 * 
 */
public class HexUtils {

    /**
     * Private constructor for util classes.
     */
    @CoverageIgnore(reason = CoverageIgnore.NON_DETERMINISTIC)
    private HexUtils() {
    }

    /**
     * Convert a byte array to an uppercase hexa string.
     * 
     * @param bytes
     *            An array of byte to convert
     * @return The matching hexa string
     */
    public static final String toHexUppercase(byte[] bytes) {
        return toHex(bytes, "%02X");
    }

    /**
     * Convert a byte array to a lowercase hexa string.
     * 
     * @param bytes
     *            An array of byte to convert
     * @return The matching hexa string
     */
    public static final String toHexLowercase(byte[] bytes) {
        return toHex(bytes, "%02x");
    }

    /**
     * Convert a byte array to an hexa string.
     * 
     * @param bytes
     *            An array of byte to convert
     * @param format
     *            the string format
     * @return The matching hexa string
     */
    private static final String toHex(byte[] bytes, String format) {
        // Two characters per byte, so the builder is sized for the whole output.
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Locale.ENGLISH keeps the digits ASCII whatever the default locale; a negative byte
            // prints as two digits, for example -1 gives FF.
            sb.append(String.format(Locale.ENGLISH, format, b));
        }
        return sb.toString();
    }

    /**
     * Convert hexa string into byte array.
     * 
     * @param dataAsHex
     *            Hexa string
     * @return array of byte
     */
    public static byte[] hexStringToByteArray(String dataAsHex) {
        // An odd length drops the last character, because len / 2 rounds down.
        final int len = dataAsHex.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit gives -1 for a non-hex character, which silently corrupts the byte
            // instead of throwing.
            data[i] = (byte) ((Character.digit(dataAsHex.charAt(i * 2), 16) << 4)
                    + Character.digit(dataAsHex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Convert a string of length 2 representing a hexadecimal number into a byte.
     * 
     * @param dataAsHex
     *            Hexa string
     * @return byte
     */
    public static byte hexStringToByte(String dataAsHex) {
        // Unlike hexStringToByteArray, this method checks null and length before parsing.
        if (dataAsHex == null) {
            throw new IllegalArgumentException("Input string cannot be null");
        }
        if (dataAsHex.length() != 2) {
            throw new IllegalArgumentException("Input string must be of length 2");
        }

        // For "A5" this is (10 << 4) + 5 = 165, which casts to -91.
        return (byte) ((Character.digit(dataAsHex.charAt(0), 16) << 4) + Character.digit(dataAsHex.charAt(1), 16));
    }
}
