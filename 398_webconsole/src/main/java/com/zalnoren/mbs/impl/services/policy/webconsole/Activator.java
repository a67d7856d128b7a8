package com.zalnoren.mbs.impl.services.policy.webconsole;

import com.zalnoren.mbs.services.policy.PolicyAdmin;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * Activator that tracks updates of policy administrator and http service
 * and unregisteres and, respectively, registers the WebConsoleServlet.
 *
 */
public class Activator implements BundleActivator, ServiceListener {
	/**
	 * Names of the inspected services
	 */
	private static final String HTTP_CLASS = HttpService.class.getName();
	private static final String SERVICE_CLASS = PolicyAdmin.class.getName();
	private static final String SERVICE_FILTER =
		"(|(objectClass="+HTTP_CLASS+")("+Constants.OBJECTCLASS+'='+SERVICE_CLASS+"))";

	/**
	 * Instance of the registered WebConsoleServlet
	 */
	private SimpleWebConsolePlugin webConsolePlugin;
	
	/**
	 * Instance of the bundle context of the obtained services
	 */
	private BundleContext bc;
	
	/**
	 * Service reference and instance of the http service
	 */
	private ServiceReference refHTTP;
	private HttpService http;
	
	/**
	 * Service reference and instance of the policy admin service
	 */
	private ServiceReference refService;
	private PolicyAdmin service;
	
	public void start(BundleContext context) throws Exception {
		bc = context;

		// Services already registered before the listener is added would never produce a
		// REGISTERED event, so they are picked up here first.
		ServiceReference [] refs = context.getServiceReferences((String)null, SERVICE_FILTER);
		for (int i = 0; (null != refs) && (i < refs.length); i++) {
			addingService(refs[i]);
		}
		
		// The listener uses the same filter as the lookup, so only http and policy admin
		// registrations reach serviceChanged.
		bc.addServiceListener(this, SERVICE_FILTER);
	}
	
	public void stop(BundleContext context) throws Exception {
		// Both references may still be null if a service never arrived; removedService returns
		// early for null.
		removedService(refHTTP);
		removedService(refService);
		bc.removeServiceListener(this);
		bc = null;
	}
	
	/**
	 * Synchronized because framework events can come from several threads while the held
	 * references are read and changed.
	 */
	public synchronized void serviceChanged(final ServiceEvent event) {
		switch (event.getType()) {
			case ServiceEvent.REGISTERED :
				addingService(event.getServiceReference());
				break;
			case ServiceEvent.UNREGISTERING :
				removedService(event.getServiceReference());
		}
	}
	
	/**
	 * Gets the http service and policy admin service from the
	 * obtained service references and registers the servlet over
	 * them
	 * @param ref service reference of the obtained http or policy admin service
	 */
	private final void addingService(ServiceReference ref) {
		boolean registerServlet = false;
		
		// Only the first matching http service is kept; later ones are ignored until the held one
		// goes away.
		if ((null == refHTTP) && isService(ref, HTTP_CLASS)) {
			http = (HttpService)bc.getService(ref);
			refHTTP = ref;
			registerServlet = true;
		}
		
		// A null service object leaves refService unset, so a later registration of the same type
		// can still be taken.
		if ((null == refService) && isService(ref, SERVICE_CLASS)) {
			service = (PolicyAdmin)bc.getService(ref);
			if (null != service) {
				refService = ref;
				registerServlet = true;
			}
		}

		// The plugin is registered only once both services are held and this call took one of
		// them.
		registerServlet = registerServlet && (null != refHTTP) && (null != refService);
		
		if (registerServlet) {
			registerServlet();			
		}
	}
	
	/**
	 * Releases the service reference and service instance, unregisteres
	 * the servlet and, finally, ungets the service
	 * @param ref service reference of the releasing service
	 */
	private final void removedService(ServiceReference ref) {
		if (null == ref) {
			return;
		}
		
		boolean unregisterServlet = false;
		// The old http instance is captured before the fields are cleared so it can still be
		// handed to unregisterServlet.
		HttpService oldHttp = http;
		
		if (ref == refHTTP) {
			refHTTP = null;
			http = null;
			unregisterServlet = true;
		} else if (ref == refService) {
			service = null;
			refService = null;
			unregisterServlet = true;
		}
		
		if (unregisterServlet) {
			unregisterServlet(oldHttp);			
		}
		
		// Called even for a reference this activator never kept, since addingService fetched the
		// service for any matching reference it took.
		bc.ungetService(ref);
	}

	/**
	 * Registers the servlet if non done yet with the obtained policy admin
	 * instance and http service instance
	 */
	private final void registerServlet() {
		// Guards against a second registration when both services get replaced one after the
		// other.
		if (null == webConsolePlugin) {
			try {
				// Registration failures are swallowed, leaving webConsolePlugin null so a later
				// service arrival retries.
				webConsolePlugin = new WebConsolePlugin(service).
								register(bc);
			} catch (Exception e) {}
		}
	}

	/**
	 * Unregisteres the servlet if it is registered
	 */
	private final void unregisterServlet(HttpService httpService) {
		if (null != webConsolePlugin) {
			webConsolePlugin.unregister();
			webConsolePlugin = null;
		}
	}

	/**
	 * Checks whether the service reference support the given service
	 * name
	 * 
	 * @param ref service reference
	 * @param serviceName service name
	 * @return true if the service reference supports the given service name
	 */
	private static final boolean isService(ServiceReference ref, String serviceName) {
		// Assumes every service reference carries objectClass, which the framework always sets on
		// registration.
		String [] classes = (String [])ref.getProperty(Constants.OBJECTCLASS);
		int size = classes.length;
		for (int i = 0; i < size; i++) {
			if (serviceName.equals(classes[i])) {
				return true;
			}
		}
		return false;
	}

}
