package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;

/**
 * A JSP writer that also takes bytes: a page can write bytes it already holds in the response's
 * encoding straight through, after the characters written before them.
 */
public interface JspMagicWriter {

    /**
     * Writes len bytes of the array from start, after the characters written so far.
     */
    void write(byte[] bytes, int start, int len) throws IOException;

    /**
     * Writes all bytes of the array, after the characters written so far.
     */
    void write(byte[] bytes) throws IOException;
}
