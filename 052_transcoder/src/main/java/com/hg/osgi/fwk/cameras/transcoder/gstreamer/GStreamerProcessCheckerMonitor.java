package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Monitors the GStreamer process started to check the executable, and collects what it writes on
 * its standard output and standard error streams into the given buffer.
 */
public class GStreamerProcessCheckerMonitor extends MonitoredProcess {

	/**
	 * Receives the output of the process.
	 */
	private final StringBuilder output;

	/**
	 * Constructs new <code>GStreamerProcessCheckerMonitor</code>.
	 *
	 * @param cmd the command and its arguments
	 * @param monDelay the monitoring delay
	 * @param runGC <code>true</code> to perform garbage collection when finish processing
	 * @param monitorCallback the callback told when the process ends, or <code>null</code>
	 * @param output receives the output of the process
	 * @throws IOException if the command cannot be started
	 */
	public GStreamerProcessCheckerMonitor(String[] cmd, long monDelay, boolean runGC,
			MonitoredProcessCallback monitorCallback, StringBuilder output) throws IOException {
		super(cmd, monDelay, runGC);
		this.output = output;
		// The buffer is assigned before init, so it is already set when anything init starts calls
		// monitor().
		init(cmd, null, null, monitorCallback);
	}

	/**
	 * Appends the bytes the process has written so far to the buffer.
	 */
	protected void monitor() throws Exception {
		read(getInputStream());
		read(getErrorStream());
	}

	private void read(InputStream in) throws IOException {
		// Reads only what is available now, so a monitoring pass does not wait for more output;
		// the rest comes on a later pass.
		int available = in.available();
		// Locked so that a reader sharing the buffer never sees half an append; stdout and stderr
		// end up interleaved in it.
		synchronized (output) {
			while (available-- > 0) {
				int read = in.read();
				if (read == -1) {
					break;
				}
				// Each byte is appended as one char with a value from 0 to 255.
				output.append((char) read);
			}
		}
	}
}
