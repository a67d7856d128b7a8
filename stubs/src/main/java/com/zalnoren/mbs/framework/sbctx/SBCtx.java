/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.sbctx;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Gives access to the system bundle's context.
 */
public final class SBCtx {

	private SBCtx() {
	}

	/**
	 * Gets the system bundle's context through the bundle that holds this class.
	 *
	 * @return the context of the system bundle, or null if this class's bundle is not active
	 */
	public static BundleContext getSystemBundleContext() {
		Bundle own = FrameworkUtil.getBundle(SBCtx.class);
		BundleContext ctx = own == null ? null : own.getBundleContext();
		return ctx == null ? null : ctx.getBundle(0L).getBundleContext();
	}
}
