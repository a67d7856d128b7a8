/*
 * Wraps a telnet client's output as a PrintStream that turns each LF into the CR LF pair and does
 * not throw on I/O failure; it sets a sticky hasProblems flag instead. Every output path first
 * asks checkError. That call also treats a write left unfinished for over 20 seconds as a failure,
 * and it restores System.out or System.err if this stream had replaced them. close marks the
 * stream failed, restores both system streams and closes the owning TelnetProtocol unless its
 * closing flag is already set.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class PPrintStream extends PrintStream {
    private static final byte[] NULL = "null".getBytes();
    private static final byte[] LINE_END = new byte[]{13, 10};
    private PrintStream systemOut;
    private PrintStream systemErr;
    private TelnetProtocol owner;
    private boolean hasProblems;
    long timestamp;   //timestamp for getting first write error(timeout)

    public PPrintStream(OutputStream os, TelnetProtocol owner) {

        super(os);

        timestamp = 0;
        systemOut = System.out;
        systemErr = System.err;
        this.owner = owner;
        hasProblems = false;
    }

    @Override
    public void write(byte[] buf, int off, int len) {

        if (buf == null) {
            throw new NullPointerException();
        } else if (off<0 || off>buf.length || len<0 || off+len>buf.length  || off+len<0) {
            throw new IndexOutOfBoundsException();
        } else if (len==0) {
            return;
        }

        int begin = -1;
        int length = 0;

        if (checkError()) {
            return;
        }

        try {
            // off now marks the end of the range, and the loop starts from the old off. Example:
            // for "ab\ncd", "ab" is written, then CR LF, then "cd" after the loop. CR bytes pass
            // through unchanged.
            off += len;

            for (int i = off-len; i<off; ++i) {
                if (buf[i]!=10) {

                    if (begin==-1) {
                        begin = i;
                    }

                    ++length;

                } else if (begin!=-1) {
                    out.write(buf, begin, length);
                    begin = -1;
                    length = 0;
                    println();
                } else {
                    println();
                }
            }

            if (begin!=-1) {
                out.write(buf, begin, length);
            }

        } catch (IOException ioe) {
            hasProblems = true;
        } catch (Throwable t) {
            hasProblems = true;
        } finally {
            clearTime();
        }
    }

    public void print(String str) {

        if (checkError()) {
            return;
        }

        try {
            if (str != null) {
                // getBytes uses the platform default charset; write(byte[]) leads on to write(buf,
                // off, len), so newlines are translated here too.
                byte[] bytes = str.getBytes();
                write(bytes);
            } else {
                out.write(NULL, 0, NULL.length);
            }
        } catch (IOException ioe) {
            hasProblems = true;
        } catch (Throwable t) {
            hasProblems = true;
        } finally {
            clearTime();
        }
    }

    public void print(char[] chars) {

        if (chars == null) {
            throw new NullPointerException();
        }

        byte[] ba = new byte[chars.length];

        for (int i = 0; i < ba.length; i++) {
            // The cast keeps only the low 8 bits, so characters above 0xFF are not preserved.
            ba[i] = (byte)chars[i];
        }

        write(ba, 0, ba.length);
    }

    public void println(char[] chars) {
        print(chars);
        println();
    }

    public void print(Object obj) {
        String str = String.valueOf(obj);
        print(str);
    }

    public void println(Object obj) {
        String str = String.valueOf(obj);
        println(str);
    }

    public void println(String str) {
        print(str);
        println();
    }

    public void println() {

        if (checkError()) {
            return;
        }

        try {
            out.write(LINE_END[0]);
            out.write(LINE_END[1]);
        } catch (IOException ioe) {
            hasProblems = true;
        } finally {
            clearTime();
        }
    }

    public synchronized boolean checkError()  {

        // hasProblems never resets to false, so once it is set, every later output call returns at
        // once.
        if (hasProblems || super.checkError() || (checkTime())) {

            if (this == System.out) {
                System.setOut(systemOut);
            }

            if (this == System.err) {
                System.setErr(systemErr);
            }

            hasProblems = true;
        }

        return hasProblems;
    }

    synchronized void clearTime() {
        timestamp = 0;
    }

    /**
     * The first call starts the timer and returns false. Later calls report true once 20000 ms
     * pass without clearTime, as happens when a write blocks. Example: with the timer set at t=0,
     * a check at t=21000 ms marks the stream failed.
     */
    boolean checkTime() {

        if (timestamp == 0) {  //error timeout start
            timestamp = System.currentTimeMillis();
            return false;
        }

        return System.currentTimeMillis() - timestamp > 20000;   //20s
    }

    public void close() {

        hasProblems = true;

        System.setOut(systemOut);
        System.setErr(systemErr);

        super.close();

        // The owner is closed too, unless its closing flag is already set.
        if (!owner.closing) {
            owner.close();
        }
    }
}
