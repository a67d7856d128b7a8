package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpConstants;
import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Buffered JSP writer over the response writer; with autoFlush off any overflow throws instead of
 * flushing.
 */
class JspBufferedWriter extends JspWriter implements JspMagicWriter {

	private PrintWriter pw;

	private ServletResponse response;

	private char[] buffer;

	private int nextPos = 0;

	protected boolean flushed;

	private boolean closed;

	protected JspBufferedWriter(int buffSize, boolean autoFlush, ServletResponse response) {
		super(buffSize, autoFlush);
		this.response = response;
		// The buffer is never smaller than RESP_BUFFER_SIZE, whatever smaller size the page asked
		// for.
		super.bufferSize = buffSize <= HttpConstants.RESP_BUFFER_SIZE ? HttpConstants.RESP_BUFFER_SIZE : buffSize;
		buffer = new char[super.bufferSize];
	}

	public void write(String s, int off, int len) throws IOException {
		checkClose();
		synchronized (buffer) {
			// A full buffer is flushed before any non-empty write, so the paths below start with
			// room.
			if (nextPos == buffer.length && len > 0) {
				tryFlush();
			}
			// Text longer than the whole buffer bypasses it: buffered chars go out first, then the
			// text directly, so the order is kept.
			if (len > buffer.length) {
				tryFlush();
				flush(s.toCharArray(), off, len);
			} else if (nextPos + len > buffer.length) {
				// Fills the buffer to the end, flushes, then buffers the rest; the rest fits
				// because len is at most the buffer length.
				int bytesToWrite = buffer.length - nextPos;
				s.getChars(off, off + bytesToWrite, buffer, nextPos);
				nextPos = buffer.length;
				tryFlush();
				if (len - bytesToWrite > 0) {
					s.getChars(off + bytesToWrite, off + len, buffer, nextPos);
					nextPos += len - bytesToWrite;
				}
			} else {
				s.getChars(off, off + len, buffer, nextPos);
				nextPos += len;
			}
		}
	}

	public void write(String s) throws IOException {
		write(s, 0, s.length());
	}

	public void newLine() throws IOException {
		write(JspFactoryImpl.lineSeparator);
	}

	/**
	 * Bytes go straight to the response writer, so buffered chars are written first to keep output
	 * order; this needs the response writer to be a JspMagicWriter.
	 */
	public void write(byte[] bytes, int start, int len) throws IOException {
		if (!super.autoFlush) {
			throw new IOException("This is a non-autoflush buffered page, can not write byte arrays!");
		}
		flush0();
		if (pw == null) {
			pw = response.getWriter();
		}
		((JspMagicWriter) pw).write(bytes, start, len);
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void write(char[] chars, int off, int len) throws IOException {
		checkClose();
		synchronized (buffer) {
			if (nextPos == buffer.length && len > 0) {
				tryFlush();
			}
			if (len > buffer.length) {
				tryFlush();
				flush(chars, off, len);
			} else if (nextPos + len > buffer.length) {
				int bytesToWrite = buffer.length - nextPos;
				System.arraycopy(chars, off, buffer, nextPos, bytesToWrite);
				nextPos = buffer.length;
				tryFlush();
				off = off + bytesToWrite;
				if (len - bytesToWrite > 0) {
					System.arraycopy(chars, off, buffer, nextPos, len - bytesToWrite);
					nextPos += len - bytesToWrite;
				}
			} else {
				System.arraycopy(chars, off, buffer, nextPos, len);
				nextPos += len;
			}
		}
	}

	public void write(char[] chars) throws IOException {
		write(chars, 0, chars.length);
	}

	public void write(int c) throws IOException {
		checkClose();
		synchronized (buffer) {
			if (nextPos == buffer.length) {
				tryFlush();
				// nextPos is already zero after a successful flush; a non-autoflush buffer throws
				// before reaching here.
				nextPos = 0;
			}
			buffer[nextPos++] = (char) c;
		}
	}

	/**
	 * Prints a boolean value.
	 */
	public void print(boolean b) throws IOException {
		write(b ? "true" : "false");
	}
	
	/**
	 * Prints a character in exactly the manner of the
	 * <code>{@link #write(int)}</code> method.
	 */
	public void print(char c) throws IOException {
		write(c);
	}

	/**
	 * Prints an integer.  The string produced by <code>{@link
	 * java.lang.String#valueOf(int)}</code> is written to the buffer.
	 */
	public void print(int i) throws IOException {
		write(String.valueOf(i));
	}

	/**
	 * Prints a long integer.  The string produced by <code>{@link
	 * java.lang.String#valueOf(long)}</code> is written to the buffer.
	 */
	public void print(long l) throws IOException {
		write(String.valueOf(l));
	}

	/**
	 * Prints a floating-point number.  The string produced by <code>{@link
	 * java.lang.String#valueOf(float)}</code> is written to the buffer.
	 */
	public void print(float f) throws IOException {
		write(String.valueOf(f));
	}

	/**
	 * Prints a double-precision floating-point number.  The string produced by
	 * <code>{@link java.lang.String#valueOf(double)}</code> is written to the
	 * buffer.
	 */
	public void print(double d) throws IOException {
		write(String.valueOf(d));
	}

	/**
	 * Prints an array of characters.
	 */
	public void print(char[] chars) throws IOException {
		write(chars);
	}

	/**
	 * Prints a string.  If the argument is <code>null</code> then the string
	 * "<code>null</code>" is printed.
	 */
	public void print(String s) throws IOException {
		write(s == null ? "null" : s);
	}

	/**
	 * Prints an object.  The string produced by the <code>{@link
	 * java.lang.String#valueOf(java.lang.Object)}</code> method is written to
	 * the buffer.
	 */
	public void print(Object obj) throws IOException {
		write(String.valueOf(obj));
	}

	/**
	 * Terminates the current line by writing the line separator string.  The
	 * line separator string is defined by the property
	 * <code>line.separator</code>, and is not necessarily a single newline
	 * character (<code>'\n'</code>).
	 */
	public void println() throws IOException {
		newLine();
	}

	/**
	 * Prints a boolean and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(boolean)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(boolean x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints a character and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(char)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(char x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints an integer and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(int)}</code> and then <code>{@link
	 * #println()}</code>.
	 */
	public void println(int x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints a long integer and then terminate the line.  This method behaves
	 * as though it invokes <code>{@link #print(long)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(long x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints a float and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(float)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(float x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints a double and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(double)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(double x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints an array of characters and then terminate the line.  This method
	 * behaves as though it invokes <code>{@link #print(char[])}</code> and
	 * then <code>{@link #println()}</code>.
	 */
	public void println(char[] x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints a String and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(java.lang.String)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(String x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Prints an Object and then terminate the line.  This method behaves as
	 * though it invokes <code>{@link #print(java.lang.Object)}</code> and then
	 * <code>{@link #println()}</code>.
	 */
	public void println(Object x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Unlike clearBuffer, clear fails once anything has been sent, because sent output cannot be
	 * discarded.
	 */
	public void clear() throws IOException {
		if (buffer == null) {
			return;
		}
		synchronized (buffer) {
			if (flushed) {
				throw new IOException("Buffer already flushed!");
			}
			nextPos = 0;
		}
	}

	public void clearBuffer() {
		if (buffer == null) {
			return;
		}
		synchronized (buffer) {
			nextPos = 0;
		}
	}

	/**
	 * Writes the buffered characters to the response writer without flushing it.
	 * @throws IOException if the write fails
	 */
	public void flush0() throws IOException {
		if (buffer == null || nextPos == 0) {
			return;
		}
		if (pw == null) {
			pw = response.getWriter();
		}
		try {
			synchronized (buffer) {
				pw.write(buffer, 0, nextPos);
				nextPos = 0;
			}
		} finally {
			flushed = true;
		}

	}

	public void flush() throws IOException {
		if (buffer == null || (nextPos == 0 && pw == null)) {
			return;
		}
		if (pw == null) {
			pw = response.getWriter();
		}
		try {
			synchronized (buffer) {
				pw.write(buffer, 0, nextPos);
				pw.flush();
				nextPos = 0;
			}
		} finally {
			flushed = true;
		}
	}

	/**
	 * The buffer is dropped after closing, so the write methods then fail at checkClose and clear
	 * calls return at once.
	 */
	public void close() throws IOException {
		flush();
		if (pw != null) {
			pw.close();
		}
		buffer = null;
		closed = true;
	}

	public int getRemaining() {
		if (buffer != null) {
			return buffer.length - nextPos;
		}
		return 0;
	}

	public String toString() {
		return new String(buffer, 0, nextPos);
	}

	private final void flush(char[] chars, int off, int len) throws IOException {
		if (pw == null) {
			pw = response.getWriter();
		}
		try {
			pw.write(chars, off, len);
			pw.flush();
		} finally {
			flushed = true;
		}
	}

	private final void tryFlush() throws IOException {
		if (super.autoFlush) {
			flush();
		} else {
			throw new IOException("Buffer Overflow!");
		}
	}

	private final void checkClose() throws IOException {
		if (closed) {
			throw new IOException("JspWriter already closed!");
		}
	}

}
