/*
 * Starts and stops the bundle's ONVIF camera observer. On start it creates the shared logger,
 * looks up an optional Timer service and builds one DeviceObserverOnvifImpl. It registers that
 * same object twice: as a ManagedService under CONFIG_PID, so configuration reaches its discovery
 * interval, and as a DeviceObserver with interface and relaunch properties. Stop undoes this by
 * tearing the observer down, removing both registrations, closing the logger and releasing the
 * timer. The static context also serves getDocumentBuilderFactory, which prefers a registered
 * factory service and otherwise uses the platform default.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.onvif;

import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator {

	ServiceRegistration<?> observerReg;

	DeviceObserverOnvifImpl observer = null;

	private static DocumentBuilderFactory dbf = null;

	/**
	 * Static so getDocumentBuilderFactory can reach the service registry; stop does not clear it.
	 */
	private static BundleContext bc;

	private Logger logger = null;

	private static final String CONFIG_PID = "peripheral.observer.onvif.config";

	private ServiceRegistration< ?> configReg;

	private ServiceReference<Timer> refTimer;

	@SuppressWarnings("unchecked")
	public void start(final BundleContext context) {
		logger = new Logger(context);

		bc = context;
		// With no Timer service the observer gets null, so discovery still runs when triggered but
		// cannot reschedule itself.
		refTimer = (ServiceReference<Timer>) bc.getServiceReference(Timer.class.getName());
		 observer = new DeviceObserverOnvifImpl(
					refTimer != null ? bc.getService(refTimer) : null);
		
		Hashtable<String, String> configProps = new Hashtable<String, String>();
		configProps.put(Constants.SERVICE_PID, CONFIG_PID);
		// The SERVICE_PID property makes Configuration Admin deliver the configuration stored
		// under CONFIG_PID to observer.updated.
		configReg = bc.registerService(ManagedService.class.getName(),
				observer, configProps);
		
		////////////////////////////////////////////////////////////////////
		// Register service to SDK peripheral management
		////////////////////////////////////////////////////////////////////

		
		Dictionary<String, Object> props = new Hashtable<String, Object>();

		props.put("peripheral.interface", new Integer(8));

		props.put("REQUIRE_RELAUNCH", ".onvif.");
		
		observerReg = context.registerService(
				DeviceObserver.class.getName(), observer, props);

	}

	public void stop(final BundleContext context) {

		// Tear down runs first, so the timer listener is removed and any running discovery is
		// woken and awaited before the observer is unregistered.
		if (observer != null) {
			observer.tearDown();
		}
		if (observerReg != null) {
			observerReg.unregister();
		}
		if (logger != null) {
			logger.close();
			logger = null;
		}
		if (configReg != null) {
			configReg.unregister();
		}
		if (refTimer != null) {
			// Releases the timer service obtained in start; bc is still the context from start.
			bc.ungetService(refTimer);
			refTimer = null;
		}

	}

	@SuppressWarnings("unchecked")
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		// The first factory found is cached in the static field and returned by every later call.
		if (dbf == null) {
			if (bc != null) {
				ServiceReference<DocumentBuilderFactory> dbfRef = (ServiceReference<DocumentBuilderFactory>) bc
						.getServiceReference(DocumentBuilderFactory.class
								.getName());
				if (dbfRef != null) {
					dbf = bc.getService(dbfRef);
					Logger.info("Using DocumentBuilderFactory service: "
							+ dbf.getClass().getName());
				}
			}
		}
		// Reached when there is no bundle context yet or no factory service is registered.
		if (dbf == null) {
			dbf = DocumentBuilderFactory.newInstance();
		}
		return dbf;
	}

	
}
