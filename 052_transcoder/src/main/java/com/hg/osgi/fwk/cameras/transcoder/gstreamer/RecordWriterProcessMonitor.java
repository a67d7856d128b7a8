package com.hg.osgi.fwk.cameras.transcoder.gstreamer;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Monitors a GStreamer process and logs the lines it writes to its standard
 * error stream.
 * 
 */
public class RecordWriterProcessMonitor extends MonitoredProcess {
	/**
	 * Static, so the log passed to the most recently constructed monitor is the one every instance
	 * writes to.
	 */
	private static Log log;
	/**
	 * Holds the partial line carried over between monitor() calls until a line break arrives.
	 */
	private final StringBuilder sb = new StringBuilder();
	
	/**
	 * Constructs new <code>RecordWriterProcessMonitor</code>.
	 * 
	 * @param cmd
	 *          the command and its arguments
	 * @param monDelay
	 *          the monitoring delay
	 * @param runGC
	 *          <code>true</code> to perform garbage collection when finish processing
	 * @param monitorCallback
	 *          the callback for taking over processing when periodic monitoring of
	 *          the process is done, or <code>null</code> if no callback needed
	 * @param log
	 * 					the log
	 */
	public RecordWriterProcessMonitor(String[] cmd, long monDelay, boolean runGC, MonitoredProcessCallback monitorCallback, Log log) throws IOException  {
		super(cmd, monDelay, runGC, monitorCallback);
		RecordWriterProcessMonitor.log = log;
	}

	/**
	 * Handles output from the standard error stream of the monitored process.
	 */
	protected void monitor() throws Exception {
		final InputStream istr = getErrorStream();
		// Reads only the bytes already buffered, so a pass never blocks waiting on the process.
		int available = istr.available();
		synchronized (sb) {
			// Each byte is cast to a char, so multi-byte characters on stderr are logged as
			// separate chars.
			while (available-- > 0) {
				final int read = istr.read();
				switch (read) {
				case -1:
					break;
				case '\n':
				case '\r':
					// A "\r\n" pair yields an empty second line, which the length check drops.
					String line = sb.toString().trim();
					if (line.length() > 0) {
						log.info(line);
					}
					sb.setLength(0);
					break;
				default:
					sb.append((char) read);
					break;
				}
			}
		}
	}
}
