/*
 * Registers a ConnectorServiceImpl built on the bundle context while the bundle runs. Start sets
 * the package-visible static log and debug flag, so nothing may read them before start has run.
 */
package com.zalnoren.mbs.impl.services.io.connector;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectorService;

/**
 * Registers the {@link ConnectorService}, which opens connections through the registered
 * {@link org.osgi.service.io.ConnectionFactory} services.
 */
public class Activator implements BundleActivator {

	static Log log;

	/**
	 * Read once at start from the log; it does not follow later changes.
	 */
	static boolean LOG_DEBUG;

	private ServiceRegistration reg;

	public void start(BundleContext bc) {
		log = new Log(bc);
		LOG_DEBUG = log.getDebug();
		reg = bc.registerService(ConnectorService.class.getName(), new ConnectorServiceImpl(bc), null);
	}

	public void stop(BundleContext bc) {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		log.close();
	}
}
