/*
 * Tracks an HTTP service and a parser service through the OSGi service registry and registers a
 * web console plugin wrapping the parser once both are held. start feeds already-registered
 * matching services through the same path as later registrations, then listens for further
 * registration and unregistration events. Each arriving reference fills only an empty slot it
 * matches, and losing either tracked service unregisters the plugin. stop releases both tracked
 * references before removing the listener.
 */
package com.zalnoren.mbs.impl.web.console.shell;

import com.zalnoren.util.parser.ParserService;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener {

	private final static String HTTP_CLASS = HttpService.class.getName();
	private final static String PARSER_CLASS = ParserService.class.getName();
	/**
	 * Constants.OBJECTCLASS is the "objectClass" key, so both branches test the same property, one
	 * per service class.
	 */
	private final static String SERVICE_FILTER = "(|(objectClass=" + HTTP_CLASS
		+ ")(" + Constants.OBJECTCLASS + '=' + PARSER_CLASS + "))";

	private BundleContext bc;
	private ServiceReference refHTTP, refParser;
	private ParserService parserService;
	private SimpleWebConsolePlugin webConsolePlugin;

	public void start(BundleContext context) throws Exception {
		bc = context;

		ServiceReference[] refs =
			context.getServiceReferences((String) null, SERVICE_FILTER);
		// getServiceReferences returns null rather than an empty array when nothing matches, hence
		// the null check.
		for (int i = 0; refs != null && i < refs.length; ++i) {
			addingService(refs[i]);
		}

		bc.addServiceListener(this, SERVICE_FILTER);
	}

	public void stop(BundleContext context) throws Exception {
		removedService(refHTTP);
		removedService(refParser);
		bc.removeServiceListener(this);
		bc = null;
	}

	public synchronized void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED: {
			addingService(event.getServiceReference());
			break;
		}
		case ServiceEvent.UNREGISTERING: {
			removedService(event.getServiceReference());
			break;
		}
		}
	}

	private final void addingService(ServiceReference ref) {
		boolean registerServlet = false;

		// Only the first matching HTTP reference is kept; later ones are ignored while it is held.
		if (refHTTP == null && isService(ref, HTTP_CLASS)) {
			refHTTP = ref;
			registerServlet = true;
		}

		if (refParser == null && isService(ref, PARSER_CLASS)) {
			parserService = (ParserService) bc.getService(ref);
			if (parserService != null) {
				// getInstance may supply a replacement object; when it returns null the service
				// object from the registry is kept.
				ParserService instance = parserService.getInstance();
				if (null != instance) {
					parserService = instance;
				}

				refParser = ref;
				registerServlet = true;
			}
		}

		// Registration needs both that this call filled a slot and that both slots are now full,
		// so an unrelated or duplicate arrival never registers a second plugin.
		registerServlet =
			registerServlet && refHTTP != null && refParser != null;

		if (registerServlet) {
			registerServlet();
		}
	}

	private final void removedService(ServiceReference ref) {
		if (null == ref) {
			return;
		}

		boolean unregisterServlet = false;

		if (ref == refHTTP) {
			refHTTP = null;
			unregisterServlet = true;
		} else if (ref == refParser) {
			parserService = null;
			refParser = null;
			unregisterServlet = true;
		}

		if (unregisterServlet) {
			unregisterServlet();
		}
	}

	private final synchronized void registerServlet() {
		try {
			// Catching Throwable also covers linkage errors when the web console classes are
			// absent, so that case only prints a message and leaves webConsolePlugin unchanged.
			webConsolePlugin = new WebConsolePlugin(parserService).register(bc);
		}
		catch (Throwable t) {
			System.out.println("no web console available");
		}
	}

	private final synchronized void unregisterServlet() {
		// The null check makes unregistering a no-op when registration never happened or failed.
		if (webConsolePlugin != null) {
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}

	private final static boolean isService(
		ServiceReference ref, String serviceName)
	{
		// The framework sets objectClass on every registered service as a String array of its
		// class names.
		String[] classes = (String[]) ref.getProperty(Constants.OBJECTCLASS);

		final int size = classes.length;
		for (int i = 0; i < size; ++i) {
			if (serviceName.equals(classes[i])) {
				return true;
			}
		}

		return false;
	}
}
