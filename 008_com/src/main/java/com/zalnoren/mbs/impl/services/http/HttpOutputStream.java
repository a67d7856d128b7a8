package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Output stream with the same functions
 * available as {@link javax.servlet.ServletOutputStream} plus
 * internal use in HTTP service implementation .
 */
public class HttpOutputStream extends ServletOutputStream implements TimerListener {

    /**
     * If doNotFlush is true, flush() does nothing.
     */
    public boolean doNotFlush = false;

    /**
     * Internal buffer.
     */
    protected Buffer buf;

    /**
     * closed state.
     */
    protected boolean closed = false;

    /**
     * Output.
     */
    private OutputStream out;

    /**
     * gzipOut.
     */
    private GZIPOutputStream gzipOut;

    /**
     * gzipBuffer.
     */
    private ByteArrayOutputStream gzipBuffer;

    /**
     * Checks whether to finish the gzip.
     */
    protected boolean toFinishGzip;

    /**
     * Response object.
     */
    private Response response;

    /**
     * Bytes written.
     */
    int bytesWritten = 0;

    /**
     * Buffer size.
     */
    private int size;

    /**
     * Chunked false by default.
     */
    protected boolean chunked = false;

    /**
     * Response timeout for this stream.
     */
    private int timeout;
    
    /**
     * Precomputed chunk size line (hex size plus CRLF) for chunks
     * of RESP_BUFFER_SIZE bytes from HttpConstants.
     */
    private static byte[] BUFFER_CHUNK_SIZE = null;
    
    /**
     * Last chunk mark.
     */
    private static final byte[] LAST_CHUNK = {'0', '\r', '\n', '\r', '\n'};
    
    /**
     * Chunk end mark.
     */
    private static final byte[] CRLF = {'\r', '\n'};

    /**
     * Precomputes the chunk size line used for chunks of full buffer size.
     */
    public static void init() {
        // Locks on a private static array, so concurrent first calls compute the chunk size line
        // once.
        synchronized (LAST_CHUNK) {
            if (BUFFER_CHUNK_SIZE == null) {
                byte[] bytes = new byte[32];
                // Writes the hex digits right-aligned in the 32 bytes and returns the start index.
                // For 1024 that is "400", giving "400\r\n" of five bytes.
                int temp = Utils.intelligentHex(HttpConstants.RESP_BUFFER_SIZE, bytes);
                //the size of BUFFER_CHUNK_SIZE is the size of the buffer size number in HEX + 2 for \r\n
                BUFFER_CHUNK_SIZE = new byte[34 - temp];
                System.arraycopy(bytes, temp, BUFFER_CHUNK_SIZE, 0, 32 - temp);
                BUFFER_CHUNK_SIZE[BUFFER_CHUNK_SIZE.length - 2] = '\r';
                BUFFER_CHUNK_SIZE[BUFFER_CHUNK_SIZE.length - 1] = '\n';
            }
        }
    }

    /**
     * Init the HttpOutputStream with given response where the output at hand belongs to.
     * @param out the source output
     * @param response the response
     */
    private void init(OutputStream out, Response response) {
        this.out = out;
        this.response = response;
        // The timeout grows with the buffer: a bufferSize of 4096 with RESP_BUFFER_SIZE 1024
        // multiplies it by 5.
        timeout = response.responseTimeout;
        if (response.bufferSize == -1) {
            size = HttpConstants.RESP_BUFFER_SIZE;
        } else {
            size = response.bufferSize;
            // Integer division, so any buffer under 1024 bytes keeps a factor of 1.
            timeout *= (1 + size/HttpConstants.RESP_BUFFER_SIZE);
        }
        buf = Buffer.getBuffer(size);
        closed = false;
        toFinishGzip = false;
    }

    /**
     * Clear buffer.
     */
    void clearBuffer() {
        if (buf != null) {
            buf.freeBuffer();
            buf = null;
        }
    }

    /**
     * Sets compression for the current stream.
     * @param hasCompression if set
     * @throws IOException if problem occurs while creating the GZIP.
     */
    public void setCompression(boolean hasCompression) throws IOException {
        closeGZipOutputStream();
        if (hasCompression) {
            if (gzipBuffer == null) {
                // The compressed-byte buffer is kept across calls; only the compressor is
                // recreated.
                gzipBuffer = new ByteArrayOutputStream(size);
            }
            gzipOut = new GZIPOutputStream(gzipBuffer, size);
        } else {
            gzipBuffer = null;
        }
    }

    /**
     * Pooled instances; getInstance must call init before use, because release() clears the
     * response and output.
     */
    static ObjectPool streamPool = new ObjectPool(HttpOutputStream.class, 4, 2, 0);

    /**
     * Get HttpOutputStream instance to work with given response and source output.
     * Take the stream from the pool or create new one if needed.
     * @param out the source output
     * @param response the response
     * @return new instance of HttpOutputStream
     */
    public static HttpOutputStream getInstance(OutputStream out, Response response) {
        HttpOutputStream outt = (HttpOutputStream) streamPool.getObject();
        outt.init(out, response);
        return outt;
    }

    /**
     * Release this stream to the pool.
     */
    public void release() {
        // Gzip state is dropped only when a buffer was held; reset flags clear the rest before the
        // stream returns to the pool.
        if (buf != null) {
            buf.freeBuffer();
            buf = null;
            if (gzipBuffer != null) {
                gzipBuffer = null;
                closeGZipOutputStream();
            }
        }
        toFinishGzip = false;
        doNotFlush = false;
        bytesWritten = 0;
        chunked = false;
        response = null;
        out = null;
        streamPool.releaseObject(this);
    }

    /**
     * Sets buffer.
     * @param bufferSize the buffer size
     * @throws IllegalStateException declared for callers.
     */
    protected void setBufferSize(int bufferSize) throws IllegalStateException {
        size = bufferSize;
        //send the data already buffered before replacing the buffer
        if (buf.len > 0) {
            try {
                flush0();
            } catch (IOException e) {
                HttpActivator.log.error("[HTTP] Error while setting buffer size of HttpOutputStream.", e);
            }
        }
        buf = Buffer.getBuffer(size);
        if (gzipOut != null) {
            closeGZipOutputStream();
            try {
                // The new compressor writes to gzipBuffer. An IOException
                // here leaves gzipOut null.
                gzipOut = new GZIPOutputStream(gzipBuffer, size);
            } catch (IOException ieo) {
            }
        }

        //recalculate the timeout
        timeout = (1 + size / HttpConstants.RESP_BUFFER_SIZE) * response.responseTimeout;
    }

    /**
     * One byte is to be written.
     * {@link  ServletOutputStream#write}.
     * @param b the byte to be written.
     * @throws IOException if occurs.
     */
    public void write(int b) throws IOException {
        // Bytes beyond the declared content length are dropped silently.
        if (closed || (response.contentLength > -1 && bytesWritten == response.contentLength)) {
            return;
        }
        //ok we have an available byte
        buf.buff[buf.len++] = (byte) b;
        bytesWritten++;
        //flush data if ready
        if (buf.len == size) {
            flush0();
        }
    }

    /**
     * The data is to be written.
     * {@link  ServletOutputStream#write}.
     * @param b the data to be written
     * @param off the start offset to write from
     * @param len the length to be written
     * @throws IOException if occurs
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // A write that would pass the content length is dropped as a whole, not truncated.
        if (closed || response.contentLength > -1 && bytesWritten + len > response.contentLength) {
            return;
        }
        //we don't write unexisted data
        if (off >= 0 && off <= b.length && len >= 0 &&
            off + len <= b.length && off + len >= 0) {
            if (len == 0) {
                return;
            }

            int newcount = buf.len + len;
            bytesWritten += len;
            // Fills and flushes whole buffers, then keeps the remainder. Example: size 1024, 1000
            // buffered, 2100 written gives newcount 3100, num 3 and 28 left over.
            if (newcount >= size) {
                //getting the number of iterations with system available buffer
                int num = newcount / size;
                int bytesLeft = newcount % size;
                int bytesCopied = off;
                for (int i = 1; i <= num; i++) {
                    // On the first pass buf.len may be non-zero; the flush in each pass resets
                    // buf.len to 0 for the next.
                    System.arraycopy(b, bytesCopied, buf.buff, buf.len, size - buf.len);
                    bytesCopied += size - buf.len;
                    buf.len = size;
                    flush0();
                }

                if (bytesLeft > 0) {
                    // The remainder is taken from the end of the caller's range.
                    System.arraycopy(b, off + (len - bytesLeft), buf.buff, 0, bytesLeft);
                    buf.len = bytesLeft;
                }
            } else { //safe to copy the whole rest to this buffer
                System.arraycopy(b, off, buf.buff, buf.len, len);
                buf.len += len;
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Reset this stream as it has been just created.
     */
    protected void reset() {
        buf.len = 0;
        bytesWritten = 0;
        if (gzipOut != null) {
            closeGZipOutputStream();
            gzipBuffer.reset();
        }
        toFinishGzip = false;
    }

    /**
     * Return new buffer with data that is currently in the buffer.
     * @return byte array with current buffer's data.
     */
    protected byte[] toByteArray() {
        byte[] newbuf = new byte[buf.len];
        System.arraycopy(buf.buff, 0, newbuf, 0, buf.len);
        return newbuf;
    }

    /**
     * The data size currently in the internal buffer.
     * @return the size.
     */
    protected int size() {
        return buf.len;
    }

    /**
     * Translates data in the buffer into native string.
     * It is not prefered for usage, use toByteArray().
     * @return the data in the buffer.
     */
    public String toString() {
        return buf.getString();
    }

    /**
     * Flushes the buffered data; the underlying stream stays open.
     * @throws IOException if occurs
     * {@link  ServletOutputStream#close}
     */
    public void close() throws IOException {
        // close() only flushes. closed is never set here, so further writes are still accepted;
        // closeIt() closes the socket stream.
        flush0();
    }

    /**
     * Closes itself and the underlying stream.
     * {@link  ServletOutputStream#close}
     * @throws IOException if occurs
     */
    public void closeIt() throws IOException {
        if (closed) {
            return;
        }
        flush0();
        if (gzipOut != null) {
            gzipOut.close();
        }
        out.close();
    }

    /**
     * Flushes the buffered data unless doNotFlush is set.
     * {@link  ServletOutputStream#flush}
     * @throws IOException if occurs
     */
    public void flush() throws IOException {
        if (doNotFlush) {
            return;
        }
        flush0();
    }
    
    /**
     * Writes the headers if not yet committed and the buffered data,
     * compressed and chunked where set, under the response timeout.
     * @throws IOException if occurs
     */
    private void flush0() throws IOException {
        //if it is closed, it's closed:)
        if (closed) {
            return;
        }
        //optional delay before each flush
        long flushTimeOut = HttpActivator.flushTimeOut;
        // A global pause before each flush, and an interrupt is swallowed.
        if (flushTimeOut > 0) {
            try {
                Thread.sleep(flushTimeOut);
            } catch (InterruptedException ex) {
            }
        }
        try {
            try {
                if (timeout > 0) {
                    // Arms timer() to close the connection if the write blocks past the timeout. A
                    // RuntimeException here means the stream was already torn down.
                    ServerManager.timer.notifyAfter(this, timeout, 0);
                }
            } catch (RuntimeException npe) {
                //the stream is closed and the internal out is set to null
                return;
            }
            // Status line and headers go out exactly once, before the first body bytes.
            if (!response.headersCommitted) {
                response.headersCommitted = true;
                response.writeStatusLineAndHeaders(out);
            }
            response.committed = true;
            // With gzip finishing, buf.len can be 0 while the compressor still holds a trailer.
            if (buf.len > 0 || (toFinishGzip && gzipOut != null && bytesWritten > 0)) {
                // We have something that should be sent.
                // With gzip buf.len may be 0 while the compressor still has data to finish.
                if (gzipOut != null) {
                    gzipOut.write(buf.buff, 0, buf.len);

                    if (toFinishGzip) {
                        //finishing writes the rest of the compressed data to gzipBuffer
                        toFinishGzip = false;
                        gzipOut.finish();
                    }

                    // Deflate may hold input without emitting output. A zero-sized chunk must not
                    // be written, because in chunked encoding it would mark the end of the body.
                    if (gzipBuffer.size() == 0) {
                        // Nothing compressed yet, only flush the underlying stream.
                        out.flush();
                        return;
                    }
                }

                if (chunked) {
                    // The chunk size is the size of the compressed data with gzip,
                    // otherwise the number of buffered bytes.
                    if ((gzipOut != null ? gzipBuffer.size() : (buf.len)) == HttpConstants.RESP_BUFFER_SIZE) {
                        //chunk of full buffer size - use the precomputed size line
                        out.write(BUFFER_CHUNK_SIZE);
                    } else {
                        //other sizes - write the hexadecimal size followed by \r\n
                        byte[] bytes = new byte[34];
                        // Hex digits are placed right-aligned before the CRLF; e.g. a size of 26
                        // writes "1a\r\n".
                        bytes[32] = '\r';
                        bytes[33] = '\n';
                        int temp = Utils.intelligentHex(gzipOut != null ? gzipBuffer.size() : buf.len, bytes);
                        out.write(bytes, temp, bytes.length - temp);
                    }
                }
                //write gzip from gzipBuffer
                if (gzipOut != null) {
                    gzipBuffer.writeTo(out);
                } else {
                    out.write(buf.buff, 0, buf.len);
                }
                if (chunked) {
                    out.write(CRLF);
                }
            }
            out.flush();
        } finally {
            // The buffer is cleared even if the write failed, so the same bytes are not sent
            // twice; the timer is always disarmed.
            if (buf != null) {
                buf.len = 0;
                if (gzipOut != null && gzipBuffer.size() > 0) {
                    gzipBuffer.reset();
                }
            }
            try {
                if (timeout > 0) {
                    ServerManager.timer.removeListener(this, 0);
                }
            } catch (RuntimeException npe) {
            }
        }
    }

    /**
     * In the case of chunked (chunked = true) the last
     * zero-length chunk is written, without flushing implicitly.
     * The user must call flush() of the response
     * or the output stream to flush the data.
     * @throws IOException when the last chunk could not be written on the wire.
     */
    public void writeLastChunk() throws IOException {
        if (chunked) {
            try {
                try {
                    if (timeout > 0) {
                        ServerManager.timer.notifyAfter(this, timeout, 0);
                    }
                } catch (RuntimeException npe) {
                    //we are closed. It's late.
                    return;
                }
                // Writes the "0" chunk and the empty trailer; the caller must still flush.
                out.write(LAST_CHUNK);
            } finally {
                try {
                    if (timeout > 0) {
                        ServerManager.timer.removeListener(this, 0);
                    }
                } catch (RuntimeException npe) {
                    //we are closed. It's late.
                }
            }
        }
    }

    /**
     * Returns the underlying OutputStream for the Output stream.
     * @return the underlying OutputStream.
     */
    protected OutputStream getOutput() {
        return out;
    }

    /**
     * Closes the connection when the response timeout passes.
     * {@link  TimerListener#timer}.
     * @param event event identifier.
     */
    public void timer(int event) {
        try {
            if (closed) {
                return;
            }
            HttpActivator.log.error(NLS.fmt("[HTTP] Response timeout passed. Closing connection from {0}", response.request.conn), null);
            // Closing the output and socket unblocks the thread stuck in a write.
            out.close();
            if (response.socket != null) {
                response.socket.close();
            }
        } catch (IOException ioe) {
            if (HttpActivator.LOG_DEBUG) {
                HttpActivator.log.debug(NLS.fmt("[HTTP] Error while closing out {0}", response.request.conn), ioe);
            }
        }
    }

    /**
     * Closes stream safely.
     */
    private void closeGZipOutputStream() {
        if (gzipOut != null) {
            try {
                gzipOut.close();
            } catch (IOException ioe) {
                if (HttpActivator.LOG_DEBUG) {
                    HttpActivator.log.debug(NLS.fmt("[HTTP] Error while closing out {0}", response.request.conn), ioe);
                }
            }
            // Cleared even if close failed, so the compressor is never reused.
            gzipOut = null;
        }
    }

  // Servlet 3.1: the stream only blocks, so it is always ready and takes no write listener.

  public boolean isReady() {
    return true;
  }

  public void setWriteListener(javax.servlet.WriteListener writeListener) {
    throw new IllegalStateException("Non-blocking writes are not supported");
  }
}
