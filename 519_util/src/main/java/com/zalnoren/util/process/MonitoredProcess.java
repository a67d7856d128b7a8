package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * An operating system process watched by a thread of its own. Every <code>monDelay</code>
 * milliseconds, and once more when the process has ended, the thread calls {@link #monitor()},
 * which subclasses override to handle the output. When the process has ended the callback's
 * <code>onClose</code> is called and, if asked for, the garbage collector is run; then the
 * monitoring is done. The process counts as running until then, and {@link #waitFor()} waits for
 * that too (unless called on the monitoring thread).
 */
public class MonitoredProcess extends Process {

	private final long monDelay;
	private final boolean runGC;
	private MonitoredProcessCallback callback;
	private String[] cmd;
	private Process process;
	private Thread monitorThread;
	private boolean done;

	/**
	 * Starts the command and its monitoring.
	 *
	 * @param cmd the command and its arguments
	 * @param monDelay the milliseconds between two calls of {@link #monitor()}
	 * @param runGC true to run the garbage collector when the process has ended
	 * @param callback told when the process ends, or null
	 * @throws IOException if the command cannot be started
	 */
	public MonitoredProcess(String[] cmd, long monDelay, boolean runGC,
			MonitoredProcessCallback callback) throws IOException {
		this(cmd, null, null, monDelay, runGC, callback);
	}

	/**
	 * Starts the command with the environment in the directory, and its monitoring.
	 *
	 * @param cmd the command and its arguments
	 * @param env the environment as "name=value" entries, or null to inherit this one
	 * @param dir the working directory, or null for the current one
	 * @param monDelay the milliseconds between two calls of {@link #monitor()}
	 * @param runGC true to run the garbage collector when the process has ended
	 * @param callback told when the process ends, or null
	 * @throws IOException if the command cannot be started
	 */
	public MonitoredProcess(String[] cmd, String[] env, File dir, long monDelay, boolean runGC,
			MonitoredProcessCallback callback) throws IOException {
		this(cmd, monDelay, runGC);
		init(cmd, env, dir, callback);
	}

	/**
	 * Creates the monitor without starting anything; {@link #init} starts the command.
	 */
	protected MonitoredProcess(String[] cmd, long monDelay, boolean runGC) {
		this.cmd = cmd;
		// At least 1 ms, because a zero wait in the monitoring loop would return at once and spin.
		this.monDelay = Math.max(1L, monDelay);
		this.runGC = runGC;
	}

	/**
	 * Starts the command and its monitoring; for monitors created without a started process.
	 *
	 * @param cmd the command and its arguments
	 * @param env the environment as "name=value" entries, or null to inherit this one
	 * @param dir the working directory, or null for the current one
	 * @param callback told when the process ends, or null
	 * @throws IOException if the command cannot be started
	 * @throws IllegalStateException if a process was started already
	 */
	public void init(String[] cmd, String[] env, File dir, MonitoredProcessCallback callback)
			throws IOException {
		Thread t;
		synchronized (this) {
			// Checking and setting process under one lock keeps two init calls from both starting
			// a command.
			if (process != null) {
				throw new IllegalStateException("Already started: " + this);
			}
			this.cmd = cmd;
			this.callback = callback;
			process = Runtime.getRuntime().exec(cmd, env, dir);
			t = new Thread(new Runnable() {
				public void run() {
					monitorLoop();
				}
			}, "MonitoredProcess " + cmd[0]);
			// Daemon, so a watched process that keeps running does not keep the JVM alive.
			t.setDaemon(true);
			monitorThread = t;
		}
		// Started outside the lock. Thread.start makes the fields set above visible to the new
		// thread.
		t.start();
	}

	/**
	 * The monitoring loop; runs on the monitoring thread.
	 */
	private void monitorLoop() {
		try {
			boolean exited = false;
			while (!exited) {
				try {
					// Returns early when the process exits, so monitor() runs once more after the
					// end before the loop stops.
					exited = process.waitFor(monDelay, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// go on monitoring
				}
				try {
					monitor();
				} catch (Throwable t) {
					// a failing pass does not end the monitoring
				}
			}
			// Read once so the null check and the call see the same callback.
			MonitoredProcessCallback cb = callback;
			if (cb != null) {
				try {
					cb.onClose(this);
				} catch (Throwable t) {
					// the callback's own failure
				}
			}
			if (runGC) {
				System.gc();
			}
		} finally {
			// Set last, after onClose and gc, and in finally, so isRunning and the waits report
			// the end only after those steps, even if one of them fails.
			synchronized (this) {
				done = true;
				notifyAll();
			}
		}
	}

	/**
	 * Called on the monitoring thread every <code>monDelay</code> milliseconds while the process
	 * runs and once after it has ended. Does nothing here.
	 *
	 * @throws Exception anything; the monitoring goes on
	 */
	protected void monitor() throws Exception {
	}

	/**
	 * Tells whether the process runs or its monitoring is not done yet.
	 */
	public synchronized boolean isRunning() {
		return process != null && !done;
	}

	/**
	 * Waits for the end of the process and of its monitoring.
	 *
	 * @return the exit value of the process
	 */
	public int waitFor() throws InterruptedException {
		// The process ending is not enough: this also waits for the monitoring, including onClose,
		// to finish.
		int exit = process.waitFor();
		waitMonitoring(Long.MAX_VALUE);
		return exit;
	}

	/**
	 * Waits at most <code>timeout</code> milliseconds for the end of the process and of its
	 * monitoring.
	 *
	 * @return the exit value of the process, or Integer.MIN_VALUE if it has not ended in time
	 */
	public int waitFor(long timeout) throws InterruptedException {
		long start = System.currentTimeMillis();
		if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)
				|| !waitMonitoring(timeout - (System.currentTimeMillis() - start))) {
			return Integer.MIN_VALUE;
		}
		return process.exitValue();
	}

	/**
	 * Waits at most <code>maxDuration</code> milliseconds for the end of the process, checking
	 * every <code>periodCheck</code> milliseconds; after its end, waits at most
	 * <code>joinDelay</code> milliseconds for the end of its monitoring.
	 *
	 * @return the exit value of the process, or Integer.MIN_VALUE if it has not ended in time
	 */
	public int waitFor(long maxDuration, long periodCheck, long joinDelay)
			throws InterruptedException {
		long end = System.currentTimeMillis() + maxDuration;
		while (process.isAlive()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return Integer.MIN_VALUE;
			}
			// Sleeps at least 1 ms so a periodCheck of 0 does not spin, and never past the
			// deadline.
			Thread.sleep(Math.max(1L, Math.min(periodCheck, left)));
		}
		// Unlike waitFor(long), the exit value is returned even if the monitoring is not done
		// within joinDelay.
		waitMonitoring(joinDelay);
		return process.exitValue();
	}

	/**
	 * Waits at most <code>timeout</code> milliseconds for the monitoring to be done (not on the
	 * monitoring thread itself); returns whether it is done.
	 */
	private boolean waitMonitoring(long timeout) throws InterruptedException {
		// Waiting here on the monitoring thread would never end, since done is set only after
		// monitor() and onClose return. An example is onClose calling waitFor().
		if (Thread.currentThread() == monitorThread) {
			return true;
		}
		long end = System.currentTimeMillis() + timeout;
		// now + timeout overflows to a negative number for huge timeouts such as Long.MAX_VALUE.
		// That is taken as no limit.
		if (end < 0) {
			end = Long.MAX_VALUE;
		}
		synchronized (this) {
			long left;
			// The loop covers spurious wakeups and recomputes what is left until the deadline.
			while (!done && (left = end - System.currentTimeMillis()) > 0) {
				wait(left);
			}
			return done;
		}
	}

	/**
	 * Asks the process to end.
	 */
	public void destroy() {
		process.destroy();
	}

	/**
	 * Asks the process to end and waits at most <code>timeout</code> milliseconds for it; then
	 * kills it forcibly and waits as long again. If it still runs, the callback's
	 * <code>onCloseHang</code> is called.
	 *
	 * @return the exit value of the process, or Integer.MIN_VALUE if it still runs
	 */
	public int destroy(long timeout) {
		try {
			process.destroy();
			// Waits at most timeout twice: once after the polite request and once after the forced
			// kill.
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				process.waitFor(timeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status. The process state is then checked without waiting
			// further.
			Thread.currentThread().interrupt();
		}
		if (process.isAlive()) {
			MonitoredProcessCallback cb = callback;
			if (cb != null) {
				cb.onCloseHang(this);
			}
			return Integer.MIN_VALUE;
		}
		return process.exitValue();
	}

	/**
	 * Returns the exit value of the process.
	 *
	 * @throws IllegalThreadStateException if the process has not ended
	 */
	public int exitValue() {
		return process.exitValue();
	}

	/**
	 * Returns the stream to the standard input of the process.
	 */
	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	/**
	 * Returns the stream of the standard output of the process.
	 */
	public InputStream getInputStream() {
		return process.getInputStream();
	}

	/**
	 * Returns the stream of the standard error of the process.
	 */
	public InputStream getErrorStream() {
		return process.getErrorStream();
	}

	public String toString() {
		return getClass().getName() + Arrays.toString(cmd);
	}
}
