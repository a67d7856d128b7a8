/*
 * Reads command lines from System.in one character at a time into a reusable buffer and, unless
 * filtering is turned off, strips characters above 127. init must run before readLine: it reads
 * the activator's bundle properties and, when an output width is configured, replaces System.out
 * and System.err with a wrapping PPrintStream. close puts the saved streams back and makes a
 * pending readLine return null. The static unread field carries a character read after close into
 * the next readLine call.
 */
package com.zalnoren.mbs.impl.services.core.console;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;

import java.io.EOFException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {

	protected ConsoleActivator activator;
	protected PrintStream standardOut;
	protected PrintStream standardErr;
	/**
	 * Wrapping width minus one, or -1 when no PPrintStream is installed.
	 */
	protected int count = -1;
	OutputStream out;
	private boolean closed = false;
	private char[] lineBuffer;
	/**
	 * '\r' means no character is held back.
	 */
	private static char unread = '\r';

	private boolean readfix, noFiltering;

	private static final Logger LOGGER = LoggerFactory.getLogger(Console.class.getName());

	public Console() {
	}

	public OutputStream init(ConsoleActivator consoleActivator) {
		activator = consoleActivator;

		readfix = PropertyUtils.getBoolean(activator.bc, "mbs.console.readFix");
		noFiltering = PropertyUtils.getBoolean(activator.bc, "mbs.console.noFiltering");

		standardOut = System.out;
		standardErr = System.err;
		// for PPrintStream based solution
		checkFor();
		// On the -1 path out is left as System.out and the standard streams are not replaced.
		if (count != -1) {
			PPrintStream printStream = new PPrintStream(System.out, count);
			System.setOut(printStream);
			System.setErr(printStream);
			out = printStream;
			return printStream;
		}
		return out = System.out;
	}

	public void close() {
		closed = true;
		// Streams are restored only if init replaced them, and count is reset so a second close
		// changes nothing.
		if (count != -1 && standardOut != null && standardErr != null) {
			System.setOut(standardOut);
			System.setErr(standardErr);
			count = -1;
		}
		lineBuffer = null;
	}

	protected void setup(ParserService ps) {
	}

	protected void afterExec(ParserService ps) {
	}

	/**
	 * A positive value is clamped to 20..256, text that does not parse becomes 80, and the result
	 * is then decremented; zero, negative or absent gives -1. For example "300" gives 256 and then
	 * 255, "abc" gives 80 and then 79, "0" gives -1.
	 */
	private final void checkFor() {
		count = -1;
		BundleContext bc = activator.bc;
		String counts = bc == null ? null : PropertyUtils.getProperty(bc, "mbs.output.charscount", null);
		try {
			if (null != counts)
				count = Integer.parseInt(counts);
			if (count > 0) {
				if (count < 20)
					count = 20;
				if (count > 256)
					count = 256;
			}
		} catch (NumberFormatException nfe) {
			count = 80;
		}
		if (count > 0)
			count--;
		else
			count = -1;
	}

	/**
	 * Removes all characters with value greater than 127 from the buffer.
	 *
	 * returns newLength
	 *
	 */
	private int filterSymbols(char[] buf, int len) {
		// Compacts in place: "aé b" with len 4 skips one character and returns 3, the buffer
		// starting with "a b".
		int skipped = 0;
		for (int i = 0; i < len; i++) {
			if (buf[i] < 128) {
				if (skipped > 0) {
					buf[i - skipped] = buf[i];
				}
			} else {
				skipped++;
			}
		}
		return len - skipped;
	}

	public String readLine() throws Exception {
		char[] buf = lineBuffer;
		if (buf == null) {
			buf = lineBuffer = new char[128];
		}
		int room = buf.length;
		int offset = 0;
		int c = -1;
		// A character held back by an earlier close starts this line.
		if (unread != '\n' && unread != '\r') {
			buf[offset++] = unread;
			room--;
			unread = '\r';
		}

		loop: while (true) {
			if (readfix) {
				// Polls available() and waits up to 500 ms per check, so read() is only called
				// once input is there; wait needs the monitor of System.in.
				while (System.in.available() == 0) {
					try {
						synchronized (System.in) {
							System.in.wait(500);
						}
					} catch (Exception ex) {
						LOGGER.error("Error waiting for console input", ex);
						return null;
					}
				}
			}

			c = System.in.read();

			if (closed) {
				// Keeps the character for the next readLine instead of losing it.
				unread = (char) c;
				return null;
			}
			switch (c) {
			case -1:
				throw new EOFException();

			case '\n':
				if (c == -1 && offset == 0) {
					throw new EOFException();
				}
				if (!noFiltering) {
					offset = filterSymbols(buf, offset);
				}
				return new String(buf, 0, offset);

			// Carriage returns are dropped, so "\r\n" and "\n" end a line the same way.
			case '\r':
				continue loop;

			default:
				// On overflow the buffer grows by 128 past offset; room excludes the slot about to
				// be filled, so offset 128 gives a length of 256 and a room of 127.
				if (--room < 0) {
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					lineBuffer = buf;
				}
				buf[offset++] = (char) c;
				break;
			}
		}
	}
}
