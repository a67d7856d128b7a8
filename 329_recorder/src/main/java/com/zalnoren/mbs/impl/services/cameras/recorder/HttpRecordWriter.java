/*
 * Publishes a RecordWriter service for http sources and records an HTTP stream into a file on a
 * worker thread. Unlike the default writer, startRecord only starts the thread: the GET request,
 * the status check and the stream setup all happen inside run. Connection errors therefore reach
 * the callback as recordFailed rather than being thrown. The run thread and stop share the running
 * and connected flags and the process monitor, so a stop that lands before the streams open aborts
 * the setup cleanly. A stop after that ends the copy as a normal finish.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.spi.RecordWriter;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcess;
import com.zalnoren.mbs.services.cameras.spi.RecordWriterProcessCallback;
import com.zalnoren.mbs.services.cameras.util.HttpStreamRequest;
import com.zalnoren.mbs.services.cameras.util.HttpStreamResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class HttpRecordWriter implements RecordWriter {

    /**
     * Published as the service.pid registration property.
     */
    public static final String PID = "com.zalnoren.mbs.cameras.writer.http";
    public static final String WRITER_TYPE = "http";
    public static final String[] SUPPORTED_PROTOCOLS = new String[] { "http" };
    public static final String[] SUPPORTED_CONTAINERS = new String[] { "jpeg", "bmp", "mjpeg" };

    private BundleContext bc;
    private ServiceRegistration reg;

    public HttpRecordWriter(BundleContext bc) {
	this.bc = bc;
    }

    public String toString() {
	return "HTTP RecordWriter";
    }

    /**
     * Registers the same way as the default writer but advertises the http protocol and also the
     * bmp container.
     */
    protected void open() {
	Hashtable props = new Hashtable();
	props.put("service.pid", PID);
	props.put("type", WRITER_TYPE);
	props.put("protocols", SUPPORTED_PROTOCOLS);
	props.put("containers", SUPPORTED_CONTAINERS);
	reg = this.bc.registerService(RecordWriter.class.getName(), this, props);
    }

    protected void close() {
	if (reg != null) {
	    reg.unregister();
	    reg = null;
	}
    }

    /**
     * Returns before any network activity, so a bad source never throws here.
     */
    public RecordWriterProcess startRecord(int recordType, Object source, File target, Map props,
	    RecordWriterProcessCallback callback) throws Exception {
	RecordWriterProcessImpl process = new RecordWriterProcessImpl(recordType, source, target, props, callback);
	new Thread(process, "Camera HTTP recording: " + target).start();
	return process;
    }

    class RecordWriterProcessImpl implements RecordWriterProcess, Runnable {

	private int recordType;
	private Object source;
	private File target;
	private Map props;
	private RecordWriterProcessCallback callback;
	/**
	 * Starts true so a stop that comes before the worker opens the connection is detected in
	 * openConnection.
	 */
	private volatile boolean running = true;

	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	private Map processProps = null;

	private HttpStreamResponse httpResponse = null;
	/**
	 * Set only after both streams exist; before that, run reports any exception as a failure even
	 * if stop was called.
	 */
	private boolean connected;

	RecordWriterProcessImpl(int recordType, Object source, File target, Map props, RecordWriterProcessCallback callback)
		throws Exception {
	    this.recordType = recordType;
	    this.source = source;
	    this.target = target;
	    this.props = props;
	    this.callback = callback;
	}

	private void openConnection() throws Exception {
	    HttpStreamRequest httpRequest = null;
	    try {
		URL sourceURL = null;
		if (source instanceof URL) {
		    sourceURL = (URL) source;
		} else if (source instanceof String) {
		    sourceURL = new URL((String) source);
		} else {
		    sourceURL = new URL(source.toString());
		}
		String username = null;
		String password = null;
		String userInfo = sourceURL.getUserInfo();
		// User info is split at the first colon: "cam:secret" gives "cam" and "secret", "a:b:c"
		// gives "a" and "b:c", and "cam" with no colon gives index 3, so the password is "".
		if (userInfo != null) {
		    int index = userInfo.indexOf(":");
		    // user info without a password
		    if (index < 0) {
			index = userInfo.length();
		    }
		    username = userInfo.substring(0, index);
		    password = "";
		    if (index < userInfo.length()) {
			password = userInfo.substring(index + 1, userInfo.length());
		    }
		}
		// Without user info, the username and password stay null.
		httpRequest = new HttpStreamRequest(sourceURL, username, password);
		httpRequest.setMethod("GET");
		httpRequest.addRequestHeader("User-agent", "cameras-recorder");
		httpResponse = httpRequest.sendRequest();
	    } catch (Exception e) {
		// The request is closed on failure, and the cause is reduced to its message in the
		// rethrown Exception.
		if (httpRequest != null) {
		    try {
			httpRequest.close();
		    } catch (Exception e1) {
		    }
		}
		throw new Exception("Failed to open connection to: " + source + ". Reason: " + e.getMessage());
	    }
	    // Only 200 is accepted, so a 401 or a 302 throws with its code; the open response is
	    // closed later by closeStreams in run's finally.
	    int responseCode = httpResponse.getCode();
	    if (responseCode != 200) {
		throw new Exception("Connection to: " + source + " failed. HTTP response code: " + responseCode);
	    }

	    String contentType = httpResponse.getHeaderValue("Content-Type");
	    // A caller-supplied record.container overrides the one derived from Content-Type; props
	    // must be non-null or this throws, which is reported as a failure.
	    String container = (String) props.get("record.container");
	    if (container == null) {
		container = getContainer(contentType);
	    }

	    // Only non-null values are stored because Hashtable rejects null values.
	    processProps = new Hashtable();
	    if (contentType != null) {
		processProps.put("record.contentType", contentType);
	    }
	    if (container != null) {
		processProps.put("record.container", container);
	    }

	    // This monitor is shared with stop: either stop ran first and the check below aborts, or
	    // the streams are opened and connected is set before stop can close them.
	    synchronized (this) {
		if (!running) {
		    throw new Exception("Recording of: " + source + " was stopped before the connection was opened");
		}
		in = new BufferedInputStream(httpResponse.getInputStream());
		out = new BufferedOutputStream(new FileOutputStream(target));
		connected = true;
	    }
	}

	/**
	 * jpeg and bmp need an exact match, while multipart/x-mixed-replace is matched as a prefix so
	 * a trailing boundary parameter still maps to mjpeg; anything else, or null, gives null and no
	 * container property.
	 */
	private String getContainer(String contentType) {
	    if ("image/jpeg".equals(contentType)) {
		return "jpeg";
	    } else if ("image/bmp".equals(contentType)) {
		return "bmp";
	    } else if (contentType != null && contentType.startsWith("multipart/x-mixed-replace")) {
		return "mjpeg";
	    }
	    return null;
	}

	public void run() {
	    try {
		openConnection();

		if (callback != null) {
		    callback.recordStarted(processProps);
		}

		byte[] readBuffer = new byte[2048];
		int readBytes = 0;
		while ((readBytes = in.read(readBuffer)) != -1) {
		    out.write(readBuffer, 0, readBytes);
		}
		out.flush();
		// Streams and the response are closed before recordFinished so the file is complete when
		// the callback runs.
		closeStreams();
		if (callback != null) {
		    callback.recordFinished();
		}
	    } catch (Exception e) {
		// The outcome has three cases: a failure before connecting, a stop after connecting that
		// counts as finished, or a real failure while copying.
		if (!connected) {
		    if (callback != null) {
			callback.recordFailed(e);
		    }
		} else if (!running) {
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
	 * Synchronized with the stream setup in openConnection; closing the input makes the worker's
	 * blocked read throw.
	 */
	public synchronized void stop() {
	    running = false;
	    closeStreams();
	}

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
	    // Unlike the streams, the response field is nulled whether or not its close succeeds.
	    if (httpResponse != null) {
		try {
		    httpResponse.close();
		} catch (Exception e) {
		}
		httpResponse = null;
	    }
	}
    }
}
