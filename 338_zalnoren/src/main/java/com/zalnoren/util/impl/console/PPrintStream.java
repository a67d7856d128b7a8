/*
 * Wraps console output at a fixed width and drops any line terminator that repeats the one written
 * just before it. Every byte passes through write(int), which updates the column count and the
 * last terminator under a private lock and writes the byte outside that lock.
 */
package com.zalnoren.util.impl.console;

import java.io.PrintStream;

/**
 * Print stream that wraps lines longer than a given length and
 * collapses repeated identical line terminators.
 */
public final class PPrintStream extends PrintStream {
    
    private final Object lock = new Object();
    
    private final int lineLength;
    private int lastNL = 0;
    private int count;
    
    public PPrintStream(final PrintStream out, final int lineLength) {
        super(out);
        // Stored one less than the value given: with 78 passed, a line break follows every 78th
        // non-terminator character after a reset.
        this.lineLength = lineLength - 1;
    }
    
    /**
     * Checks the range the way a plain array write would, then sends each byte to write(int) so
     * that bulk writes wrap as well.
     */
    public void write(final byte[] buffer, final int offset, final int count) {
        if (offset <= buffer.length && 0 <= offset && 0 <= count
        && count <= buffer.length - offset) {
            final int max = count + offset;
            for (int i = offset; i < max; i++) {
                write(buffer[i]);
            }
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
    
    public void write(final int x) {
        boolean println = false;
        boolean print = false;
        boolean nl = ('\n' == x || '\r' == x);
        synchronized (lock) {
            // A terminator is skipped only when it equals the previous byte, so "\r\n" passes but
            // "\n\n" prints one newline.
            print = (0 == lastNL || lastNL != x);
            count = (println = (count >= lineLength)) || nl
            		? 0
            		: count + 1;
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
