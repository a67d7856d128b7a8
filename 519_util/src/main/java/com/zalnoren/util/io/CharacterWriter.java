package com.zalnoren.util.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes characters to a byte stream, encoding them with the given character encoding.
 */
public class CharacterWriter extends OutputStreamWriter {

	/**
	 * @param out the byte stream
	 * @param encoding the name of the character encoding
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public CharacterWriter(OutputStream out, String encoding) throws UnsupportedEncodingException {
		// An unknown encoding name fails here in the constructor, not at the first write.
		super(out, encoding);
	}
}
