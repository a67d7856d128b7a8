/*
 * Publishes a web console login provider once both an HttpService and a SimpleLogin service are
 * available, and withdraws it when either goes away. One tracker watches both service types
 * through a single filter and feeds addingService and removedService. A second tracker, for
 * HttpErrorHandler services, is passed to the provider. In form mode the provider is also mounted
 * as a servlet, with this object as its HttpContext.
 */
package com.zalnoren.mbs.impl.web.console.auth.pass;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer, HttpContext {
	/**
	 * Matches a service published under either interface name, so a single tracker delivers both
	 * kinds of service to addingService.
	 */
	private static final String FILTER = "(|(" + Constants.OBJECTCLASS + '=' + HttpService.class.getName() + ')' + '('
			+ Constants.OBJECTCLASS + '=' + SimpleLogin.class.getName() + "))";

	private BundleContext context;
	private ServiceTracker tracker;
	private ServiceReference httpRef;
	private ServiceReference userAdminRef;
	private HttpService http;
	private SimpleLogin userAdmin;
	private ServiceRegistration reg;
	private SecurityProvider provider;
	/**
	 * Shared with the provider, which checks its size to decide whether to leave the response to
	 * an error handler.
	 */
	private ServiceTracker<HttpErrorHandler, HttpErrorHandler> hasErrors;

	public void start(final BundleContext context) throws Exception {
		this.context = context;
// populate hasErrors
		hasErrors = new ServiceTracker(context, HttpErrorHandler.class, null);
		hasErrors.open();
// populate tracker
		tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
		tracker.open();
	}

	public void stop(final BundleContext context) throws Exception {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		if (hasErrors != null) {
			hasErrors.close();
			hasErrors = null;
		}
	}

	/**
	 * Property changes are ignored, so the services already bound stay bound.
	 */
	public void modifiedService(final ServiceReference reference,
								final Object service) {
// ignoring
	}

	/**
	 * While either reference is still empty, the new service is fetched and stored by its type.
	 * Returning null tells the tracker not to follow that reference, so later services are never
	 * fetched once both slots are filled.
	 */
	public synchronized Object addingService(final ServiceReference reference) {
		Object ret = null;
		if (null == httpRef || null == userAdminRef) {
			final Object service = context.getService(reference);
			if (service instanceof HttpService) {
				ret = (http = (HttpService)service);
				httpRef = reference;
			}
			if (service instanceof SimpleLogin) {
				ret = (userAdmin = (SimpleLogin)service);
				userAdminRef = reference;
			}
		}
		// The reg check keeps the provider from being registered a second time when yet another
		// matching service arrives.
		if (null != http && null != userAdmin && null == reg) {
			register();
		}
		return ret;
	}

	public synchronized void removedService(final ServiceReference reference,
											final Object service) {
		if (null == reference) {
			return;
		}
		// Captured before the field is cleared, so unregister can still remove the servlet alias
		// from the HttpService that holds it.
		final HttpService currentHttp = http;
		if (reference == httpRef) {
			context.ungetService(reference);
			http = null;
			httpRef = null;
		}
		if (reference == userAdminRef) {
			context.ungetService(reference);
			userAdminRef = null;
			userAdmin = null;
		}
		// The provider is torn down as soon as either dependency is missing, not only when both
		// are gone.
		if ((null == httpRef || null == userAdminRef) && null != reg) {
			unregister(currentHttp);
		}
	}

	/**
	 * Encoding defaults to "ISO8859_1". Basic auth stays on unless the property is set to
	 * something other than "true". The provider is activated before anything is registered. If a
	 * registration throws, the error is only printed and reg stays null.
	 */
	private void register() {
		final String encoding = PropertyUtils.getProperty(context,
				"mbs.http.encoding", "ISO8859_1");
		final boolean basicAuth = "true".equals(PropertyUtils.getProperty(
				context, "mbs.web.console.auth.basic", "true"));
		provider = new SecurityProvider(userAdmin, basicAuth, encoding,
				context, hasErrors);
		provider.activate(context);
		try {
			if (!provider.basicAuth) {
				http.registerServlet(SecurityProvider.ALIAS_SERVLET, provider,
						null, this);
			}
			reg = context.registerService(
					WebConsoleSecurityProvider.class.getName(), provider, null);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses register(): the service registration first, then the servlet alias (form mode
	 * only), then deactivation.
	 */
	private void unregister(final HttpService currentHttp) {

		reg.unregister();
		reg = null;
		if (!provider.basicAuth) {
			try {
				currentHttp.unregister(SecurityProvider.ALIAS_SERVLET);
			} catch (final Throwable t) {
				t.printStackTrace();
			}
		}
		provider.deactivate();
		provider = null;
	}

	/**
	 * Lets every request reach the login servlet without prior authentication, since that servlet
	 * is what performs the login.
	 */
	public boolean handleSecurity(final HttpServletRequest request,
								  final HttpServletResponse response) {
		return true;
	}

	public URL getResource(final String name) {
		return null;
	}

	public String getMimeType(final String name) {
		return null;
	}
}
