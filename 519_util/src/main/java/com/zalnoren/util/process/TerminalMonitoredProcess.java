package com.zalnoren.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A {@link MonitoredProcess} whose standard output and standard error are read line by line on
 * the monitoring thread and handed to a {@link TerminalMonitoredProcessCallback} (or dropped when
 * there is none). Text can be written to the standard input of the process.
 */
public class TerminalMonitoredProcess extends MonitoredProcess {

	/**
	 * Bytes of the current, not yet ended line of standard output; delivering a line resets it.
	 */
	private ByteArrayOutputStream outLine;
	/**
	 * The same for standard error, kept apart so the two streams never mix within a line.
	 */
	private ByteArrayOutputStream errLine;
	private TerminalMonitoredProcessCallback terminalCallback;
	/**
	 * Guarded by this lock, like lastSkipped: skipLines sets them on the caller's thread while
	 * deliver reads and updates them on the monitoring thread.
	 */
	private boolean skipping;
	private long lastSkipped;

	/**
	 * Starts the command and its monitoring.
	 *
	 * @param cmd the command and its arguments
	 * @param monDelay the milliseconds between two reads of the output
	 * @param runGC true to run the garbage collector when the process has ended
	 * @param callback gets the output lines and is told when the process ends, or null
	 * @throws IOException if the command cannot be started
	 */
	public TerminalMonitoredProcess(String[] cmd, long monDelay, boolean runGC,
			TerminalMonitoredProcessCallback callback) throws IOException {
		this(cmd, null, null, monDelay, runGC, callback);
	}

	/**
	 * Starts the command with the environment, and its monitoring.
	 *
	 * @param env the environment as "name=value" entries, or null to inherit this one
	 */
	public TerminalMonitoredProcess(String[] cmd, String[] env, long monDelay, boolean runGC,
			TerminalMonitoredProcessCallback callback) throws IOException {
		this(cmd, env, null, monDelay, runGC, callback);
	}

	/**
	 * Starts the command with the environment in the directory, and its monitoring.
	 *
	 * @param env the environment as "name=value" entries, or null to inherit this one
	 * @param dir the working directory, or null for the current one
	 */
	public TerminalMonitoredProcess(String[] cmd, String[] env, File dir, long monDelay,
			boolean runGC, TerminalMonitoredProcessCallback callback) throws IOException {
		super(cmd, monDelay, runGC);
		init(cmd, env, dir, callback);
	}

	/**
	 * Creates the monitor without starting anything; {@link #init} starts the command.
	 */
	public TerminalMonitoredProcess(String[] cmd, long monDelay, boolean runGC) {
		super(cmd, monDelay, runGC);
	}

	/**
	 * Starts the command and its monitoring. A callback that is a
	 * {@link TerminalMonitoredProcessCallback} also gets the output lines.
	 */
	public void init(String[] cmd, String[] env, File dir, MonitoredProcessCallback callback)
			throws IOException {
		// Set before super.init starts the monitoring, which reads these fields.
		synchronized (this) {
			outLine = new ByteArrayOutputStream();
			errLine = new ByteArrayOutputStream();
			terminalCallback = callback instanceof TerminalMonitoredProcessCallback
					? (TerminalMonitoredProcessCallback) callback : null;
		}
		super.init(cmd, env, dir, callback);
	}

	/**
	 * Reads what the process has written so far and hands over the complete lines; after the
	 * end of the process the last unterminated lines too.
	 */
	protected void monitor() throws Exception {
		// Taken before the reads, so bytes written just before the end are still read in this
		// pass, before the unterminated tails are handed over.
		boolean ended = !isAlive();
		read(getInputStream(), outLine, true, ended);
		read(getErrorStream(), errLine, false, ended);
	}

	/**
	 * Reads the available bytes of the stream and hands over each line that is complete.
	 */
	private void read(InputStream in, ByteArrayOutputStream line, boolean out, boolean ended)
			throws IOException {
		byte[] buf = new byte[512];
		int n;
		// Reads only what available() reports, so the monitoring thread never blocks on a quiet
		// stream; at most 512 bytes per read.
		while (in.available() > 0 && (n = in.read(buf, 0, Math.min(buf.length, in.available()))) > 0) {
			for (int i = 0; i < n; i++) {
				// Lines end at '\n' only; deliver strips a '\r' before it, so "a\r\n" gives "a". A
				// line is decoded only when complete, so a multi-byte character split across reads
				// stays whole.
				if (buf[i] == '\n') {
					deliver(line, out);
				} else {
					line.write(buf[i]);
				}
			}
		}
		// An unterminated tail is handed over only once the process has ended; an empty tail never
		// is.
		if (ended && line.size() > 0) {
			deliver(line, out);
		}
	}

	private void deliver(ByteArrayOutputStream line, boolean out) {
		String s = line.toString();
		line.reset();
		if (s.endsWith("\r")) {
			s = s.substring(0, s.length() - 1);
		}
		if (out) {
			// Only standard output is skipped. Each skipped line moves lastSkipped forward, so
			// skipLines waits longer.
			synchronized (this) {
				if (skipping) {
					lastSkipped = System.currentTimeMillis();
					return;
				}
			}
		}
		TerminalMonitoredProcessCallback cb = terminalCallback;
		if (cb == null) {
			return;
		}
		try {
			if (out) {
				cb.onOutLine(s, this);
			} else {
				cb.onErrLine(s, this);
			}
		} catch (Throwable t) {
			// the callback's own failure
		}
	}

	/**
	 * Drops the lines of the standard output until the process has written none for
	 * <code>timeout</code> milliseconds (or has ended), and returns then.
	 *
	 * @param timeout the milliseconds of silence that end the skipping
	 */
	public void skipLines(long timeout) {
		synchronized (this) {
			skipping = true;
			lastSkipped = System.currentTimeMillis();
		}
		try {
			// Example: with timeout 500 and the last skipped line at 1000 ms, a check at 1200 ms
			// gives left = 300, so it sleeps 300 ms and checks again.
			while (isRunning()) {
				long left;
				synchronized (this) {
					left = lastSkipped + timeout - System.currentTimeMillis();
				}
				if (left <= 0) {
					break;
				}
				Thread.sleep(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Cleared in every case, even on interrupt, so later lines are delivered again.
			synchronized (this) {
				skipping = false;
			}
		}
	}

	/**
	 * Writes the text to the standard input of the process.
	 */
	public void write(String text) throws IOException {
		OutputStream os = getOutputStream();
		// Encoded with the platform's default charset.
		os.write(text.getBytes());
		os.flush();
	}

	/**
	 * Writes the text to the standard input of the process, waiting at most
	 * <code>timeout</code> milliseconds for the write (no limit when negative).
	 *
	 * @throws InterruptedIOException if the write has not finished in time
	 */
	public void write(final String text, long timeout) throws IOException {
		if (timeout < 0) {
			write(text);
			return;
		}
		final IOException[] failure = new IOException[1];
		// A write to a full standard input pipe can block. A separate thread lets the caller give
		// up after the timeout; it is a daemon, so a writer that stays blocked does not keep the
		// JVM alive. A timeout of 0 waits without limit, as join(0) does.
		Thread writer = new Thread("TerminalMonitoredProcess writer") {
			public void run() {
				try {
					write(text);
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
		try {
			writer.join(timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Also reached when the join was interrupted before the write finished.
		if (writer.isAlive()) {
			throw new InterruptedIOException("Write not finished in " + timeout + " ms");
		}
		// Read after join has returned with the writer ended, so the writer's store is visible
		// here.
		if (failure[0] != null) {
			throw failure[0];
		}
	}
}
