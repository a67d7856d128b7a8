/*
 * Privileged callback for DefaultResolveContext.findProviders: arg1 must be the context and arg2
 * the requirement, while the type and remaining arguments are ignored.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.resource.Requirement;

// non-public
class PD implements PrivilegedDispatcher {

	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		return ((DefaultResolveContext) arg1).findProviders0((Requirement) arg2);
	}
}
