package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.zalnoren.mbs.services.cameras.spi.RecordWriter;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * GStreamer implementation of {@code RecordWriter} service. Advertises the functionality by specifying:
 * <ul>
 * <li>{@code type}
 * <li>{@code protocols}
 * <li>{@code containers}
 * </ul>
 * See the description of the above concepts in {@link RecordWriter} service interface description.
 */
public class GStreamerRecordWriter implements RecordWriter {

    /**
     * Protocols that this implementation supports.
     */
    public static final String[] SUPPORTED_PROTOCOLS = { "http", "rtsp" };

    /**
     * Container formats that this implementation supports.
     */
    public static final String[] SUPPORTED_CONTAINERS = { "mkv", "mp4" };

    /**
     * Prefix of the name of the thread that will perform a recording of a video source.
     */
    private static final String THREAD_NAME_PREFIX = "Camera GStreamer recording: ";

    /**
     * Type in registration properties.
     */
    private static final String TYPE = "type";

    /**
     * Gstreamer implementation of record writer in registration properties.
     */
    private static final String GSTREAMER = "gstreamer";

    /**
     * Protocols in registration properties.
     */
    private static final String PROTOCOLS = "protocols";

    /**
     * Containers in registration properties.
     */
    private static final String CONTAINERS = "containers";

    /**
     * Bundle context used to register the service and create the loggers.
     */
    private BundleContext bc;

    /**
     * Registration handle of the service.
     */
    private ServiceRegistration<RecordWriter> reg;

    /**
     * the local path of the gstreamer executable.
     */
    private String executable;

    /**
     * Creation of the <code>GStreamerRecordWriter</code> thanks to the <code>BundleContext</code> and the local path of
     * the Executable.
     * 
     * @param bc
     *            the bundle context.
     * @param executable
     *            the local path of the gstreamerexecutable.
     */
    public GStreamerRecordWriter(final BundleContext bc, final String executable) {
        this.bc = bc;
        this.executable = executable;
    }

    @Override
    public String toString() {
        return "GStreamer RecordWriter";
    }

    /**
     * Registers the service.
     */
    protected void open() {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // This pid equals GStreamerUtils.TRANSCODER_PID_VALUE; both must change together.
        props.put("service.pid", "hg.osgi.fwk.cameras.transcoder.gstreamer"); //$NON-NLS-1$ //$NON-NLS-2$
        props.put(TYPE, GSTREAMER);
        // Protocols and containers are published as String arrays, which callers match against
        // when choosing a writer.
        props.put(PROTOCOLS, SUPPORTED_PROTOCOLS);
        props.put(CONTAINERS, SUPPORTED_CONTAINERS);
        reg = bc.registerService(RecordWriter.class, this, props);
    }

    /**
     * Unregisters the service.
     */
    protected void close() {
        // Safe to call before open() or twice; only the first call after open() unregisters.
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
    }

    @Override
    public RecordWriterProcess startRecord(final int recordType, final Object source, final File target,
                    final Map props, final RecordWriterProcessCallback callback) throws Exception {

        // Each recording gets its own Log created from the bundle context.
        RecordWriterProcessImpl process = new RecordWriterProcessImpl(executable, recordType, source, target, props,
                        callback, new Log(bc));

        // The thread name includes the target, which is "null" when only location and name are
        // given. The process is returned right after the thread starts, before the pipeline runs.
        new Thread(process, THREAD_NAME_PREFIX + target).start();

        return process;
    }

    /**
     * Transform an array of String in a string representation (including spaces).
     * 
     * @param args
     *            the array to transform.
     * 
     * @return the string representation.
     */
    public static String argsToString(final String[] args) {
        StringBuilder sb = new StringBuilder();
        // Elements are joined with a single space and no trailing space, e.g. {"a","b"} gives "a
        // b". An element that has spaces cannot be told apart in the result.
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
            if (i < (args.length - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

}
