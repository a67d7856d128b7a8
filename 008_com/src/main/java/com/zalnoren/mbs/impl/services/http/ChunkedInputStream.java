package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * An InputStream that handles data encoded with the chunked transfer encoding.
 */
class ChunkedInputStream extends ServletInputStream {

	private final BuffInputStream in;
	private final Request request;

	private Buffer buffer;
	private int current;
	private int pos;
	private int remainder;

	public ChunkedInputStream(BuffInputStream in, Request request) {
		this.in = in;
		this.request = request;
		this.buffer = Buffer.getBuffer(HttpConstants.REQ_BUFFER_SIZE);
	}

	public int read() throws IOException {
		// no data to be read.
		if (remainder == -1) {
			return -1;
		}

		// Pos 0 or past the last byte of current means the chunk data must be refilled.
		if ((pos == 0) || (pos > (current - 1))) {
			readChunkData();
			if (current <= 0) {
				return -1;
			}
			pos = 0;
		}

		if (pos > (current - 1)) {
			// no data to be read
			return -1;
		}

		return (buffer.buff[pos++] & 0xFF);
	}

	public int available() {
		// Inside the buffer it reports the bytes left there; otherwise the chunk bytes not yet
		// read.
		return (pos < (current - 1)) ? (current - pos) : remainder;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			if (buffer != null) {
				buffer.freeBuffer();
				buffer = null;
			}
		}
	}

	private void readChunkData() throws IOException {
		// The chunk is larger than the buffer, so the rest of it is read before any new header.
		if (remainder > 0) {
			current = in.read(buffer.buff, 0, Math.min(remainder,
					HttpConstants.REQ_BUFFER_SIZE));

			remainder -= current;

			return;
		}
		// end of chunk
		// read CRLF. If not first chunk
		if (remainder == 0) {
			// Pos above 0 means a chunk was read, so its trailing CRLF is consumed before the next
			// header.
			if (pos > 0 && in.read() == 13) {
				in.read(); // this is LF
			}
		}

		int size = readChunkHeader();

		// Reads at most one buffer's worth; remainder keeps what is left of the chunk.
		if (size > 0) {
			current = in.read(buffer.buff, 0, Math.min(size,
					HttpConstants.REQ_BUFFER_SIZE));
			remainder = size - current;
		} else { // last chunk bytes.
			// read footer.
			Utils.readHeaders(in, request);
			current = -1;
			remainder = -1;
		}
	}

	private int readChunkHeader() throws IOException {
		Buffer buff = Buffer.getBuffer(HttpConstants.REQ_BUFFER_SIZE);
		try {
			// read ignore extensions
			int pos = 0;
			int read = 0;
			while ((read = in.read()) > -1) {
				switch (read) {
				// Space or semicolon starts chunk extensions, skipped to the line end; the missing
				// break falls through to parse the size.
				case ' ': // if a white space or special character is
					// read ignore it till the end of line.
				case ';':
					do {
						read = in.read();
					} while (read != '\r'
							&& read != '\n' && read != -1);
					if (read == '\r') {
						in.read();
					}
				case '\n':
					return Utils.hexToInt(buff.buff, pos);
				case '\r': // Only if the CR is followed by LF
					// total size is read.
					read = in.read();
					if (read != '\n') {
						throw new IOException("No LF follows CR!");
					}
					return Utils.hexToInt(buff.buff, pos);
				default:
					// The hex size must fit into one request buffer.
					if (pos >= buff.buff.length) {
						throw new IOException("Chunk header too long!");
					}
					buff.buff[pos++] = (byte) (read & 0xFF);
				}
			}
			return Utils.hexToInt(buff.buff, pos);
		} finally {
			buff.freeBuffer();
		}
	}

	// Servlet 3.1: the stream only blocks, so it is always ready and takes no read listener.

	/** True once the last chunk has been read. */
	public boolean isFinished() {
		return remainder == -1;
	}

	public boolean isReady() {
		return true;
	}

	public void setReadListener(javax.servlet.ReadListener readListener) {
		throw new IllegalStateException("Non-blocking reads are not supported");
	}
}
