package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a {@link PrivilegedDispatcher} action inside <code>AccessController.doPrivileged</code>,
 * limited to the given access control context when one is given. Without a security manager the
 * action is called directly. Checked exceptions of the action reach the caller unwrapped.
 */
public final class PrivilegedRunner implements PrivilegedExceptionAction<Object> {

	private final PrivilegedDispatcher dispatcher;
	private final int type;
	private final Object arg1;
	private final Object arg2;
	private final Object arg3;
	private final Object arg4;

	private PrivilegedRunner(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2,
			Object arg3, Object arg4) {
		this.dispatcher = dispatcher;
		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}

	/**
	 * Calls the dispatcher with the stored action and arguments.
	 */
	public Object run() throws Exception {
		return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
	}

	/**
	 * Runs the action with one argument; see
	 * {@link #doPrivileged(Object, PrivilegedDispatcher, int, Object, Object, Object, Object)}.
	 */
	public static Object doPrivileged(Object acc, PrivilegedDispatcher dispatcher, int type,
			Object arg1) throws Exception {
		return doPrivileged(acc, dispatcher, type, arg1, null, null, null);
	}

	/**
	 * Runs the action of the dispatcher with the privileges of the dispatcher's code.
	 *
	 * @param acc the {@link AccessControlContext} that further limits the privileges, or null
	 *            for none
	 * @param dispatcher the code that runs the action
	 * @param type the action to run
	 * @param arg1 the first argument
	 * @param arg2 the second argument
	 * @param arg3 the third argument
	 * @param arg4 the fourth argument
	 * @return the result of the action
	 * @throws Exception anything the action throws
	 */
	public static Object doPrivileged(Object acc, PrivilegedDispatcher dispatcher, int type,
			Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		PrivilegedRunner runner = new PrivilegedRunner(dispatcher, type, arg1, arg2, arg3, arg4);
		// With no security manager, acc is ignored and the action runs on the caller's stack. Its
		// exceptions pass unchanged.
		if (System.getSecurityManager() == null) {
			return runner.run();
		}
		try {
			// acc must be null or an AccessControlContext. Any other object fails with a
			// ClassCastException.
			return acc == null ? AccessController.doPrivileged(runner)
					: AccessController.doPrivileged(runner, (AccessControlContext) acc);
		} catch (PrivilegedActionException e) {
			// doPrivileged wraps only checked exceptions. Unwrapping them means the caller gets
			// the same exception with or without a security manager. Runtime exceptions and errors
			// pass through unwrapped anyway.
			throw e.getException();
		}
	}
}
