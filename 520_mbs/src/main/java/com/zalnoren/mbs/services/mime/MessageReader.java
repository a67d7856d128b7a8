/*
 * Parses a MIME message line by line from one InputStream. A top reader reads its header block
 * with readHeaders(headers, true), which records the transfer encoding and, for a multipart, its
 * boundary. readNextPart then scans to the next delimiter line and returns a child reader bounded
 * by that boundary. The caller reads the child's headers, then getBody or skipContents consumes
 * the body up to the next boundary line. Every reader pulls from the same Source, so calls must
 * follow stream order: finish a child before asking its parent for the next part.
 */
package com.zalnoren.mbs.services.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a MIME message from a stream, one part at a time: the header block of the part, then
 * either its body (decoded from its transfer encoding, up to the boundary of the enclosing
 * multipart) or, for a multipart, a reader for each of its parts. All readers of one message share
 * the stream and its count of bytes read, so offsets are positions in the whole message.
 */
public class MessageReader {

	/**
	 * Groups are the charset, the letter B or Q, and the encoded text, which cannot contain '?'.
	 */
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

	/** The stream shared by the readers of one message. */
	private static class Source {
		final InputStream in;
		/**
		 * When not null, receives every line read, in order.
		 */
		final OutputStream copy;
		/**
		 * Bytes read so far, starting from the offset given to the reader that made this Source.
		 */
		int count;
		byte[] pending;
		/** The boundary of the last boundary line read at a part's end, not yet taken by its multipart. */
		byte[] lastBoundary;
		/**
		 * Whether lastBoundary came from the closing form "--b--".
		 */
		boolean lastClosing;

		Source(InputStream in, OutputStream copy, int count) {
			this.in = in;
			this.copy = copy;
			this.count = count;
		}

		/** The next line with its line end, or null at the end of the stream. */
		byte[] readLine() throws IOException {
			// Reads byte by byte up to and including '\n'; a last line without '\n' is returned as
			// it stands.
			ByteArrayOutputStream line = new ByteArrayOutputStream(80);
			int b;
			while ((b = in.read()) != -1) {
				line.write(b);
				if (b == '\n') {
					break;
				}
			}
			// Reading nothing means the stream had already ended.
			if (line.size() == 0) {
				return null;
			}
			byte[] res = line.toByteArray();
			// Only whole lines are counted and copied, so count and copy always stop at a line end
			// or at the end of the stream.
			count += res.length;
			if (copy != null) {
				copy.write(res);
			}
			return res;
		}
	}

	private final Source src;
	private final String charset;
	/** Ends this part's body; null: the body runs to the end of the stream. */
	private final byte[] parentBoundary;
	/** Whether this reader opened the stream itself and closes it when its body is read. */
	private final boolean ownsStream;
	/** This part's own boundary when it is a multipart. */
	private byte[] boundary;
	/**
	 * Content-Transfer-Encoding of this part, null when the header is absent. getBody decodes only
	 * base64 and quoted-printable; any other value passes through unchanged.
	 */
	private String encoding;
	/**
	 * Once set, getBody returns nothing and neither getBody nor skipContents reads further.
	 */
	private boolean bodyDone;
	/**
	 * Set once readNextPart meets the closing boundary or the end of the stream.
	 */
	private boolean partsDone;

	/** Reads a message from the stream, its headers decoded in the charset (null: the platform's). */
	public MessageReader(InputStream in, String charset) {
		this(in, charset, null);
	}

	/** As {@link #MessageReader(InputStream, String)}; every byte read is also copied to output (when not null). */
	public MessageReader(InputStream in, String charset, OutputStream output) {
		// A whole message: the count starts at 0, there is no parent boundary, and only close
		// closes the stream.
		this(new Source(in, output, 0), charset, null, false);
	}

	/**
	 * Reads the part that starts offset bytes into the stream and ends at the given boundary (null:
	 * at the end of the stream): its headers are read at once, so {@link #getBody()} gives its body.
	 */
	public MessageReader(InputStream in, int offset, byte[] boundary) throws IOException {
		this(new Source(in, null, offset), null, boundary, true);
		// skip may skip fewer bytes than asked, or none; when it skips none, one byte is read
		// instead, and the end of the stream stops the loop. With offset 10 and a stream that
		// skips 4 at a time, the loop takes 4, 4, then 2.
		long left = offset;
		while (left > 0) {
			long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() == -1) {
					break;
				}
				skipped = 1;
			}
			left -= skipped;
		}
		// Headers go into a fresh HeadersImpl that the caller never sees; only the encoding and
		// boundary are kept from it.
		readHeaders(new HeadersImpl(), true);
	}

	private MessageReader(Source src, String charset, byte[] parentBoundary, boolean ownsStream) {
		this.src = src;
		this.charset = charset;
		this.parentBoundary = parentBoundary;
		this.ownsStream = ownsStream;
	}

	/** The position of this reader in the message, in bytes. */
	public int getMessageOffset() {
		// Gives the same shared count as getAllBytesRead, so for a child part it is where the
		// shared stream is now, not where the part began.
		return src.count;
	}

	/** The bytes of the message read so far by all its readers. */
	public int getAllBytesRead() {
		return src.count;
	}

	/** The boundary that ends this part, or null for the message itself. */
	public byte[] getParentBoundary() {
		return parentBoundary;
	}

	/** Reads the header block into headers. */
	public void readHeaders(Headers headers) throws IOException {
		readHeaders(headers, false);
	}

	/**
	 * Reads the header block (up to the empty line) into headers; folded lines are joined and
	 * encoded words decoded. Of a header given twice the first is kept. With ofThisPart the reader
	 * takes this part's transfer encoding and multipart boundary from them.
	 */
	public void readHeaders(Headers headers, boolean ofThisPart) throws IOException {
		String current = null;
		while (true) {
			byte[] line = src.readLine();
			// At the end of the stream the text is empty, which, like the blank line, flushes the
			// pending header and ends the loop. Trailing CR and LF are stripped before the folding
			// test.
			String text = line == null ? "" : decode(line).replaceAll("[\r\n]+$", "");
			// A line starting with a space or tab continues the header: "Subject: a" followed by "
			// b" gives the value "a b".
			if (current != null && text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\t')) {
				current += " " + text.trim();
				continue;
			}
			if (current != null) {
				int colon = current.indexOf(':');
				// A line with no colon, or with the colon first, is dropped.
				if (colon > 0) {
					String name = current.substring(0, colon).trim();
					if (headers.getHeader(name) == null) {
						headers.setHeader(name, decodeWords(current.substring(colon + 1).trim()));
					}
				}
			}
			if (text.length() == 0) {
				break;
			}
			current = text;
		}
		if (ofThisPart) {
			encoding = headers.getHeader("Content-Transfer-Encoding");
			String type = headers.getHeader("Content-Type");
			String b = headers.getParameterValue("Content-Type", "boundary");
			// The boundary is kept only for a multipart type that has a boundary parameter. It is
			// stored as ISO-8859-1 bytes so it compares byte for byte with raw lines.
			if (type != null && type.toLowerCase().startsWith("multipart") && b != null) {
				boundary = b.getBytes("ISO-8859-1");
			}
		}
	}

	private String decode(byte[] bytes) throws UnsupportedEncodingException {
		// Without a charset, header lines are decoded with the platform default.
		return charset == null ? new String(bytes) : new String(bytes, charset);
	}

	/** Decodes the RFC 2047 encoded words (=?charset?B|Q?text?=) of a header value. */
	private static String decodeWords(String value) {
		Matcher m = ENCODED_WORD.matcher(value);
		StringBuffer res = new StringBuffer();
		int end = 0;
		while (m.find()) {
			String between = value.substring(end, m.start());
			// white space between two encoded words is dropped
			if (end == 0 || between.trim().length() > 0) {
				res.append(between);
			}
			try {
				byte[] bytes;
				if (m.group(2).equalsIgnoreCase("B")) {
					bytes = Base64.getMimeDecoder().decode(m.group(3));
				} else {
					// In Q encoding '_' stands for a space; the rest is decoded as
					// quoted-printable.
					bytes = decodeQP(m.group(3).replace('_', ' ').getBytes("ISO-8859-1"));
				}
				res.append(new String(bytes, m.group(1)));
			} catch (Exception e) {
				res.append(m.group());
			}
			end = m.end();
		}
		res.append(value.substring(end));
		return res.toString();
	}

	private static byte[] decodeQP(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++) {
			// A "=" right before a line end is a soft break: the "=" and its LF or CRLF are both
			// dropped.
			if (in[i] == '=' && i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
				// soft line break
				i += (in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n') ? 2 : 1;
			} else if (in[i] == '=' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
					&& Character.digit(in[i + 2], 16) >= 0) {
				// Two hex digits make one byte: "=3D" gives 3*16+13 = 61. A "=" not followed by
				// two hex digits is copied as it is.
				out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return out.toByteArray();
	}

	/** Whether the line is "--b" or "--b--" (trailing white space allowed); 0: no, 1: delimiter, 2: closing. */
	private static int boundaryKind(byte[] line, byte[] b) {
		int len = line.length;
		// Trailing CR, LF, space and tab are ignored. With boundary "xyz", "--xyz\r\n" trims to 5
		// = 3+2 bytes and gives 1, "--xyz--\r\n" trims to 7 = 3+4 ending in "--" and gives 2, and
		// "--xyzq" gives 0.
		while (len > 0 && (line[len - 1] == '\r' || line[len - 1] == '\n' || line[len - 1] == ' ' || line[len - 1] == '\t')) {
			len--;
		}
		// The length test runs first, so line[0] and line[1] exist before they are read.
		if (len < b.length + 2 || line[0] != '-' || line[1] != '-') {
			return 0;
		}
		for (int i = 0; i < b.length; i++) {
			if (line[i + 2] != b[i]) {
				return 0;
			}
		}
		if (len == b.length + 2) {
			return 1;
		}
		return (len == b.length + 4 && line[len - 1] == '-' && line[len - 2] == '-') ? 2 : 0;
	}

	/** Reads the raw body up to the boundary that ends this part (which is read too). */
	private byte[] readRawBody() throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] line;
		while ((line = src.readLine()) != null) {
			// A part with no parent boundary reads to the end of the stream.
			int kind = parentBoundary == null ? 0 : boundaryKind(line, parentBoundary);
			if (kind != 0) {
				// Hands the consumed boundary line to the enclosing multipart, whose readNextPart
				// would otherwise scan past the next part looking for it.
				src.lastBoundary = parentBoundary;
				src.lastClosing = kind == 2;
				byte[] res = raw.toByteArray();
				// the line end before the boundary line belongs to the boundary
				int len = res.length;
				// Drops one LF or CRLF, so a body "abc\r\n" followed by "--b" comes back as "abc".
				if (len > 0 && res[len - 1] == '\n') {
					len--;
					if (len > 0 && res[len - 1] == '\r') {
						len--;
					}
				}
				return Arrays.copyOf(res, len);
			}
			raw.write(line);
		}
		return raw.toByteArray();
	}

	/** The body of this part, decoded from its transfer encoding; empty once it has been read or skipped. */
	public InputStream getBody() throws IOException {
		if (bodyDone) {
			return new ByteArrayInputStream(new byte[0]);
		}
		bodyDone = true;
		byte[] raw = readRawBody();
		if (ownsStream) {
			// A reader that opened its own stream has no use for it after its single body is read.
			src.in.close();
		}
		String enc = encoding == null ? "" : encoding.trim().toLowerCase();
		if (enc.equals("base64")) {
			// The MIME decoder skips the line breaks between base64 lines.
			raw = Base64.getMimeDecoder().decode(raw);
		} else if (enc.equals("quoted-printable")) {
			raw = decodeQP(raw);
		}
		return new ByteArrayInputStream(raw);
	}

	/** Reads past the body of this part without keeping it. */
	public void skipContents() throws IOException {
		if (!bodyDone) {
			bodyDone = true;
			readRawBody();
		}
	}

	/** Whether this multipart part may hold further parts. */
	public boolean hasMoreParts() {
		return boundary != null && !partsDone;
	}

	/**
	 * Moves to the next part of this multipart and gives its reader, or null when the closing
	 * boundary (or the end of the stream) comes first.
	 */
	public MessageReader readNextPart() throws IOException {
		if (!hasMoreParts()) {
			return null;
		}
		// A multipart's own body, its preamble, is passed over by the scan below and is never
		// returned.
		bodyDone = true;
		int kind = 0;
		// A child that just ended on this boundary has already consumed the line, so its kind is
		// reused instead of reading again.
		if (src.lastBoundary != null && Arrays.equals(src.lastBoundary, boundary)) {
			kind = src.lastClosing ? 2 : 1;
		}
		// Cleared so the same boundary line cannot be taken a second time.
		src.lastBoundary = null;
		while (kind == 0) {
			byte[] line = src.readLine();
			if (line == null) {
				break;
			}
			kind = boundaryKind(line, boundary);
		}
		// The closing form or the end of the stream ends the parts; a child reader is made only
		// for a delimiter line.
		if (kind != 1) {
			partsDone = true;
			return null;
		}
		// The child shares the Source, is bounded by this multipart's boundary, and does not own
		// the stream.
		return new MessageReader(src, charset, boundary, false);
	}

	/** Reads past what is left of this part; the reader of a whole message, or one that opened its stream, closes it. */
	public void close() throws IOException {
		skipContents();
		// A child part leaves the shared stream open for its parent.
		if (parentBoundary == null || ownsStream) {
			src.in.close();
		}
	}
}
