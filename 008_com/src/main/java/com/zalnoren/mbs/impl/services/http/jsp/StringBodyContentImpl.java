/*
 * Collects JSP body output as text in one growing buffer. Byte writes are turned into characters
 * with the stored encoding, while character and print calls append directly. After close, writes
 * throw IOException, but the buffered text can still be read, cleared or written out.
 */
package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.services.http.jsp.JspMagicWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * JSP body content of a page that also writes bytes: the content is kept as text, and bytes are
 * decoded with the response's character encoding as they are written.
 */
final class StringBodyContentImpl extends BodyContent implements JspMagicWriter {

	private final StringBuilder text = new StringBuilder();

	private final String encoding;

	/**
	 * Set only by close and checked only by append, so every write and print path fails once
	 * closed.
	 */
	private boolean closed;

	StringBodyContentImpl(JspWriter jspWriter, String encoding) {
		super(jspWriter);
		this.encoding = encoding;
	}

	private void append(String s) throws IOException {
		if (closed) {
			throw new IOException("JspWriter already closed!");
		}
		text.append(s);
	}

	public void write(byte[] bytes, int start, int len) throws IOException {
		// A null encoding decodes with the platform default charset; an unknown encoding name
		// makes the String constructor throw UnsupportedEncodingException, which is an
		// IOException.
		append(encoding == null ? new String(bytes, start, len) : new String(bytes, start, len, encoding));
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void write(char[] chars, int off, int len) throws IOException {
		append(new String(chars, off, len));
	}

	public void newLine() throws IOException {
		// Uses the line separator chosen by JspFactoryImpl, so println output matches that setting
		// and not the system property.
		append(new String(JspFactoryImpl.lineSeparator));
	}

	public void print(boolean b) throws IOException {
		append(String.valueOf(b));
	}

	public void print(char c) throws IOException {
		append(String.valueOf(c));
	}

	public void print(int i) throws IOException {
		append(String.valueOf(i));
	}

	public void print(long l) throws IOException {
		append(String.valueOf(l));
	}

	public void print(float f) throws IOException {
		append(String.valueOf(f));
	}

	public void print(double d) throws IOException {
		append(String.valueOf(d));
	}

	public void print(char[] s) throws IOException {
		append(new String(s));
	}

	public void print(String s) throws IOException {
		// String.valueOf turns a null string into the text "null" instead of failing.
		append(String.valueOf(s));
	}

	public void print(Object obj) throws IOException {
		append(String.valueOf(obj));
	}

	public void println() throws IOException {
		newLine();
	}

	public void println(boolean x) throws IOException {
		print(x);
		newLine();
	}

	public void println(char x) throws IOException {
		print(x);
		newLine();
	}

	public void println(int x) throws IOException {
		print(x);
		newLine();
	}

	public void println(long x) throws IOException {
		print(x);
		newLine();
	}

	public void println(float x) throws IOException {
		print(x);
		newLine();
	}

	public void println(double x) throws IOException {
		print(x);
		newLine();
	}

	public void println(char[] x) throws IOException {
		print(x);
		newLine();
	}

	public void println(String x) throws IOException {
		print(x);
		newLine();
	}

	public void println(Object x) throws IOException {
		print(x);
		newLine();
	}

	/**
	 * Does not check the closed flag, so clearing still works after close.
	 */
	public void clear() {
		text.setLength(0);
	}

	public void clearBuffer() {
		clear();
	}

	public void close() {
		closed = true;
	}

	/**
	 * Always 0, because the buffer grows without bound and has no fixed remaining space.
	 */
	public int getRemaining() {
		return 0;
	}

	public Reader getReader() {
		return new StringReader(text.toString());
	}

	public String getString() {
		return text.toString();
	}

	/**
	 * Leaves the buffer as it is, so the same text can be written out more than once.
	 */
	public void writeOut(Writer out) throws IOException {
		out.write(text.toString());
	}
}
