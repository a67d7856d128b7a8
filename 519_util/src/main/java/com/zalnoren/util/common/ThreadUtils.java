package com.zalnoren.util.common;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Creates threads with the privileges of this code, so that the caller's permissions do not
 * matter for making the thread.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Creates (but does not start) a thread running <code>r</code>.
	 *
	 * @param acc the context that further limits the creation, or null for none
	 * @param r what the thread runs
	 * @param name the name of the thread
	 * @return the new thread
	 */
	public static Thread createThread(AccessControlContext acc, Runnable r, String name) {
		// The new thread takes the caller's priority.
		return createThread(acc, r, name, Thread.currentThread().getPriority(), null);
	}

	/**
	 * Creates (but does not start) a thread running <code>r</code> in the group, with the
	 * priority.
	 *
	 * @param acc the context that further limits the creation, or null for none
	 * @param r what the thread runs
	 * @param name the name of the thread
	 * @param priority the priority of the thread
	 * @param group the group of the thread, or null for the current one
	 * @return the new thread
	 */
	public static Thread createThread(AccessControlContext acc, final Runnable r, final String name,
			final int priority, final ThreadGroup group) {
		PrivilegedAction<Thread> action = new PrivilegedAction<Thread>() {
			public Thread run() {
				// The new thread also inherits daemon status from the creating thread. setPriority
				// caps the value at the group's maximum and throws IllegalArgumentException
				// outside the valid range.
				Thread t = new Thread(group, r, name);
				t.setPriority(priority);
				return t;
			}
		};
		// With no security manager there is nothing to elevate, so the action runs directly.
		if (System.getSecurityManager() == null) {
			return action.run();
		}
		// With acc, the creation gets only the permissions both this code and acc have.
		return acc == null ? AccessController.doPrivileged(action)
				: AccessController.doPrivileged(action, acc);
	}
}
