package com.zalnoren.mbs.services.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Enumeration;

/**
 * Writes the pieces of a MIME message to a stream: the header block, boundary lines and bodies in
 * their transfer encoding (base64, quoted-printable, or as they are). Lines end with CRLF.
 */
public class MessageWriter {

	private static final byte[] CRLF = { '\r', '\n' };

	private MessageWriter() {
	}

	/** Writes the headers in ISO-8859-1 and the empty line that ends them. */
	public static void writeHeaders(Headers headers, OutputStream os) throws IOException {
		writeHeaders(headers, "ISO-8859-1", os);
	}

	/** Writes the headers, each "Name: value" line in the given charset, and the empty line that ends them. */
	public static void writeHeaders(Headers headers, String charset, OutputStream os) throws IOException {
		for (Enumeration e = headers.getHeaderKeys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String value = headers.getHeader(name);
			if (value != null) {
				os.write((name + ": " + value).getBytes(charset));
				os.write(CRLF);
			}
		}
		os.write(CRLF);
	}

	/** Writes "--boundary" and a line end. */
	public static void writeBoundaryLine(byte[] boundary, OutputStream os) throws IOException {
		os.write('-');
		os.write('-');
		os.write(boundary);
		os.write(CRLF);
	}

	/** Writes the closing "--boundary--" and a line end. */
	public static void writeLastBoundary(byte[] boundary, OutputStream os) throws IOException {
		os.write('-');
		os.write('-');
		os.write(boundary);
		os.write('-');
		os.write('-');
		os.write(CRLF);
	}

	/** Writes a line end. */
	public static void writeEmptyLine(OutputStream os) throws IOException {
		os.write(CRLF);
	}

	/** Writes the body as it is. */
	public static void writeBody(byte[] body, OutputStream os) throws IOException {
		os.write(body);
	}

	/** Writes the stream's bytes as they are. */
	public static void writeBody(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[4096];
		int read;
		while ((read = is.read(buf)) != -1) {
			os.write(buf, 0, read);
		}
	}

	/** Writes the stream's bytes in the given transfer encoding. */
	public static void writeBody(InputStream is, String encoding, OutputStream os) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeBody(is, bos);
		byte[] bytes = bos.toByteArray();
		writeBody(bytes, 0, bytes.length, encoding, os);
	}

	/**
	 * Writes len bytes of the body from off in the given transfer encoding: "base64" in lines of 76,
	 * "quoted-printable" with soft breaks before 76 columns; any other encoding as they are.
	 */
	public static void writeBody(byte[] body, int off, int len, String encoding, OutputStream os) throws IOException {
		// A null encoding counts as unknown, and the body is written as it is. Trimming and
		// lower-casing let " Base64" match too.
		String enc = encoding == null ? "" : encoding.trim().toLowerCase();
		if (enc.equals("base64")) {
			byte[] data = new byte[len];
			// The MIME encoder takes a whole array, so only the off..len range is copied first.
			// Its output breaks lines at 76 with CRLF and has no line end after the last line.
			System.arraycopy(body, off, data, 0, len);
			os.write(Base64.getMimeEncoder().encode(data));
		} else if (enc.equals("quoted-printable")) {
			int col = 0;
			for (int i = off; i < off + len; i++) {
				int b = body[i] & 0xff;
				// Both LF and CRLF become CRLF. A lone CR, not followed by LF, is no line end and
				// gets encoded as "=0D".
				if (b == '\n' || (b == '\r' && i + 1 < off + len && body[i + 1] == '\n')) {
					if (b == '\r') {
						i++;
					}
					os.write(CRLF);
					col = 0;
					continue;
				}
				// A space or tab just before a line end, or at the very end, is encoded so that
				// trailing white space cannot be lost in transit.
				boolean atLineEnd = i + 1 == off + len || body[i + 1] == '\r' || body[i + 1] == '\n';
				boolean plain = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !atLineEnd);
				int width = plain ? 1 : 3;
				// The limit of 75 leaves room for the "=" of a soft break. For example, at column
				// 74 an encoded byte (width 3) would reach 77, so the break comes first.
				if (col + width > 75) {
					os.write('=');
					os.write(CRLF);
					col = 0;
				}
				if (plain) {
					os.write(b);
				} else {
					os.write('=');
					// Character.forDigit gives lower-case letters, so they are raised, e.g. 0xE9
					// becomes "=E9".
					os.write(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
					os.write(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
				col += width;
			}
		} else {
			os.write(body, off, len);
		}
	}
}
