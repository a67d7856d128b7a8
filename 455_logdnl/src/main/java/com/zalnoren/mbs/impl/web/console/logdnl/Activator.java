/*
 * Connects an HTTP service and a RemoteLogReader service to the web console. It does this with one
 * OR filter that matches either service type. When both services are bound, it registers a log
 * file plugin and a configuration printer. When either bound service goes away, it unregisters
 * both of them. start binds any services that already exist before it begins listening, and
 * serviceChanged then handles services that come and go later.
 */
package com.zalnoren.mbs.impl.web.console.logdnl;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener, Constants {

	private static final String HTTP_CLASS = "org.osgi.service.http.HttpService";
	/**
	 * Matches a service whose objectClass lists either type. classForName turns a missing reader
	 * interface into a NoClassDefFoundError while this class initializes.
	 */
	private static final String FILTER_TEMPLATE = new StringBuffer()
			.append("(|")
			.append("(objectClass=").append(HTTP_CLASS).append(")")
			.append("(objectClass=").append(classForName("com.zalnoren.mbs.services.log.RemoteLogReader").getName()).append(")")
			.append(")")
			.toString();

	/**
	 * Each reference and its service object hold the first matching service of that kind. Both are
	 * cleared together when that reference unregisters.
	 */
	private ServiceReference refHTTP;
	private ServiceReference refRemote;
	private HttpService http;
	private RemoteLogReader remote;
	private BundleContext bc;
	private SimpleWebConsolePlugin webConsolePlugin;
	private ServiceRegistration printerReg;

	public final void start(BundleContext context) throws Exception {
		bc = context;

		// The listener only reports later events, so services that are already registered have to
		// be bound here first.
		ServiceReference[] refs = context.getServiceReferences((String) null, FILTER_TEMPLATE);
		for (int i = 0; ((refs != null) && (i < refs.length)); i++) {
			addingService(refs[i]);
		}
		bc.addServiceListener(this, FILTER_TEMPLATE);
	}

	public final void stop(BundleContext context) throws Exception {
		// Passing both held references tears down the plugin and the printer if they are
		// registered.
		removedService(refHTTP);
		removedService(refRemote);
		bc.removeServiceListener(this);
		bc = null;
	}

	/**
	 * Only REGISTERED and UNREGISTERING are handled. A MODIFIED event does not change what is
	 * bound.
	 */
	synchronized public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			addingService(event.getServiceReference());
			break;
		case ServiceEvent.UNREGISTERING:
			removedService(event.getServiceReference());
			break;
		}
	}

	/**
	 * The first reference of each kind wins, and later ones are ignored while one is held. A
	 * reference that lists both classes fills both slots. The null check on webConsolePlugin keeps
	 * the plugin and the printer from being registered twice.
	 */
	private final void addingService(ServiceReference ref) {
		if (refHTTP == null && isService(ref, HTTP_CLASS)) {
			refHTTP = ref;
			http = (HttpService) bc.getService(refHTTP);
		}
		if (refRemote == null && isService(ref, classForName("com.zalnoren.mbs.services.log.RemoteLogReader").getName())) {
			refRemote = ref;
			remote = (RemoteLogReader) bc.getService(refRemote);
		}

		final boolean registerServlet = (refHTTP != null && refRemote != null);
		if (registerServlet && (null == webConsolePlugin)) {
			// The default HttpContext is passed so the plugin can look up MIME types for
			// downloads.
			webConsolePlugin = new WebConsolePlugin(remote, http.createDefaultHttpContext());
			webConsolePlugin.register(bc);

			printerReg = new Printer(remote, bc).register(bc);
		}
	}

	/**
	 * References are compared by identity, so an unrelated reference changes nothing. The loss of
	 * either bound service removes both registrations. They are rebuilt only when addingService
	 * next finds both services bound.
	 */
	private final void removedService(ServiceReference ref) {
		boolean unregisterServlet = false;

		if (ref == refHTTP) {
			refHTTP = null;
			http = null;
			unregisterServlet = true;
		}
		if (ref == refRemote) {
			refRemote = null;
			remote = null;
			unregisterServlet = true;
		}

		if (unregisterServlet && (null != webConsolePlugin)) {
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}

		if (unregisterServlet && (null != printerReg)) {
			printerReg.unregister();
			printerReg = null;
		}
	}

	/**
	 * Does an exact, case-sensitive match against each name in the reference's objectClass array.
	 */
	private static final boolean isService(ServiceReference ref, String serviceName) {
		final String[] classes = (String[]) ref.getProperty(OBJECTCLASS);
		int size = classes.length;

		for (int i = 0; i < size; i++) {
			if (serviceName.equals(classes[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the checked exception into an Error so this method can be used inside a static field
	 * initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
