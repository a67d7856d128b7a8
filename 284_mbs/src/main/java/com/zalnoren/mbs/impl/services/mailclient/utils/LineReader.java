package com.zalnoren.mbs.impl.services.mailclient.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines of a mail protocol's answers, and tells whether the last line ended with CRLF
 * (a "." line ends a multi-line answer only then).
 */
public class LineReader {

	private final InputStream in;

	private boolean wasCRLF;

	public LineReader(InputStream in) {
		this.in = in;
	}

	/**
	 * @return the next line without its end (bytes taken as ISO-8859-1), or null at the end of the stream
	 */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		wasCRLF = false;
		int b = in.read();
		// Null only when the stream ends before any byte; a last line without a line end is still
		// returned.
		if (b == -1) {
			return null;
		}
		while (b != -1 && b != '\n') {
			sb.append((char) b);
			b = in.read();
		}
		int len = sb.length();
		// Only a CR directly before the LF is removed; a bare LF leaves wasCRLF false.
		if (b == '\n' && len > 0 && sb.charAt(len - 1) == '\r') {
			wasCRLF = true;
			sb.setLength(len - 1);
		}
		return sb.toString();
	}

	/**
	 * @return whether the last line read ended with CRLF
	 */
	public boolean wasCRLF() {
		return wasCRLF;
	}

	public void close() throws IOException {
		in.close();
	}
}
