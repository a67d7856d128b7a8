/*
 * Captures an action code and nine arguments so that SecurityImpl.dispatchPrivilegedException can
 * be run later as a PrivilegedExceptionAction, for example through AccessController.doPrivileged.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util;

import java.security.PrivilegedExceptionAction;

/**
 * A privileged action that may throw: runs {@link SecurityImpl#dispatchPrivilegedException} with its action code
 * and parameters.
 */
public class PrivilegedExceptionActionImpl implements PrivilegedExceptionAction<Object> {

	private final int action;
	private final Object param0, param1, param2, param3, param4, param5, param6, param7, param8;

	public PrivilegedExceptionActionImpl(int action, Object param0, Object param1, Object param2, Object param3,
			Object param4, Object param5, Object param6, Object param7, Object param8) {
		this.action = action;
		this.param0 = param0;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		this.param5 = param5;
		this.param6 = param6;
		this.param7 = param7;
		this.param8 = param8;
	}

	public Object run() throws Exception {
		// A checked exception from the dispatcher propagates from run. When run is called through
		// AccessController.doPrivileged, the caller receives it wrapped in a
		// PrivilegedActionException.
		return SecurityImpl.dispatchPrivilegedException(action, param0, param1, param2, param3, param4, param5,
				param6, param7, param8);
	}
}
