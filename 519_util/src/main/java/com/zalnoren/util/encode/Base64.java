package com.zalnoren.util.encode;

/**
 * Base64 encoding and decoding of byte arrays (RFC 2045 alphabet), on top of
 * {@link java.util.Base64}.
 */
public final class Base64 {

	/** Line length of {@link #encode(byte[])}. */
	private static final int DEFAULT_LINE_LENGTH = 76;

	/**
	 * CR LF separates the lines and also ends the last one.
	 */
	private static final byte[] CRLF = {13, 10};

	private Base64() {
	}

	/**
	 * Encodes in lines of 76 characters, each ended by CR LF (the last one too).
	 *
	 * @param data the bytes to encode
	 * @return the ASCII bytes of the encoded text
	 */
	public static byte[] encode(byte[] data) {
		return encode(data, DEFAULT_LINE_LENGTH);
	}

	/**
	 * Encodes in lines of the given length (rounded down to a multiple of 4), each ended by CR LF
	 * (the last one too); a length of 0 or less gives one line with no line break.
	 *
	 * @param data the bytes to encode
	 * @param lineLength the maximum number of characters in a line, or -1 for no line breaks
	 * @return the ASCII bytes of the encoded text
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		if (lineLength <= 0) {
			// The plain encoder is used, with no line breaks at all.
			return java.util.Base64.getEncoder().encode(data);
		}
		// The MIME encoder rounds the length down to a multiple of 4 and puts no break after the
		// last line, hence the append. Example: 100 bytes give 136 characters, 76 + CRLF + 60 +
		// CRLF = 140 bytes. Lengths 1 to 3 round to 0: one line, yet CRLF-ended.
		byte[] lines = java.util.Base64.getMimeEncoder(lineLength, CRLF).encode(data);
		// Empty input stays empty, with no CRLF.
		if (lines.length == 0) {
			return lines;
		}
		byte[] result = new byte[lines.length + CRLF.length];
		System.arraycopy(lines, 0, result, 0, lines.length);
		System.arraycopy(CRLF, 0, result, lines.length, CRLF.length);
		return result;
	}

	/**
	 * Decodes Base64 text; line breaks and other characters outside the Base64 alphabet are
	 * skipped.
	 *
	 * @param data the ASCII bytes of the encoded text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] decode(byte[] data) {
		// The MIME decoder reads both the lined and the unlined form.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
