package com.zalnoren.mbs.impl.services.peripheral.inventory;

import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.apache.felix.inventory.InventoryPrinter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

/**
 * Inventory Print support for the Peripheral services.
 * <p>
 * This bundle registers an {@link Printer} as a {@link InventoryPrinter} service
 * in the service registry.
 * Name of the printer is: <B>"Peripheral"</B>.
 * <p>
 * This is a optional services, which cannot be required.
 * The bundle will ungeregister the printer, if the referenced
 * services are no longet available.
 * 
 */
public class Activator implements BundleActivator, ServiceListener {
	
	/**
	 * HttpService interface name.
	 */
	private static final String HTTP_CLASS = HttpService.class.getName();
	
	/**
	 * The http service reference.
	 */
	private ServiceReference refHTTP;
	
	/**
	 * The inventory service registration.
	 */
	private ServiceRegistration regInventory;

	/**
	 * Filter for the optional http service.
	 */
	private static final String SERVICE_FILTER = "(objectClass=" + HTTP_CLASS + ')';

	/**
	 * The bundle context.
	 */
	private BundleContext bc;

	/**
	 * The logger.
	 */
	private static Log log;

	/**
	 * Starts the Inventory Printer bundle. Register the
	 * inventory printer if the used services are present.
	 */
	public void start(BundleContext context) throws InvalidSyntaxException {
		// The context is stored before addingService runs, because registerServlet uses bc to
		// register the printer.
		bc = context;
		log = new Log(bc);
		ServiceReference ref = context.getServiceReference(HTTP_CLASS);
		// The reference may be null when no HttpService is present; isService then returns false
		// and nothing is registered.
		addingService(ref);

		// The listener is added after the initial lookup, so a service registered between the two
		// calls is still caught through REGISTERED.
		bc.addServiceListener(this, SERVICE_FILTER);
	}

	
	/**
	 * Stops the Inventory Printer bundle. Unregister the
	 * inventory printer if it was registered.
	 */
	public void stop(BundleContext context) {

		// Passing the tracked reference makes removedService match it and unregister the printer;
		// when no service was tracked, null equals null and unregisterServlet finds nothing to
		// remove.
		removedService(refHTTP);		
		log.close();
		log = null;
		// The log is closed before the listener is removed, so a late event in between logs
		// nothing, because logError skips a null log.
		bc.removeServiceListener(this);
		bc = null;
	}

	/**
	 * ServiceListener for optional HTTP
	 */
	public synchronized void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			addingService(event.getServiceReference());
			break;
		case ServiceEvent.UNREGISTERING:
			removedService(event.getServiceReference());
			break;
		}
	}

	private synchronized void addingService(ServiceReference ref) {
		// Only the first matching reference is kept; later HttpService registrations are ignored
		// until it goes away.
		if (refHTTP == null && isService(ref, HTTP_CLASS)) {
			refHTTP = ref;
		}
		boolean registerServlet = ((refHTTP != null));
		if (registerServlet) {
			registerServlet();
		}
	}

	private synchronized void removedService(ServiceReference ref) {
		boolean unregisterServlet = false;
		// Compared by identity: an UNREGISTERING event for any other HttpService leaves the
		// printer registered.
		if (ref == refHTTP) {
			refHTTP = null;
			unregisterServlet = true;
		}		
		if (unregisterServlet) {
			unregisterServlet();
		}
	}

	/**
	 * Try to register the inventory printer.
	 */
	private void registerServlet() {
		// This guard makes repeated REGISTERED events harmless, because at most one printer
		// registration exists at a time.
		if (regInventory != null) {
			return; // -------------- already registered
		}
		try {			
			Hashtable props = new Hashtable();
			props.put(InventoryPrinter.NAME, Printer.NAME);
			props.put(InventoryPrinter.TITLE, Printer.TITLE);
			regInventory = bc.registerService(	InventoryPrinter.class.getName(), new Printer(bc),	props);			
		} catch (Throwable t) {
			logError("Failed to register InventoryPrinter service", t);
		}
	}

	/**
	 * Unregisters the inventory printer.
	 */
	private void unregisterServlet() {
		if (regInventory != null) {
			regInventory.unregister();
			regInventory = null;
		} 
	}

	/**
	 * check if the referenced service is registered under the given name
	 * 
	 * @param ref
	 * @param serviceName
	 * @return true if serviceName is one of the object classes of the reference
	 */
	private static boolean isService(ServiceReference ref, String serviceName) {
		if (ref != null) {
			String[] services = (String[]) ref.getProperty(Constants.OBJECTCLASS);
			int i = 0;
			// The objectClass property of a service reference is a String array, so the cast
			// holds.
			for (int size = services.length; i < size; i++) {
				if (serviceName.equals(services[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Helper method to log error, hides any inner exceptions.
	 * 
	 * @param msg
	 *            - the message.
	 * @param ex
	 *            - the exception
	 */
	static void logError(String msg, Throwable ex) {
		// Any exception from the logger is swallowed so that error reporting never breaks the
		// caller.
		try {
			if (log != null) {
				log.error(msg, ex);
			}
		} catch (Exception tt) {

		}
	}
}
