package com.hg.osgi.fwk.cameras.transcoder.commands;

import com.hg.osgi.fwk.cameras.transcoder.gstreamer.GStreamerRecordWriter;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command used to test the implementation of the gstreamerRECORDWriter directly.
 */
public class GStreamerRecordCommands extends AnnotatedCommands {

    /**
     * The logger.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The current record process.
     */
    private RecordWriterProcess recordWriterProcess = null;

    /**
     * The gstreamerRecord Writer to test.
     */
    private GStreamerRecordWriter serviceProvider;

    /**
     * Default constructor.
     * 
     * @param bc
     *            the OSGI context.
     * @param gstreamerRecordCommands
     *            the GStreamerRecordWriter.
     */
    public GStreamerRecordCommands(final BundleContext bc, final GStreamerRecordWriter gstreamerRecordCommands) {
        // The command group is registered under the name "gstreamerrecord"; its commands are only
        // reachable after register() is called by the owner.
        super(bc, "gstreamerrecord",
                        "Group of command used for interactions with the GStreamer version of the camera recording service.");
        this.serviceProvider = gstreamerRecordCommands;

    }

    /**
     * Start to record the source set in parameters.
     * 
     * @param source
     *            the source to record (http, rtsp).
     * @param container
     *            the destination container.
     * @param location
     *            the destination folder.
     * @param name
     *            the destination file name.
     */
    @Command(description = "Start to record the source set in parameters.")
    public void startRecord(
                    @Option(name = "source", description = "The url of the stream to record.", def = "") final String source,
                    @Option(name = "container", description = "The destination container (must be mkv for now).", def = "") final String container,
                    @Option(name = "location", description = "The destination folder.", def = "") final String location,
                    @Option(name = "name", description = "The destination file name.", def = "") final String name) {
        // A source without "://" is rejected here because the protocol is cut from the text before
        // it below.
        if ((source == null) || source.isEmpty() || !source.contains("://") || (container == null)
                        || container.isEmpty() || (location == null) || location.isEmpty() || (name == null)
                        || name.isEmpty()) {
            // Any missing or empty option only logs the expected usage; nothing is started.
            logger.info("-source -container -location -name");
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("url.protocol", source.substring(0, source.indexOf("://")));
            params.put("record.container", container);
            params.put("record.location", location);
            params.put("record.name", name);
            try {
                // Record type 0, a null target and a null callback are passed, so the file path
                // comes only from location and name. A second start replaces the held process, and
                // the earlier one can then no longer be stopped from here.
                recordWriterProcess = serviceProvider.startRecord(0, source, null, params, null);
                logger.info("Start recording");
            } catch (final Exception e) {
                logger.error("An error occured during the source recording.", e);
            }
        }
    }

    /**
     * Stop the current record.
     * 
     */
    @Command(description = "Stop the current record.")
    public void stopRecord() {
        // Does nothing if no record was ever started or the last start threw.
        if (recordWriterProcess != null) {
            recordWriterProcess.stop();
        }
    }
}
