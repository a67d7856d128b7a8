/*
 * Registers itself as a ManagedService under PID and builds the driver from each configuration it
 * receives. Every call to updated first disposes the current NetatmoConnectImpl. When the
 * properties carry a url and the bundle is running, it then creates and registers a new one. The
 * bc field links start, updated and stop: stop unregisters the configuration service, disposes the
 * driver through updated(null), and only then clears bc.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netatmo driver activator: its configuration (PID {@link #PID}: url, clientId, clientSecret, scope) makes
 * one NetatmoConnect driver for that address and client; without one no driver is registered.
 */
public class Activator implements BundleActivator, ManagedService {

	private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

	public static final String PID = "mbs.netatmo.driver";

	private BundleContext bc;
	private ServiceRegistration<ManagedService> configReg;
	private NetatmoConnectImpl driver;

	@Override
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", PID);
		configReg = bc.registerService(ManagedService.class, this, props);
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		if (configReg != null) {
			configReg.unregister();
			configReg = null;
		}
		updated(null);
		this.bc = null;
	}

	@Override
	public synchronized void updated(Dictionary<String, ?> properties) {
		if (driver != null) {
			driver.dispose();
			driver = null;
		}
		if (properties != null && properties.get("url") != null && bc != null) {
			driver = new NetatmoConnectImpl((String) properties.get("url"), (String) properties.get("clientId"),
					(String) properties.get("clientSecret"), properties.get("scope") != null ? (String) properties.get("scope") : "read_station");
			driver.register(bc);
			LOG.info("Netatmo driver registered for " + properties.get("url"));
		}
	}
}
