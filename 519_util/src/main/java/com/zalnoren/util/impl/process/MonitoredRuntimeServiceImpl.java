/*
 * Creates monitored processes for the service: exec and bg differ only in which process class
 * start0 builds, a terminal one for bg. With a security manager installed the creation runs inside
 * doPrivileged, so the permissions of this code rather than those of its callers are checked;
 * without one it runs directly.
 */
package com.zalnoren.util.impl.process;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Starts the processes of the {@link MonitoredRuntimeService} with this code's own permissions.
 */
public class MonitoredRuntimeServiceImpl implements MonitoredRuntimeService {

	/** Milliseconds between two checks of a started process. */
	private static final long MONITOR_DELAY = 500L;

	public MonitoredProcess exec(String[] cmd, String[] env, File dir) throws IOException {
		return start(cmd, env, dir, false);
	}

	public MonitoredProcess bg(String[] cmd, String[] env, File dir) throws IOException {
		return start(cmd, env, dir, true);
	}

	private MonitoredProcess start(final String[] cmd, final String[] env, final File dir,
			final boolean background) throws IOException {
		if (System.getSecurityManager() == null) {
			return start0(cmd, env, dir, background);
		}
		try {
			// start0 can throw only IOException, which doPrivileged wraps in
			// PrivilegedActionException.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<MonitoredProcess>() {
				public MonitoredProcess run() throws IOException {
					return start0(cmd, env, dir, background);
				}
			});
		} catch (PrivilegedActionException e) {
			// The cast holds because run throws no other checked exception, so the caller sees the
			// original IOException.
			throw (IOException) e.getException();
		}
	}

	private static MonitoredProcess start0(String[] cmd, String[] env, File dir, boolean background)
			throws IOException {
		return background
				? new TerminalMonitoredProcess(cmd, env, dir, MONITOR_DELAY, false, null)
				: new MonitoredProcess(cmd, env, dir, MONITOR_DELAY, false, null);
	}
}
