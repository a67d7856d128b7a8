/*
 * Extends the standard OSGi Resolver with an unresolve operation on a ResolveContext.
 */
package com.zalnoren.mbs.services.resolver;

import org.osgi.service.resolver.ResolveContext;

public interface Resolver extends org.osgi.service.resolver.Resolver {

	void unresolve(ResolveContext context);
}
