package com.zalnoren.mbs.services.cameras.transcoder;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation for all plux-in transcoders who are
 * executed by an external process.
 *
 * NOTE: thread-safe
 */
public abstract class ExternalExecutableTranscoder implements Transcoder {

    /**
     * Configuration property "demux" flag.
     */
    public static final String DEMUX_ENABLED_KEY     = "demux_enabled";

    /**
     * Configuration property "demultiplexer buffer size" in Kbytes.
     */
    public static final String DEMUX_BUFFER_KEY      = "demux_buffer";

    /**
     * Configuration property "demultiplexer pipe buffer size" in Kbytes.
     */
    public static final String DEMUX_PIPE_BUFFER_KEY = "demux_pipe_buffer";

    protected final Log log;

    /**
     * Map to hold [demuxer key, demultiplexer] pairs.
     */
    private final Map active;

    /**
     * Synchronize active demultiplesers access.
     */
    private final Object sync = new Object();

    /**
     * The current configuration properties.
     */
    protected Dictionary configProperties;

    /**
     *
     * @param log   the log
     */
    protected ExternalExecutableTranscoder(Log log) {
        this.log = log;
        this.active = new HashMap();
    }

    /**
     * Sets the current configuration properties.
     *
     * @param configProperties the configuration properties
     */
    public void setConfigurationProperties(Dictionary configProperties) {
        log.info("Transcoder configuration updated: " + configProperties);
        this.configProperties = configProperties;
    }

    /**
     * Request a new external process to transcode the content of the given url.
     *
     * @param args          the process command line arguments
     * @param contentType   the content type
     * @param url           the source URL accessed by the transcoder
     * @return
     * @throws IOException
     */
    protected TranscodingProcess run(List args, String contentType, URL url)
        throws IOException {
        // Evaluated outside the lock, so a concurrent configuration update may take effect only on
        // the next request.
        boolean demuxerEnabled = isDemuxerEnabled();

        if (log.getLogLevel() >= 4) {
            log.debug("External process request. Demuxer enabled: " + demuxerEnabled
                + ". Command line\r\n" + args, null);
        }

        if (demuxerEnabled == true) {
            // Lookup, creation and client registration happen under one lock so two requests with
            // equal keys share one demuxer.
            synchronized (sync) {
                String demuxerKey = createDemuxerKey(args);
                if (log.getLogLevel() >= 4) {
                    log.debug("Search for active demuxer[" + demuxerKey + "]", null);
                }
                Demultiplexer demux = (Demultiplexer) active.get(demuxerKey);
                if (demux == null) {
                    if (log.getLogLevel() >= 4) {
                        log.debug("Not found active demuxer.", null);
                    }
                    demux = new Demultiplexer(this, demuxerKey,
                        log, args, contentType, url, configProperties);
                    if (log.getLogLevel() >= 4) {
                        log.debug("Add active demuxer[" + demuxerKey + "]", null);
                    }
                    active.put(demuxerKey, demux);
                } else {
                    if (log.getLogLevel() >= 4) {
                        log.debug("Found active demuxer.", null);
                    }
                }
                return demux.createTranscodingProcess();
            }
        }
        // With demuxing off every request gets its own external process.
        return new ExternalTranscodingProcess(args, contentType, log, url);
    }

    /**
     * @param demuxerKey    the demultiplexer key to remove
     */
    protected void removeActiveDemuxer(String demuxerKey) {
        synchronized (sync) {
            if (log.getLogLevel() >= 4) {
                log.debug("Remove active demuxer[" + demuxerKey + "]", null);
            }
            active.remove(demuxerKey);
        }
    }

    /*------------------------------------- private ------------------------------*/

    /**
     * Creates a demultiplexer key from given process arguments.
     *
     * @param args  the process arguments
     * @return      the created demultiplexer key
     */
    private String createDemuxerKey(List args) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < args.size(); i++) {
            String arg = (String)args.get(i);
            // Text from "dst=:" onwards is ignored, so commands that differ only in destination
            // share a key; e.g. args "a" and "b dst=:x" give "<hash of a>_<hash of b >".
            int index = arg.indexOf("dst=:");
            if (index != -1) {
                arg = arg.substring(0, index);
            }
            // Keys are built from string hash codes, so two different argument lists can collide
            // and be served by one demuxer.
            sb.append(arg.hashCode());
            if (i + 1 < args.size()) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * True if the demultiplexer is enabled to handle runnings processes.
     *
     * @return true if demultiplexer is enabled
     */
    private boolean isDemuxerEnabled() {
        if (configProperties == null) {
            return false;
        }
        Object o = configProperties.get(ExternalExecutableTranscoder.DEMUX_ENABLED_KEY);
        // The flag must be a Boolean object; any other type, including the string "true", disables
        // demuxing.
        if (o instanceof Boolean) {
            return ((Boolean)o).booleanValue();
        }
        return false;
    }
}
