/*
 * Provides the HttpContext used when a registration supplies none. Resources come first from the
 * owning bundle, looked up through PrivilegedRunner, which calls back into dispatchPrivileged.
 * When that finds nothing, a shared HttpContext service with role=default_context is tried; that
 * service is found through a static ServiceTracker that setBundleContext must open first. With no
 * tracker or no such service, security checks allow access and getMimeType returns null.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;

class DefaultHttpContext implements HttpContext, PrivilegedDispatcher {

	private Bundle bOwner = null;
	private static ServiceTracker customContextTracker = null;
	/**
	 * Matches only HttpContext services registered with a role property of default_context.
	 */
	private static final String FILTER =
		"(&(role=default_context)(objectclass=" + HttpContext.class.getName() + "))";

	/**
	 * Opens the tracker for the user's custom default HttpContext service,
	 * or closes it when <code>bundleContext</code> is null.
	 */
	static void setBundleContext(BundleContext bundleContext) {
		if (null != bundleContext) {
			try {
				customContextTracker = new ServiceTracker(
						bundleContext, bundleContext.createFilter(FILTER), null);
				customContextTracker.open();
			} catch (Throwable e) {
				// A failure here is printed and not rethrown.
				e.printStackTrace();
			}
		} else {
			if (null != customContextTracker) {
				customContextTracker.close();
				customContextTracker = null;
			}
		}
	}

	public DefaultHttpContext(Bundle bOwner) {
		this.bOwner = bOwner;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Anonymous access skips the custom context's check.
		if (ThreadProcess.checkAnonAccess()) {
			return true;
		}

		return handleSecurity0(request, response);
	}

	/**
	 * Delegates to the custom default context, if one is registered; allows access otherwise.
	 */
	static boolean handleSecurity0(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		HttpContext ctx = null == customContextTracker ? null : (HttpContext) customContextTracker
				.getService();

		return (null == ctx) ? true : ctx.handleSecurity(request, response);
	}

	public URL getResource(final String name) {
		URL ret = null;
		try {
			// Any exception from the privileged lookup returns null at once, without trying the
			// custom context.
			ret = (URL) PrivilegedRunner.doPrivileged(null, this, 0, name);
		} catch (Exception e) {
			return null;
		}
		// The custom context is asked only when the owning bundle has no such resource.
		if (null == ret) {
			// Try user's HttpContext
			HttpContext ctx = null == customContextTracker ? null :
					(HttpContext)customContextTracker.getService();

			ret = (null == ctx) ? null : ctx.getResource(name);
		}
		return ret;
	}

	public String getMimeType(String name) {
		HttpContext ctx = null == customContextTracker ? null : (HttpContext)customContextTracker
				.getService();

		return (null == ctx) ? null : ctx.getMimeType(name);
	}

	public Object dispatchPrivileged(int type, Object nameArg, Object second, Object third,
			Object fourth) throws Exception {
		String name = (String) nameArg;
		// Only the name is used; the type and the other arguments are ignored.
		return bOwner.getResource(name);
	}
}
