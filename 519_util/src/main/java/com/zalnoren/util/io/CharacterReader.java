package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Reads characters from a byte stream, decoding them with the given character encoding or the
 * platform default.
 */
public class CharacterReader extends InputStreamReader {

	/**
	 * @param in the byte stream
	 */
	public CharacterReader(InputStream in) {
		// Decodes with the platform default encoding, so the same bytes may give different
		// characters on another machine.
		super(in);
	}

	/**
	 * @param in the byte stream
	 * @param encoding the name of the character encoding
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public CharacterReader(InputStream in, String encoding) throws UnsupportedEncodingException {
		super(in, encoding);
	}
}
