package com.zalnoren.mbs.impl.services.upnp.util;

import java.io.CharConversionException;

/**
 * This class provides capabilities for UTF-8 conversion from and to standard
 * Unicode char arrays.
 */
public final class UTF8Converter {

    /**
     * The default constructor of this class.
     */
    private UTF8Converter() {
    }

    /**
     * Converts a given Unicode char array to a UTF-8 byte array.
     * 
     * @param unicode
     *                the Unicode char array to be converted.
     * @return the converted byte array. Empty but not <code>null</code>
     *         array if the passed char array is zero length.
     */
    public static byte[] encode(char[] unicode) {
	// The buffer is sized by a first pass so no resizing is needed; both passes must classify
	// chars with the same thresholds or pos runs past or short of the end.
	byte[] buf = new byte[bytes(unicode)];
	int pos = 0;
	for (int i = 0; i < unicode.length; i++) {
	    if (unicode[i] < 0x80) {
		buf[pos++] = (byte) unicode[i];
	    }

	    else if (unicode[i] < 0x800) {
		// Example: 0xE9 gives 0xC0|0x03 = 0xC3 and 0x80|0x29 = 0xA9.
		buf[pos++] = (byte) (0xC0 | unicode[i] >> 6);
		buf[pos++] = (byte) (0x80 | unicode[i] & 0x3F);
	    }

	    else if (unicode[i] < 0x10000) {
		// Example: 0x20AC gives 0xE2, 0x82, 0xAC.
		buf[pos++] = (byte) (0xE0 | unicode[i] >> 12);
		buf[pos++] = (byte) (0x80 | unicode[i] >> 6 & 0x3F);
		buf[pos++] = (byte) (0x80 | unicode[i] & 0x3F);
	    }
	}

	return buf;
    }

    /**
     * Provides the amount of UTF-8 bytes required to store in memory the
     * given Unicode char array.
     * 
     * @param unicode
     *                the Unicode char array which UTF-8 amount is to be
     *                calculated.
     * @return the UTF-8 amount of bytes required to store in memory the
     *         given Unicode char array.
     */
    private static int bytes(char[] unicode) {
	int length = 0;
	for (int i = 0; i < unicode.length; i++) {
	    if (unicode[i] < 0x80) {
		length++;
	    }

	    else if (unicode[i] < 0x800) {
		length += 2;
	    }

	    else if (unicode[i] < 0x10000) {
		length += 3;
	    }
	}
	return length;
    }

    /**
     * An empty array used to avoid array creation.
     */
    static final byte[] NULL = new byte[0];

    /**
     * Converts the given Unicode <code>String</code> to a UTF-8 byte array.
     * 
     * @param unicode
     *                the Unicode <code>String</code> to be converted.
     * @return the converted byte array.
     */
    public static byte[] encode(String unicode) {
	// A null string yields the shared empty array, so callers must not write into the result.
	return (unicode == null) ? NULL : encode(unicode.toCharArray());
    }

    /**
     * Converts a given UTF-8 byte array into a <code>Unicode</code> char
     * array.
     * 
     * @param utf8
     *                the UTF-8 byte array to be converted.
     * @return the converted char array.
     * @throws CharConversionException
     *                 when there are displacements in the UTF-8 byte array.
     */
    public static char[] decode(byte[] utf8) throws CharConversionException {
	// Unlike encode(String), null input gives null, not an empty array.
	if (utf8 == null)
	    return null;

	// Each byte yields at most one char, so utf8.length is an upper bound; the array is trimmed at
	// the end when multi-byte sequences were found.
	char[] cbuf = new char[utf8.length];
	int pos = 0;
	for (int i = 0; i < utf8.length; i++) {
	    // The 0xE0 test must come before 0xC0, since every three-byte lead also matches the
	    // two-byte mask; leads 0xF0 and above are also taken here and only their low four bits are
	    // kept.
	    if ((utf8[i] & 0xE0) == 0xE0) {
		// Checks that the lead and both continuation bytes fit, so the later increments of i never
		// index past the end.
		if (i + 3 > utf8.length) {
		    throw new CharConversionException("Missing "
			    + (i + 3 - utf8.length) + " octets");
		}

		cbuf[pos] = (char) ((utf8[i] & 0x0F) << 12);
		i++;

		if ((utf8[i] & 0x80) != 0x80) {
		    throw new CharConversionException(
			    "Invalid second octet format");
		}

		cbuf[pos] |= (char) ((utf8[i] & 0x3F) << 6);
		i++;

		if ((utf8[i] & 0x80) != 0x80) {
		    throw new CharConversionException(
			    "Invalid third octet format");
		}

		cbuf[pos] |= (char) (utf8[i] & 0x3F);
	    }

	    else if ((utf8[i] & 0xC0) == 0xC0) {
		if (i + 2 > utf8.length) {
		    throw new CharConversionException("Missing 1 octet.");
		}

		cbuf[pos] = (char) ((utf8[i] & 0x1F) << 6);
		i++;

		if ((utf8[i] & 0x80) != 0x80) {
		    throw new CharConversionException(
			    "Invalid second octet format");
		}

		cbuf[pos] |= (utf8[i] & 0x3F);
	    }

	    else if ((utf8[i] & 0x80) == 0) {
		cbuf[pos] = (char) utf8[i];
	    }

	    else {
		// A lone continuation byte (10xxxxxx) in lead position ends up here.
		throw new CharConversionException("Invalid UTF-8 format");
	    }

	    pos++;
	}

	// Equal lengths mean every byte was single-byte, so the buffer is returned without a copy.
	if (pos != utf8.length) {
	    char[] tmp = new char[pos];
	    System.arraycopy(cbuf, 0, tmp, 0, pos);
	    return tmp;
	}

	return cbuf;
    }
}
