package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.util.security.PrivilegedDispatcher;

/**
 * Runs the loader's metaDataChanged work with the loader's own permissions: arg1 is the array of
 * its arguments (event, bundle id, type, pid, version, source type).
 */
class PrivDispatcher implements PrivilegedDispatcher {

	private final MetatypeConfigurationLoader loader;

	PrivDispatcher(MetatypeConfigurationLoader loader) {
		this.loader = loader;
	}

	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		// The element order must match metaDataChanged0's parameters. An element of another type
		// fails here with ClassCastException. type and arg2 to arg4 are ignored.
		Object[] args = (Object[]) arg1;
		loader.metaDataChanged0(((Integer) args[0]).intValue(), ((Long) args[1]).longValue(), (String) args[2],
			(String) args[3], (String) args[4], ((Integer) args[5]).intValue());
		return null;
	}
}
