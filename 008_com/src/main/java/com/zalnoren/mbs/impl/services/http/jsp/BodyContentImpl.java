package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpConstants;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * JSP body content kept wholly in memory; the buffer only grows, by at least RESP_BUFFER_SIZE
 * chars each time, and is never flushed to the enclosing writer here.
 */
public final class BodyContentImpl extends BodyContent {

	private char[] buffer;

	private int nextPos = 0;

	private boolean closed;

	protected BodyContentImpl(JspWriter jspWriter) {
		super(jspWriter);
		buffer = new char[HttpConstants.RESP_BUFFER_SIZE];
	}

	/**
	 * Returns a copy with length extra chars of room; the old contents keep their positions.
	 */
	private static char[] resize(char[] src, int length) {
		char[] newchars = new char[src.length + length];
		System.arraycopy(src, 0, newchars, 0, src.length);
		return newchars;
	}

	private void appendChar(char c) throws IOException {
		checkClose();
		synchronized (buffer) {
			//append the char to the buffer, growing it when full
			if (nextPos == buffer.length) {
				buffer = resize(buffer, HttpConstants.RESP_BUFFER_SIZE);
			}
			buffer[nextPos++] = c;
		}
	}

	private void appendChars(char[] chars) throws IOException {
		write(chars, 0, chars.length);
	}

	public void newLine() throws IOException {
		appendChars(JspFactoryImpl.lineSeparator);
	}

	public void write(char[] chars, int off, int len) throws IOException {
		checkClose();
		synchronized (buffer) {
			//append the chars to the buffer, growing it when needed
			if (nextPos + len >= buffer.length) {
				buffer = resize(buffer, Math.max(HttpConstants.RESP_BUFFER_SIZE, len));
			}
			System.arraycopy(chars, off, buffer, nextPos, len);
			nextPos += len;
		}
	}

	private void checkClose() throws IOException {
		if (closed) {
			throw new IOException("JspWriter already closed!");
		}
	}

	private final static char[] TRUE_CH = {'t', 'r', 'u', 'e'};
	private final static char[] FALSE_CH = {'f', 'a', 'l', 's', 'e'};
	
	/**
	 * Prints a boolean value.
	 */
	public void print(boolean b) throws IOException {
		appendChars(b ? TRUE_CH : FALSE_CH);
	}
	/**
	 * Prints a character.
	 */
	public void print(char c) throws IOException {
		appendChar(c);
	}
	/**
	 * Prints an integer.  The string produced by <code>{@link
	 * java.lang.String#valueOf(int)}</code> is appended to the buffer.
	 */
	public void print(int i) throws IOException {
		appendChars(String.valueOf(i).toCharArray());
	}
	/**
	 * Prints a long integer.  The string produced by <code>{@link
	 * java.lang.String#valueOf(long)}</code> is appended to the buffer.
	 */
	public void print(long l) throws IOException {
		appendChars(String.valueOf(l).toCharArray());
	}
	/**
	 * Prints a floating-point number.  The string produced by <code>{@link
	 * java.lang.String#valueOf(float)}</code> is appended to the buffer.
	 */
	public void print(float f) throws IOException {
		appendChars(String.valueOf(f).toCharArray());
	}
	/**
	 * Prints a double-precision floating-point number.  The string produced by
	 * <code>{@link java.lang.String#valueOf(double)}</code> is appended to the
	 * buffer.
	 */
	public void print(double d) throws IOException {
		appendChars(String.valueOf(d).toCharArray());
	}
	/**
	 * Prints an array of characters.
	 */
	public void print(char[] s) throws IOException {
		appendChars(s);
	}

	private final static char[] NULL_CH = {'n', 'u', 'l', 'l'};

	/**
	 * Prints a string.  If the argument is <code>null</code> then the string
	 * "<code>null</code>" is printed.
	 */
	public void print(String s) throws IOException {
		appendChars(s == null ? NULL_CH : s.toCharArray());
	}
	/**
	 * Prints an object.  The string produced by the <code>{@link
	 * java.lang.String#valueOf(java.lang.Object)}</code> method is appended to
	 * the buffer.
	 */
	public void print(Object obj) throws IOException {
		appendChars(String.valueOf(obj).toCharArray());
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
	 * Only rewinds the write position; the buffer keeps its size.
	 */
	public void clear() {
		synchronized (buffer) {
			nextPos = 0;
		}
	}
	
	public void clearBuffer() {
		clear();
	}

	/**
	 * After close the buffer is null, so getReader, getString and writeOut must not be called.
	 */
	public void close() {
		closed = true;
		buffer = null;
	}

	public int getRemaining() {
		return buffer != null ? buffer.length - nextPos : 0;
	}

	public Reader getReader() {
		return new CharArrayReader(buffer, 0, nextPos);
	}

	public String getString() {
		return new String(buffer, 0, nextPos);
	}

	public void writeOut(Writer out) throws IOException {
		out.write(buffer, 0, nextPos);
	}
	
}
