package com.zalnoren.mbs.services.cameras.transcoder;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * One client's view of a shared demultiplexed stream, delivered through a pipe the reader thread
 * writes into.
 */
public class SingleTranscodingProcess implements TranscodingProcess {

    private final Log log;

    private final Demultiplexer demultiplexer;

    /**
     * The mime type of the transcoded content.
     */
    private final String contentType;

    /**
     * Piped input stream to be used for reading.
     */
    private PipedInputStream pin = null;

    /**
     * Piped output stream to be used for writing.
     */
    private PipedOutputStream pout = null;

    /**
     * True if this single processes is closed.
     */
    private boolean closed;

    /**
     * Piped output stream buffer size in Kbytes.
     */
    private final int pipeBuffer;

    /**
     * Single transcoding process is feeded by a demultiplexer;
     *
     * @param log          the log
     * @param demultiplexer the demultiplexer
     * @param contentType   the content type
     * @throws IOException
     */
    public SingleTranscodingProcess(Log log, Demultiplexer demultiplexer,
                                    String contentType, int pipeBuffer) throws IOException {
        this.log = log;
        this.demultiplexer = demultiplexer;
        this.contentType = contentType;
        this.pout = new PipedOutputStream();
        this.pipeBuffer = pipeBuffer;
        // The pipe uses the configured pipe buffer size in Kbytes, or PipedInputStream's default
        // capacity when none is configured.
        this.pin = pipeBuffer > 0 ? new PipedInputStream(pout, pipeBuffer * 1024)
                : new PipedInputStream(pout);
        this.closed = false;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#getContent()
     */
    public InputStream getContent() {
        return pin;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#getContentType()
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the size in Kbytes of the output pipe buffer.
     *
     * @return the size in Kbytes of the output pipe buffer
     */
    public int getPipeBuffer() {
        return pipeBuffer;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#isRunning()
     */
    public boolean isRunning() {
        return demultiplexer.isRunning();
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#stop()
     */
    public void stop() {
        stop(true);
    }

    /**
     * @see    stop
     * @param external
     */
    protected void stop(boolean external) {
        if (closed == true) {
            return;
        }
        // true when the client stops itself, so the demuxer is told to detach it; false when the
        // demuxer stops it and already manages its list.
        if (external == true) {
            demultiplexer.stopSingleTranscodingProcess(this);
        }
        // Set before closing the pipe so a concurrent write returns instead of failing on a closed
        // stream.
        closed = true;
        try {
            pout.close();
        } catch (Exception e) {
        }
        try {
            pin.close();
        } catch (Exception e) {
        }
        pin = null;
        pout = null;
    }

    /**
     * Writes data to this single transcoding process. If an error occurs
     * while writing, this process will be stopped.
     *
     * @param b
     * @param off
     * @param len
     */
    protected void write(byte[] b, int off, int len) {
        if (closed == true) {
            return;
        }
        try {
            // Blocks while the pipe is full, so a slow reader stalls the shared reader thread and
            // every other client.
            pout.write(b, off, len);
        } catch (Exception e) {
            if (log.getLogLevel() >= 4) {
                log.debug("Error writing to single process. Reason: " + e.getMessage(), e);
            }
            // A failed write, e.g. after the reader closed its end, detaches this client so it
            // stops receiving data.
            stop();
        }
    }
}
