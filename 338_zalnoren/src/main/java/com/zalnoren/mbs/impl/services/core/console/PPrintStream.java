package com.zalnoren.mbs.impl.services.core.console;

import java.io.PrintStream;

/**
 * A wrapper for PrintStream which provides line's wrapping on given amount of
 * characters and removing of repeated new lines.
 * 
 */
public final class PPrintStream extends PrintStream {
	// guards the line state (count and last new line symbol) against
	// concurrent writers
	private final Object lock = new Object();

	private final int lineLength;
	private int lastNL=0;
	private int count;

	public PPrintStream(PrintStream out, int lineLength) {
		super(out);
		// Breaks after lineLength characters; Console passes its count, so a setting of 80 wraps
		// at 78 written characters.
		this.lineLength = lineLength - 1;
	}

	public void write(byte buf[], int off, int len) {
		if (off > buf.length || off < 0 || len < 0 || len > buf.length - off) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int max = (len + off);
		for (int i = off; i < max; i++) {
			write(buf[i]);
		}
	}

	public void write(int x) {
		boolean println = false;
		boolean print = false;
		boolean nl = (10 == x || 13 == x);
		synchronized (lock) {
			// A CR or LF equal to the previous one is dropped, so repeated blank lines collapse;
			// CR LF still both print.
			print = (lastNL == 0 || lastNL != x);
			// A newline or a wrap resets the column counter.
			if (!(println = (count >= lineLength)) && !nl) {
				count++;
			} else {
				count = 0;
			}
			lastNL = nl ? x : 0;
		}
		if (print) {
			super.write(x);
		}
		if (println) {
			println();
		}
	}
}
