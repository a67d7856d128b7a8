/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.restartmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Restarts the framework through the system bundle.
 * <p>
 * Mode 1 restarts the framework in the running VM (system bundle update). Mode 2 stops the framework, so the
 * launcher ends and the program is started again from outside. A clean restart (clean = 1) also stops the
 * framework: its storage is only wiped when the launcher starts a new framework (the
 * {@code org.osgi.framework.storage.clean=onFirstInit} setting).
 */
public class RestartManager {

	private final BundleContext bc;
	private final FrameworkAccess access;

	/**
	 * @param bc the program's bundle context
	 * @param access the framework access, whose logger records the restart requests
	 */
	public RestartManager(BundleContext bc, FrameworkAccess access) {
		this.bc = bc;
		this.access = access;
	}

	/**
	 * Starts a restart; the framework stops in another thread after this call returns.
	 *
	 * @param mode 1 to restart the framework, 2 to stop it for a restart from outside
	 * @param clean 1 for a clean restart, 0 otherwise
	 * @param reason why the restart is asked for; it is logged
	 * @throws IllegalArgumentException if the mode or the clean flag is not supported
	 * @throws IllegalStateException if the framework cannot be restarted
	 * @throws SecurityException if the caller may not restart the framework
	 */
	public void restart(int mode, int clean, String reason) {
		if (mode < 1 || mode > 2) {
			throw new IllegalArgumentException("Restart mode not supported: " + mode);
		}
		if (clean < 0 || clean > 1) {
			throw new IllegalArgumentException("Restart clean flag not supported: " + clean);
		}
		access.log("[RestartManager] Restart (mode " + mode + ", clean " + clean + "): " + reason, false);
		try {
			if (mode == 1 && clean == 0) {
				bc.getBundle(0L).update();
			} else {
				bc.getBundle(0L).stop();
			}
		} catch (BundleException e) {
			throw new IllegalStateException("Restart failed: " + e.getMessage(), e);
		}
	}
}
