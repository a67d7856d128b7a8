package com.zalnoren.util.impl.console;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.misc.BasicUtils;
import com.zalnoren.util.parser.ParserService;

import java.io.EOFException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides basic console functionality.
 */
public class Console {
    
    protected ConsoleActivator activator;
    
    protected PrintStream standardOut;
    protected PrintStream standardErr;

    protected int count = -1;
    
    OutputStream out;

    /**
     * Closed flag.
     */
    private boolean closed = false;
    
    /**
     * Simple line buffer.
     */
    private char[] lineBuffer;
    
    /**
     * Unread char or '\r' if there is none.
     */
    private static char unread = '\r';
    
    /**
     * Whether to poll System.in for available input before reading.
     */
    private static boolean readfix =
        PropertyUtils.getBoolean(ConsoleActivator.bc, "mbs.console.readFix");
    
    /**
     * Whether symbol filtering is disabled.
     */
    private static boolean noFiltering =
        PropertyUtils.getBoolean(ConsoleActivator.bc, "mbs.console.noFiltering");
    
    /** Logger */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(Console.class.getName());
    
    /**
     * Init console.
     * @param lActivator reference to owner bundle activator.
     * @return PrintStream new output or orginal if none.
     */
    public OutputStream init(ConsoleActivator lActivator) {
        activator = lActivator;
        
        standardOut = System.out;
        standardErr = System.err;
        
        checkFor();
        // Both System.out and System.err go to one wrapping stream. close() puts back the saved
        // originals.
        if (count != -1) {
            final PPrintStream printStream = new PPrintStream(System.out, count);
            System.setOut(printStream);
            System.setErr(printStream);
            return (out = printStream);
        } else {
            return (out = System.out);
        }
    }
    
    /**
     * Close console.
     */
    public void close() {
        closed = true;
        if (count != -1 && ((standardOut != null) && (standardErr != null))) {
            System.setOut(standardOut);
            System.setErr(standardErr);
            count = -1;
        }
        lineBuffer = null;
    }
    
    private final void checkFor() {
        count = -1;

        // The line length comes from the charscount property. 10 becomes 20, 300 becomes 256 and
        // non-numeric text becomes 80. After the decrement these give 19, 255 and 79. Only -1
        // leaves the standard streams unwrapped.
        String counts = PropertyUtils.getProperty(
								ConsoleActivator.bc, "mbs.output.charscount", null);
        try {
            if (counts != null) {
                count = Integer.parseInt(counts);
            }
            if (count > 0) {
                if (count < 20) {
                    count = 20;
                }
                if(count > 256) {
                	count = 256;
                }
            }
        } catch (final NumberFormatException nfe) {
            count = 80;
        }
		if (count > 0) {
            count--;
        } else {
            count = -1;
        }
    }
    
    /**
     * Filters all symbols which are greater then 127 (non-ASCII).
     * @param buf
     *            char array to be filtered.
     * @param len
     *            the number should be filtered.
     * @return int the real length of the array buf without
     *         the 'non-ascii' symbols.
     */
    private int filterSymbols(final char[] buf, final int len) {
    	int skipped = 0;
        // Compacts in place by shifting each ASCII char left over the skipped ones. For example,
        // "aéb" with len 3 leaves "ab" and returns 2.
        for (int i = 0; i < len; i++) {
        	 if(buf[i] < 128) {
        		 if(skipped > 0) {
        			buf[i - skipped] = buf[i];
        		 }
        	 } else {
        		 skipped++;
        	 }
        }
        return len - skipped;
    }
    
    /**
     * Reads command line and returns it as string.
     * @return String command line or null.
     * @throws Exception
     *             can be any exception.
     */
    public String readLine() throws Exception {
        // The buffer is kept between calls and only replaced when it grows, so a long line leaves
        // a larger buffer for later reads.
        char[] buf = lineBuffer;
        if (buf == null) {
            buf = lineBuffer = new char[128];
        }
        int room = buf.length;
        int offset = 0;
        int c = -1;
        
        // Unread char unless it is a line terminator.
        if (unread != '\n' && unread != '\r') {
        	buf[offset++] = unread;
            room--;
            unread = '\r';
        }
        while(true) {
            // Wait until input is available before reading.
            if (readfix) {
                // Polls every 500 ms instead of blocking in read(). An interrupt during the wait
                // ends the call with null.
                while (System.in.available() == 0) {
                    try {
                        synchronized (System.in) {
                            System.in.wait(500);
                        }
                    } catch (final Exception ex) {
                        LOGGER.error(BasicUtils.getStackTrace(ex));
                        return null;
                    }
                }
            }
        	c = System.in.read();
            // A character read after close() is kept for the next reader instead of being added to
            // this line.
            if (closed) {
            	unread = (char) c;
                return null;
            }
            switch (c) {
                // The caller treats repeated failures as a missing System.in.
                case -1: throw new EOFException();
                case '\n':
                    if (c == -1 && offset == 0) {
                        throw new EOFException();
                    }
                    if (!noFiltering) {
                        offset = filterSymbols(buf, offset);
                    }
                    return new String(buf, 0, offset);
                // A carriage return is ignored, so "\r\n" and "\n" both end a line.
                case '\r': break;
                default:
                    // room counts the free slots left. When it drops below zero the buffer grows
                    // by 128. The new room excludes the slot about to be filled below.
                    if (--room < 0) {
                        buf = new char[offset + 128];
                        room = buf.length - offset - 1;
                        // lineBuffer still refers to the old buffer here, which is why the copy
                        // reads from it.
                        System.arraycopy(lineBuffer, 0, buf, 0, offset);
                        lineBuffer = buf;
                    }
                    buf[offset++] = (char) c;
                    break;
            }
        }
    }
    
    /**
     * Additional actions after execution.
     * @param ps parser service.
     */
    protected void afterExec(final ParserService ps) { }
    
    /**
     * Setup of parser service instance.
     * @param ps parser service.
     */
    protected void setup(final ParserService ps) { }
}
