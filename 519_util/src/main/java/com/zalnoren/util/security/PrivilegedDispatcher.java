package com.zalnoren.util.security;

/**
 * Code that has actions to run with its own privileges implements this interface: the action is
 * chosen by <code>type</code> and gets up to four arguments. {@link PrivilegedRunner} and
 * {@link SecurityUtil} call it back inside <code>AccessController.doPrivileged</code>.
 */
public interface PrivilegedDispatcher {

	/**
	 * Runs the action selected by type.
	 *
	 * @param type the action to run, as defined by the implementation
	 * @param arg1 the first argument, or null
	 * @param arg2 the second argument, or null
	 * @param arg3 the third argument, or null
	 * @param arg4 the fourth argument, or null
	 * @return the result of the action, or null
	 * @throws Exception anything the action throws
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception;
}
