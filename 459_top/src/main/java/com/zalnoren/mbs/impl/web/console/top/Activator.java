/*
 * Makes the "top" web console page available only while an HTTP service is registered. start looks
 * up HTTP services already registered before it adds a listener for later ones. The first matching
 * reference is kept in refHTTP, and the plugin is registered against it; webConsolePlugin holds
 * that registration. When that same reference unregisters, or the bundle stops, the plugin is
 * unregistered and both fields are cleared. A second HTTP service registered while one is bound is
 * ignored.
 */
package com.zalnoren.mbs.impl.web.console.top;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener {
	private static final String HTTP_CLASS = HttpService.class.getName();

	/**
	 * The same filter serves the initial lookup and the listener, so both see only services
	 * published under the HttpService class name.
	 */
	private static final String SERVICE_FILTER = "(objectClass=" + HTTP_CLASS + ')';

	/** The bundle context. */
	private BundleContext bc;

	/** Reference to a http service. */
	private ServiceReference refHTTP;

	/** The web console plugin registration. */
	private SimpleWebConsolePlugin webConsolePlugin;

	public void start(final BundleContext context) throws InvalidSyntaxException {
		bc = context;

		// A null class name means only the filter decides. refs is null when nothing matches,
		// which is why the loop checks it.
		ServiceReference[] refs = context.getServiceReferences((String) null, SERVICE_FILTER);

		for (int i = 0; null != refs && i < refs.length; i++) {
			addingService(refs[i]);
		}

		// The listener is added after the scan. A service registered in between is not seen by the
		// scan.
		bc.addServiceListener(this, SERVICE_FILTER);
	}

	public void stop(final BundleContext context) throws Exception {
		// refHTTP is null when no HTTP service was bound, and removedService then returns at once.
		removedService(refHTTP);

		bc.removeServiceListener(this);
		bc = null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public synchronized void serviceChanged(final ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			addingService(event.getServiceReference());
			break;

		case ServiceEvent.UNREGISTERING:
			removedService(event.getServiceReference());
			break;

		default:
			break;
		}
	}

	private void addingService(final ServiceReference ref) {
		boolean registerServlet = false;

		// Only the first matching reference is bound. After that, refHTTP blocks any further
		// registration until it is cleared.
		if (null == refHTTP && isService(ref, HTTP_CLASS)) {
			refHTTP = ref;
			registerServlet = true;
		}

		registerServlet = registerServlet && null != refHTTP;

		if (registerServlet) {
			registerServlet();
		}
	}

	private void removedService(final ServiceReference ref) {
		if (null == ref) {
			return;
		}

		boolean unregisterServlet = false;
		// The check is by reference identity, so only the event for the bound service triggers
		// unregistration.
		if (ref == refHTTP) {
			refHTTP = null;
			unregisterServlet = true;
		}

		if (unregisterServlet) {
			unregisterServlet();
		}
	}

	private void registerServlet() {
		try {
			// Catching Throwable includes linkage errors. Any failure only prints a message and
			// leaves webConsolePlugin unchanged.
			webConsolePlugin = new WebConsolePlugin().register(bc);
		} catch (Throwable t) {
			System.out.println("no web console available");
		}
	}

	private void unregisterServlet() {
		if (null != webConsolePlugin) {
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}

	private static boolean isService(final ServiceReference ref, final String serviceName) {
		// This relies on the framework always setting objectClass as a String array on a
		// reference.
		String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);

		int size = classes.length;

		for (int i = 0; i < size; i ++) {
			if (serviceName.equals(classes[i])) {
				return true;
			}
		}

		return false;
	}
}
