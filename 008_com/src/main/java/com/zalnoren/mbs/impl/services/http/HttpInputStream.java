package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * Input stream with the same functions
 * available as {@link javax.servlet.ServletInputStream} plus
 * internal use in Interface HTTP service implementation.
 */
final class HttpInputStream extends ServletInputStream {

    /**
     * The input stream where read from.
     */
    private InputStream in;
    
    /**
     * It holds how many bytes left to be read.
     * If = -1 then read till connection close or till last zero-sized chunk.
     */
    private int len = -1;
    
    /**
     * How many bytes read by this stream.
     */
    private int read = 0;
    
    /**
     * Buffer where read bytes are extracted.
     */
    private Buffer buffer;
    
    /**
     * The reading position in the buffer.
     */
    private int off = 0;
    
    /**
     * The bytes that are valid in the buffer - number of bytes read on the last read.
     */
    private int buffValidBytes = 0;
    
    /**
     * Init.
     * @param inputstream the input stream
     * @param length the len
     */
    public HttpInputStream(InputStream inputstream, int length) {
        in = inputstream;
        // A length of -1 means the request body has no declared length, and reads go straight to
        // the underlying stream.
        len = length;
        //note that if len = -1 then we have chunked request and we don't initialize the buffer
        if (len > -1) {
            // Buffer no larger than the body: a 10-byte body gets a 10-byte buffer, a 5000-byte
            // body gets REQ_BUFFER_SIZE (1024). A length of 0 asks for a zero-sized buffer.
            buffer = Buffer.getBuffer(Math.min(HttpConstants.REQ_BUFFER_SIZE, len));
        }
    }
    
    /**
     * Read one byte.
     * @return the read byte in the first low bits and the
     * other are zeros. -1 if there is no more to read.
     * @throws IOException if exception occurs
     * {@link  ServletInputStream#read}
     */
    public final int read() throws IOException {
        // Buffered path, used when a content length is known.
        if (buffer != null) {
            int bufResult = ensureBufferIsFull();
            return bufResult != -1 ? (buffer.buff[off++] & 0xff) : -1;
        } else {
            //we have only content-length request
            if (read == len) {
                return -1;
            }
            
            try {
                return in.read();
            } finally {
                // Counted even when in.read() returns -1 or throws, so read can pass len.
                read++;
            }
        }
    }
    
    /**
     * Ensure the buffer is full of available bytes to be read.
     * @return how many bytes in buffer. 
     * -1 if no more bytes.
     * @throws IOException if exception occurs
     */
    private final int ensureBufferIsFull() throws IOException {
        // Refill only once every valid byte has been consumed.
        if (off >= buffValidBytes) {
            if (read == len) {
                //no more bytes to be read in the current request
                return -1;
            }
            // Never ask for more than the declared remainder, so bytes of the next pipelined
            // request are left unread on the connection.
            buffValidBytes = in.read(buffer.buff, 0, Math.min(len - read , buffer.buff.length));
            off = 0;
            if (buffValidBytes == -1) {
                return -1;
            }
            read += buffValidBytes;
        }
        return buffValidBytes;
    }
    
    /**
     * Read bytes into the given buffer.
     * @param b byte buffer.
     * @return number of bytes read or -1 if end of stream.
     * @throws IOException if occure.
     */
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    /**
     * {@link  ServletInputStream#read}.
     */
    public final int read(byte[] b, int offset, int len) throws IOException {
        if (buffer == null) {
            return in.read(b, offset, len);
        }
        // Checked before copying, so a bad range fails with no partial copy. Negative values are
        // not rejected here.
        if (offset + len > b.length) {
            throw new ArrayIndexOutOfBoundsException(
                NLS.fmt("Length: {0}, offset: {1}, exceed buffer length {2}.",
                        Integer.toString(len), Integer.toString(offset), Integer.toString(b.length))
                      );
        }
        int copied = 0;
        while (len > 0) {
            int bufferResult = ensureBufferIsFull();
            // A short read returns what was copied so far; -1 is returned only when nothing was
            // copied.
            if (bufferResult == -1) {
                //no more bytes
                return copied == 0 ? -1 : copied;
            }
            //copy bytes - copy maximum of len bytes unless there is less in the buffer
            int bytesToCopy = Math.min(buffValidBytes - off, len);
            System.arraycopy(buffer.buff, off, b, offset, bytesToCopy);
            //update parameters of read
            len -= bytesToCopy;
            copied += bytesToCopy;
            //updates parameters of buffer
            off += bytesToCopy;
            offset += bytesToCopy;
        }
        return copied;
    }

    /**
     * Get number of available read.
     * @return the number of read
     * @throws IOException if exception occurs
     */
    public final int available() throws IOException {
        int av = in.available();
        // With no declared length, the underlying count is returned unchanged.
        if (av == 0 || len <= -1) {   //chunked
            return av;
        } else { // request brought size
            // Adds the bytes still buffered, then caps the total at the remainder of the body,
            // e.g. len 100, read 90, 30 available gives 10.
            av += (buffValidBytes - off);
            return av > (len - read) ? (len - read) : av;
        }
    }
    
    /**
     * Unread bytes.
     * @return unread bytes
     */
    public final int remaining() {
        try {
            // With no declared length this falls back to available(), and -1 if that throws.
            return (len == -1) ? available() : len - read;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Close stream.
     * @throws IOException if exception occurs
     * {@link  ServletInputStream#close}
     */
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            if (buffer != null) {
                // Returned to the buffer pool and dropped, so a second close does not free it
                // twice.
                buffer.freeBuffer();
                buffer = null;
            }
        }
    }

    // Servlet 3.1: the stream only blocks, so it is always ready and takes no read listener.

    /** True once a body of known length has been read to its end. */
    public boolean isFinished() {
        return len > -1 && read == len && off >= buffValidBytes;
    }

    public boolean isReady() {
        return true;
    }

    public void setReadListener(javax.servlet.ReadListener readListener) {
        throw new IllegalStateException("Non-blocking reads are not supported");
    }
}
