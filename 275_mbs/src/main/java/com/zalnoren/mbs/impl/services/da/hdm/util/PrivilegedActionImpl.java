/*
 * Captures an action code and five arguments so that SecurityImpl.dispatchPrivileged can be run
 * later as a PrivilegedAction, for example through AccessController.doPrivileged.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util;

import java.security.PrivilegedAction;

/**
 * A privileged action: runs {@link SecurityImpl#dispatchPrivileged} with its action code and parameters.
 */
public class PrivilegedActionImpl implements PrivilegedAction<Object> {

	private final int action;
	private final Object param0, param1, param2, param3, param4;

	public PrivilegedActionImpl(int action, Object param0, Object param1, Object param2, Object param3,
			Object param4) {
		this.action = action;
		this.param0 = param0;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}

	public Object run() {
		// Forwards every stored value unchanged, nulls included, and returns whatever the
		// dispatcher returns.
		return SecurityImpl.dispatchPrivileged(action, param0, param1, param2, param3, param4);
	}
}
