/*
 * Wraps an external command as a transcoding process. The constructor turns the argument list into
 * a command array and builds a MonitoredProcess that drains the command's error stream line by
 * line, echoing lines to standard output only when printing is switched on. getContent reads
 * either from the source URL, with retries, or from the process's standard output. stop closes
 * that output and then destroys the process. The MonitoredProcess reports close and hang events
 * back through the two callback methods.
 */
package com.zalnoren.mbs.services.cameras.transcoder;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Package-private and final, so only code in this package creates these, as the transcoder and
 * demultiplexer do.
 */
final class ExternalTranscodingProcess implements
                                         TranscodingProcess,
                                         MonitoredProcessCallback {

    private final MonitoredProcess process;

    /**
     * The mime type of the transcoded content.
     */
    private final String contentType;

    private final String toString;

    private final Log log;

    /**
     * The source url accessed by the transcoder.
     */
    private final URL url;

    ExternalTranscodingProcess(List args, String contentType, Log log, URL url)
        throws IOException {
        this.contentType = contentType;
        this.log = log;
        this.url = url;
        // Each list element must be a String, or toArray throws ArrayStoreException before any
        // process is created.
        String[] cmdLine = new String[args.size()];
        args.toArray(cmdLine);
        if (log.getLogLevel() >= 4) {
            log.debug("Start transcoding proccess\r\n" + argsToString(cmdLine), null);
        }
        // The text is fixed here from the list, so later changes to the list do not show in
        // toString.
        this.toString = "ExternalTranscodingProcess: " + args;

        // The anonymous subclass supplies monitor(), which reads the error stream one byte at a
        // time until it ends.
        process = new MonitoredProcess(cmdLine, 1000, false, this) {
            private final StringBuffer sb = new StringBuffer();
            
            /* (non-Javadoc)
             * @see com.zalnoren.util.process.MonitoredProcess#monitor()
             */
            protected void monitor() throws java.io.IOException {
                InputStream err = getErrorStream();
                synchronized (sb) {
                    int ch;
                    while ((ch = err.read()) != -1) {
                        switch (ch) {
                        // Either CR or LF ends a line; in a CRLF pair the second char finds an
                        // empty buffer, and trim leaves nothing to print.
                        case '\r':
                        case '\n':
                            String data = sb.toString().trim();
                            if (isPrintOn() && data.length() > 0) {
                                print(data);
                            }
                            // The buffer is cleared after each line, printed or not, so the next
                            // line starts empty.
                            sb.setLength(0);
                            break;
                        default:
                            // Each byte becomes one char, so multi-byte characters are not decoded
                            // as a unit.
                            sb.append((char) ch);
                        }
                    }
                }
            }
        };
        if (isPrintOn() == true) {
            print("Transcoding process started: " + process
                    + "\r\n" + argsToString(cmdLine));
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.process.MonitoredProcessCallback#onCloseHang(com.zalnoren.util.process.MonitoredProcess)
     */
    public void onCloseHang(com.zalnoren.util.process.MonitoredProcess process) {
        // Unlike the other events, a hang is always logged, as a warning, whatever the log level.
        log.warning("Transcoding proccess hanged: " + process, null);
        if (isPrintOn() == true) {
            print("Transcoding proccess hanged: "
                    + process);
        }
    }
    
    /* (non-Javadoc)
     * @see com.zalnoren.util.process.MonitoredProcessCallback#onClose(com.zalnoren.util.process.MonitoredProcess)
     */
    public void onClose(com.zalnoren.util.process.MonitoredProcess process) {
        if (log.getLogLevel() >= 4) {
            log.debug("Transcoding process closed: " + process, null);
        }
        if (isPrintOn() == true) {
            print("Transcoding process closed: " + process);
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#getContent()
     */
    public InputStream getContent() {
        // With a URL, up to 10 attempts are made with 500 ms sleeps after each failure, so about 5
        // seconds of waiting before giving up.
        if (url != null) {
            int current = 0;
            int maxTrys = 10;
            while (current < maxTrys) {
                try {
                    if (log.getLogLevel() >= 4) {
                        log.debug("[" + (current + 1) + "] " +
                                "Process: " + process + " Opening " + url + "... ", null);
                    }
                    URLConnection connection = url.openConnection();
                    InputStream is = connection.getInputStream();
                    if (log.getLogLevel() >= 4) {
                        log.debug("[" + (current + 1) + "] " +
                                "Connection opened " + url, null);
                    }
                    // The first connection that opens is returned at once, and no further attempts
                    // are made.
                    return is;
                } catch (Exception e) {
                    if (log.getLogLevel() >= 4) {
                        log.debug("[" + (current + 1) + "] " +
                                "Connection not opened " + url + ". Reason: " + e.getMessage(), null);
                    }
                    // The counter rises only on failure; an interrupted sleep is ignored and the
                    // loop goes on.
                    current++;
                    try {
                        Thread.sleep(500);
                    } catch (Exception ie) {
                    }
                }
            }
            log.error("Failed to open connection: " + url +
                    " after " + maxTrys + " trys", null);
        }
        // Reached when url is null or all 10 attempts failed; the process's standard output is
        // then the content.
        return process.getInputStream();
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#isRunning()
     */
    public boolean isRunning() {
        return process.isRunning();
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#stop()
     */
    public void stop() {
        if (log.getLogLevel() >= 4) {
            log.debug("Stop transcoding proccess", null);
        }
        if (isPrintOn() == true) {
            print("Stop transcoding proccess: " + process);
        }
        try {
            // Any failure while closing is swallowed so that destroy still runs.
            process.getInputStream().close();
        } catch (Throwable e) {}
        process.destroy(1000);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.cameras.transcoder.TranscodingProcess#getContentType()
     */
    public String getContentType() {
        return contentType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toString;
    }

    /*------------------------------------ utils -------------------------------*/

    public static String argsToString(String[] args) {
        // Arguments are joined with single spaces and no quoting, for logging; an empty array
        // gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
            if (i < args.length - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    private boolean isPrintOn() {
        // The system property is read on every call, and only the text "true", in any case, turns
        // printing on.
        return Boolean.getBoolean("cameras.transcoder.printOn");
    }

    private void print(String msg) {
        System.out.println("[PRINT] " + msg);
    }
}
