package com.zalnoren.mbs.services.cameras.transcoder;

import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

/**
 * Reads the output of one external transcoding process on its own thread and copies every chunk to
 * each attached SingleTranscodingProcess, so several clients with the same command line share one
 * process.
 */
public class Demultiplexer implements Runnable {

    private final Log log;

    /**
     * Command line to start the external process.
     */
    private final List args;

    /**
     * The mime type of the transcoded content.
     */
    private final String contentType;

    /**
     * The source url accessed by the transcoder.
     */
    private final URL url;

    private final ExternalExecutableTranscoder transcoder;

    private ExternalTranscodingProcess externalProcess;

    /**
     * Synchronized list; createTranscodingProcess is reached under the transcoder's lock,
     * but stopSingleTranscodingProcess runs on the caller's thread while run() iterates, so
     * the copy loop works on a snapshot.
     */
    private final List processes; //[SingleTranscodingProcess]

    /**
     * True if this demultiplexer is running.
     */
    private boolean running = false;

    /**
     * Key of this demultiplexer.
     */
    private final String demuxerKey;

    private final Dictionary configProperties;

    private Thread thread = null;

    /**
     * Size in Kbytes of demultiplexer's read buffer.
     */
    private static final int DEFAULT_DEMUX_BUFFER = 8;

    /**
     * Size in Kbytes of demultiplexer's write pipe buffer.
     */
    private static final int DEFAULT_DEMUX_PIPE_BUFFER = 8;

    /**
     * Size in Kbytes of demultiplexer's read buffer.
     */
    private final int bufferSize;

    /**
     * Size in Kbytes of demultiplexer's write pipe buffer.
     */
    private final int pipeBufferSize;

    private final String threadName;

    /**
     * Create a new demultiplexer instance.
     *
     * @param transcoder    the transcoder associated with this instance
     * @param key           the instace's key
     * @param log           the log
     * @param args          the arguments
     * @param contentType   the content type
     * @param url           the url
     * @param configProperties the demutiplexer's configuration properties
     */
    public Demultiplexer(ExternalExecutableTranscoder transcoder, String key,
    		             Log log, List args, String contentType, URL url, Dictionary configProperties) {
        this.transcoder = transcoder;
        this.demuxerKey = key;
        this.log = log;
        this.args = args;
        this.contentType = contentType;
        this.url = url;
        this.processes = Collections.synchronizedList(new ArrayList());
        this.configProperties = configProperties;
        this.bufferSize = getDemuxBuffer();
        this.pipeBufferSize = getPipeDemuxBuffer();
        // args must hold at least one element or this throws; the first element names the thread,
        // and hashCode keeps names of demuxers for the same executable distinct.
        this.threadName = "Demultiplexer: " + args.get(0) + " " + hashCode();

        if (log.getLogLevel() >= 4) {
            log.debug("Create demuxer[" + this.hashCode() + "]", null);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        running = true;
        if (log.getLogLevel() >= 4) {
            log.debug("Starting demuxer[" + this.hashCode() + "] thread", null);
        }

        // Sizes are configured in Kbytes, so the default of 8 gives an 8192 byte read buffer; a
        // zero or negative configured value yields an empty or invalid array.
        byte[] buffer = new byte[bufferSize * 1024];
        BufferedInputStream bis = null;
        try {
            // getContent may retry opening the URL for about five seconds before falling back to
            // the process's stdout, so the thread can block here first.
            bis = new BufferedInputStream(externalProcess.getContent());

            int read = 0;
            while ((read = bis.read(buffer, 0, buffer.length)) != -1) {
                // Checked after each read so that stopExternalTranscodingProcess, which clears the
                // flag, ends the loop at the next chunk rather than mid-broadcast.
                if (running == false) {
                    break;
                }
                // Loop over a snapshot: a writer that fails calls stop(), which removes itself
                // from the live list without disturbing this chunk's iteration.
                Object[] current = processes.toArray();
                for (int i = 0; i < current.length; i++) {
                    SingleTranscodingProcess single = (SingleTranscodingProcess) current[i];
                    single.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            // Errors after a deliberate stop are expected because the stream was closed under us,
            // so only errors while still running are logged.
            if (running && log.getLogLevel() >= 4) {
                log.debug("Error reading from external process. Reason: "
                    + e.getMessage(), null);
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {}
            }
        }

        // Only an unrequested end of stream stops the remaining clients; if the demuxer was
        // already stopped, close() would find no process and nothing left to do.
        if (running == true) {
            close();
        }
        running = false;

        if (log.getLogLevel() >= 4) {
            log.debug("Demuxer[" + this.hashCode() + "] " +
            		"thread finished.", null);
        }
    }

    /**
     * Request transcoding process.
     *
     * @return the transcoding process
     * @throws IOException if an I/O error occurs
     */
    protected TranscodingProcess createTranscodingProcess()
        throws IOException {
        SingleTranscodingProcess single =
            new SingleTranscodingProcess(log, this, contentType, pipeBufferSize);
        if (log.getLogLevel() >= 4) {
            log.debug("Adding process[" + single.hashCode()
                + "] to demuxer[" + this.hashCode() + "]", null);
        }
        // The first client starts the external process and reader thread; later clients just join
        // the running stream and see data only from their join point on.
        processes.add(single);
        if (processes.size() == 1) {
            try {
                startExternalTranscodingProcess();
            } catch (IOException io) {
                log.error("Unable to start external transcoding process.", io);
                // On start failure the half-created client is rolled back so the list stays empty
                // and a later request retries the start.
                single.stop(false);
                processes.remove(single);
                throw io;
            } catch (Throwable t) {
                log.error("Unable to start external transcoding process.", t);
                single.stop(false);
                processes.remove(single);
                // Non-I/O failures are rethrown unchecked since the method declares only
                // IOException.
                throw new IllegalArgumentException(t.getMessage());
            }
        } else {
            changeThreadName(processes.size());
        }
        return single;
    }

    /**
     * Stops the given single transcoding process.
     *
     * @param single     the single transcoding process to stop
     */
    protected void stopSingleTranscodingProcess(SingleTranscodingProcess single) {

        // Once stopped, the demuxer no longer tracks clients, so removal is skipped; close() stops
        // them itself.
        if (running == false) {
            return;
        }

        boolean ok = processes.remove(single);
        if (ok == true) {
            if (log.getLogLevel() >= 4) {
                log.debug("Removed process[" + single.hashCode()
                    + "] form demuxer[" + this.hashCode() + "]", null);
            }
            changeThreadName(processes.size());
            // The last client leaving stops the shared external process and unregisters this
            // demuxer.
            if (processes.isEmpty() == true) {
                stopExternalTranscodingProcess();
            }
        }
    }

    /**
     * True if the external process of this demultiplexer is running.
     *
     * @return true if the external process is running
     */
    protected boolean isRunning() {
        if (externalProcess == null) {
            return false;
        }
        return externalProcess.isRunning();
    }

    /*---------------------------------- private --------------------------*/

    /**
     * Starts the external transcoding process.
     *
     * @throws IOException
     */
    private void startExternalTranscodingProcess() throws IOException {
        // Guards against starting a second process and thread while the reader is running.
        if (running == true) {
            return;
        }
        externalProcess = new ExternalTranscodingProcess(args, contentType, log, url);
        thread = new Thread(this, threadName);
        thread.start();
    }

    /**
     * Changes the name of thread of this demultiplexer.
     *
     * @param counter  the counter
     */
    private void changeThreadName(int counter) {
        if (running == false || thread == null) {
            return;
        }
        try {
            thread.setName(threadName + "/" + counter);
        } catch (Exception e) {
            // Can occurs on some platforms or security restrictions!!!
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Stops external transcoding process.
     *
     * NOTE: not synchronized on demultiplexer!!!
     */
    private void stopExternalTranscodingProcess() {
        if (externalProcess == null) {
            return;
        }
        // Cleared before stopping so that the reader loop and its error handler treat the
        // resulting stream failure as a normal shutdown.
        running = false;
        try {
            externalProcess.stop();
        } catch (Exception e) {
            if (log.getLogLevel() >= 4) {
                log.debug("Removed process[" + this.hashCode() + "]", null);
            }
        }
        externalProcess = null;
        // Unregistering lets the next request with the same key create a fresh demuxer instead of
        // joining a dead one.
        transcoder.removeActiveDemuxer(demuxerKey);
    }

    /**
     * Cleanup and prevent future requests for SingleTranscodingProcesses..
     */
    private void close() {
        // The process is stopped first so no more data arrives while the clients' pipes are being
        // closed.
        stopExternalTranscodingProcess();

        for (int i = 0; i < processes.size(); i++) {
            SingleTranscodingProcess single = (SingleTranscodingProcess) processes.get(i);
            if (log.getLogLevel() >= 4) {
                log.debug("Stop process[" + single.hashCode()
                    + "] form demuxer[" + this.hashCode() + "]", null);
            }
            single.stop(false);
        }
    }

    /**
     * Get the size in Kbytes of demultiplexer's read buffer.
     */
    private int getDemuxBuffer() {
        if (configProperties == null) {
            return DEFAULT_DEMUX_BUFFER;
        }
        Object o = configProperties.get(ExternalExecutableTranscoder.DEMUX_BUFFER_KEY);
        // Only Number values count; a size given as a string falls back to the default.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return DEFAULT_DEMUX_BUFFER;
    }

    /**
     * Get the size in Kbytes of demultiplexer's write pipe buffer.
     */
    private int getPipeDemuxBuffer() {
        if (configProperties == null) {
            return DEFAULT_DEMUX_PIPE_BUFFER;
        }
        Object o = configProperties.get(ExternalExecutableTranscoder.DEMUX_PIPE_BUFFER_KEY);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return DEFAULT_DEMUX_PIPE_BUFFER;
    }
}
