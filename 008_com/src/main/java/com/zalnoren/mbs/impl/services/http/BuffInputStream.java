/*
 * Wraps an InputStream with a pooled read-ahead buffer, lets bytes be pushed back one at a time,
 * and can cap the total bytes consumed. Single-byte reads fill the buffer lazily. Bulk reads drain
 * what is buffered and then read the underlying stream directly. close releases the buffer to its
 * pool.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;

class BuffInputStream extends InputStream {
	private InputStream is;
	private int bufferSize;
	private Buffer b;
	private int offStart = 0;

	int maxRead = -1;
	int read = 0;

	/**
	 * When a limit is set, adds to the running count and throws once it passes maxRead. For
	 * example, with maxRead 100, reading 60 and then 50 bytes fails on the second call because 110
	 * > 100.
	 */
	void checkMaxRead(int read) throws IOException {
		if (maxRead > -1 && (this.read += read) > maxRead) {
			String errMsg = NLS.fmt("[HTTP] Request too long! {0} > {1}",
					new Integer(this.read), new Integer(maxRead));
			Log log = HttpActivator.log;
			if (log != null && log.getLogLevel() >= 2
					&& HttpActivator.LOG_DEBUG) {
				HttpActivator.log.warning(errMsg, null);
			}
			throw new IOException(errMsg);
		}
	}

	/**
	 * A value of -1 disables the limit; every call restarts the count at zero.
	 */
	void setMaxRead(int maxRead) {
		this.maxRead = maxRead;
		read = 0;
	}

	public BuffInputStream(InputStream is, int bufferSize) {
		this.is = is;
		this.bufferSize = bufferSize;
	}

	public int read() throws IOException {
		checkMaxRead(1);

		if (b == null) {
			b = Buffer.getBuffer(bufferSize);
			fillBuffer();
		} else if (offStart == b.len) {
			fillBuffer();
		}

		// fillBuffer stores -1 in len at end of stream, so this check also covers EOF.
		if (offStart >= b.len) {
			return -1;
		}
		return 0xFF & b.buff[offStart++];
	}

	public int read(byte[] bytes, int off, int len) throws IOException {
		int read = -1;
		if (offStart == b.len) {
			read = is.read(bytes, off, len);
		} else {
			if (b.len == -1) {
				return -1;
			}
			int bufflen = b.len - offStart;
			if (len <= bufflen) {
				System.arraycopy(b.buff, offStart, bytes, off, len);
				offStart += len;
				return len;
			} else {
				System.arraycopy(b.buff, offStart, bytes, off, bufflen);
				offStart = b.len;
				read = is.read(bytes, off + bufflen, len - bufflen);
				// If the underlying stream is at EOF, only the bytes already buffered are
				// reported.
				read = (read == -1) ? bufflen : bufflen + read;
			}
		}
		checkMaxRead(read);
		return read;
	}

	private void fillBuffer() throws IOException {
		b.len = is.read(b.buff);
		offStart = 0;
	}

	/**
	 * Pushes a byte back so the next read returns it, and stops counting it against maxRead. If
	 * there is room before offStart, the byte goes there. At offset zero, a buffer one byte larger
	 * is taken and the data shifts right by one.
	 */
	public void unread(int unread) {
		// return unread byte.
		if (maxRead > -1) {
			read--;
		}

		if (offStart == 0) {
			// no place to place it.
			Buffer bb = Buffer.getBuffer(bufferSize + 1);
			bb.buff[0] = (byte) unread;
			System.arraycopy(b.buff, offStart, bb.buff, 1, b.len);
			bb.len = ++b.len;

			b.freeBuffer();
			b = bb;
		} else {
			b.buff[--offStart] = (byte) unread;
		}
	}

	public int available() throws IOException {
		if (b.buff == null) {
			return is.available();
		} else {
			return b.len - offStart + is.available();
		}
	}

	public long skip(long n) throws IOException {
		long skipped = 0;

		if (b == null) {
			skipped = is.skip(n);
		} else if (n <= b.len - offStart) {
			offStart += n;
			skipped = n;
		} else {
			int temp = b.len - offStart;
			offStart = b.len;

			n -= temp;
			skipped = temp + is.skip(n);
		}
		// Skipped bytes count toward the read limit just like bytes that were read.
		checkMaxRead((int) skipped);
		return skipped;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public void close() throws IOException {
		try {
			is.close();
		} finally {
			if (b != null) {
				b.freeBuffer();
				b = null;
			}
		}
	}
}
