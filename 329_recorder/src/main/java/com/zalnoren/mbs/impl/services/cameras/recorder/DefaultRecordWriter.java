/*
 * Publishes a RecordWriter service for storage and file sources and copies a source URL's bytes
 * into a target file on a dedicated thread. The connection and target file are opened by the
 * process constructor on the caller's thread, so a bad source throws from startRecord. Only the
 * copy runs on the new thread, and it reports start, finish or failure through the optional
 * callback. Calling stop closes the streams under the running loop, which is reported as a normal
 * finish.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.spi.RecordWriter;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcessCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DefaultRecordWriter implements RecordWriter {
    /**
     * Published as the service.pid registration property.
     */
    public static final String PID = "com.zalnoren.mbs.cameras.writer.default";
    public static final String WRITER_TYPE = "default";
    public static final String[] SUPPORTED_PROTOCOLS = new String[] { "storage", "file" };
    public static final String[] SUPPORTED_CONTAINERS = new String[] { "jpeg", "mjpeg" };

    private BundleContext bc;
    private ServiceRegistration reg;

    public DefaultRecordWriter(BundleContext bc) {
	this.bc = bc;
    }

    public String toString() {
	return "Default RecordWriter";
    }

    /**
     * Registers this object under the RecordWriter interface, with type, protocols and containers
     * properties that describe what it accepts.
     */
    protected void open() {
	Hashtable props = new Hashtable();
	props.put("service.pid", PID);
	props.put("type", WRITER_TYPE);
	props.put("protocols", SUPPORTED_PROTOCOLS);
	props.put("containers", SUPPORTED_CONTAINERS);
	reg = this.bc.registerService(RecordWriter.class.getName(), this, props);
    }

    /**
     * The null guard makes a repeated close, or a close without open, do nothing.
     */
    protected void close() {
	if (reg != null) {
	    reg.unregister();
	    reg = null;
	}
    }

    /**
     * If opening the source or target fails, the exception escapes here and no thread is started.
     */
    public RecordWriterProcess startRecord(int recordType, Object source, File target, Map props,
	    RecordWriterProcessCallback callback) throws Exception {
	RecordWriterProcessImpl process = new RecordWriterProcessImpl(recordType, source, target, props, callback);
	new Thread(process, "Camera default recording: " + target).start();
	return process;
    }

    class RecordWriterProcessImpl implements RecordWriterProcess, Runnable {

	private int recordType;
	private Object source;
	private File target;
	private Map props;
	private RecordWriterProcessCallback callback;
	/**
	 * Set true when run begins and cleared by stop; the catch in run reads it to tell a
	 * stop-induced read error from a real failure.
	 */
	private boolean running;

	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	/**
	 * Passed to recordStarted; this writer leaves it empty.
	 */
	private Map processProps = null;

	RecordWriterProcessImpl(int recordType, Object source, File target, Map props, RecordWriterProcessCallback callback)
		throws Exception {
	    this.recordType = recordType;
	    this.source = source;
	    this.target = target;
	    this.props = props;
	    this.callback = callback;
	    openConnection();
	}

	/**
	 * A URL source is used as is, a String is parsed, and anything else is parsed from its
	 * toString(); any error is rethrown as a plain Exception carrying only the message.
	 */
	private void openConnection() throws Exception {
	    URLConnection connection = null;
	    try {
		URL sourceURL = null;
		if (source instanceof URL) {
		    sourceURL = (URL) source;
		} else if (source instanceof String) {
		    sourceURL = new URL((String) source);
		} else {
		    sourceURL = new URL(source.toString());
		}
		connection = sourceURL.openConnection();
		connection.connect();
	    } catch (Exception e) {
		throw new Exception("Failed to open connection to: " + source + ". Reason: " + e.getMessage());
	    }

	    processProps = new Hashtable();

	    in = new BufferedInputStream(connection.getInputStream());
	    out = new BufferedOutputStream(new FileOutputStream(target));
	}

	public void run() {
	    running = true;
	    try {
		if (callback != null) {
		    callback.recordStarted(processProps);
		}

		// Copies in 2048-byte chunks until read returns -1 at end of stream.
		byte[] readBuffer = new byte[2048];
		int readBytes = 0;
		while ((readBytes = in.read(readBuffer)) != -1) {
		    out.write(readBuffer, 0, readBytes);
		}
		out.flush();
		// Streams are closed before recordFinished so the file is complete when the callback runs;
		// closes that succeed null the fields, so the finally call skips them.
		closeStreams();
		if (callback != null) {
		    callback.recordFinished();
		}
	    } catch (Exception e) {
		// After stop, the exception from the closed stream counts as a normal finish; otherwise it
		// is reported as a failure.
		if (!running) {
		    if (callback != null) {
			callback.recordFinished();
		    }
		} else {
		    if (callback != null) {
			callback.recordFailed(e);
		    }
		}
	    } finally {
		closeStreams();
	    }
	}

	/**
	 * Runs on the caller's thread; closing the input makes the blocked read in run throw, which
	 * ends the copy loop.
	 */
	public void stop() {
	    running = false;
	    closeStreams();
	}

	/**
	 * Close errors are swallowed, and a field is nulled only when its close succeeds.
	 */
	private void closeStreams() {
	    if (in != null) {
		try {
		    in.close();
		    in = null;
		} catch (Exception e) {
		}
	    }
	    if (out != null) {
		try {
		    out.close();
		    out = null;
		} catch (Exception e) {
		}
	    }
	}
    }
}
