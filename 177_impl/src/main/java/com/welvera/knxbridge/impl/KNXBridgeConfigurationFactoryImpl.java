/*
 * Receives bridge configurations from Configuration Admin under the factory PID
 * knx.protocol.bridge and turns each one into a running bridge through the manager. Every update
 * first tears down the bridge for that PID and then builds a new one. It then posts a success or
 * failure event carrying the PID on the com/welvera/knx/bridge topic. The entry points are
 * synchronized, so updates, deletions and dispose do not interleave.
 */
package com.welvera.knxbridge.impl;

import com.welvera.knxbridge.KNXBridgeConfigurationConstants;
import com.welvera.knxbridge.KNXBridgeEventConstants;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * 
 * Configure the KNXBridge with ManagedServiceFactory service.
 * 
 * 
 */
public class KNXBridgeConfigurationFactoryImpl implements
		KNXBridgeConfigurationConstants, ManagedServiceFactory {

	/**
	 * Maps each configuration PID to its configuration object, which the manager also uses as the
	 * key for that PID's bridge.
	 */
	private final Map<String, KNXBridgeConfiguration> pid2config = new HashMap<String, KNXBridgeConfiguration>();

	private ServiceRegistration<ManagedServiceFactory> managedServiceFactoryReg;

	private EventAdmin eventAdmin;
	
	private KNXBridgeManager manager;

	protected KNXBridgeConfigurationFactoryImpl(BundleContext context, KNXBridgeManager manager, EventAdmin eventAdmin) {
		this.manager = manager;
		this.eventAdmin = eventAdmin;
		// Registering here lets Configuration Admin call updated as soon as this line runs, which
		// is why manager and eventAdmin are assigned first.
		managedServiceFactoryReg = context.registerService(
				ManagedServiceFactory.class, this,
				getManagedServiceProperties());
	}

	public synchronized void dispose() {
		managedServiceFactoryReg.unregister();
		managedServiceFactoryReg = null;
		eventAdmin = null;
		manager = null;
		pid2config.clear();
	}

	@Override
	public String getName() {
		return "KNX to IoT Protocol Bridge Configuration";
	}

	@Override
	public synchronized void updated(final String pid,
			final Dictionary<String, ?> properties) throws ConfigurationException {

		// Removing first means a changed configuration replaces the old bridge rather than adding
		// a second one; for a new PID nothing is found and null is passed on to the manager, which
		// then finds nothing to dispose.
		removeConfiguration(pid);
		try {
			// If the dictionary is rejected, the old bridge has already been removed, so the PID
			// is left with no bridge; the failure is posted and then rethrown to Configuration
			// Admin.
			addConfiguration(pid, properties);
			postKNXConfigurationEvent(pid, KNXBridgeEventConstants.Status.SUCCESS, null);
		} catch (ConfigurationException ce) {
			postKNXConfigurationEvent(pid, KNXBridgeEventConstants.Status.FAILED, ce.getMessage());
			throw ce;
		}
	}

	@Override
	public synchronized void deleted(String pid) {
		removeConfiguration(pid);

	}

	private void addConfiguration(final String pid,
			Dictionary<String, ?> properties) throws ConfigurationException {
		// Only this constructor can throw the checked ConfigurationException here, so a rejected
		// dictionary leaves neither a map entry nor a bridge.
		KNXBridgeConfiguration bridgeConfig = new KNXBridgeConfiguration((Dictionary) properties);
		pid2config.put(pid, bridgeConfig);
		manager.addKnxBridge(bridgeConfig);
	}

	private void removeConfiguration(final String pid) {
		KNXBridgeConfiguration bridgeConfig = pid2config.remove(pid);
		manager.removeKnxBridge(bridgeConfig);
	}

	/**
	 * Post the KNX bridge status event.
	 * 
	 * @param pid
	 *            the PID of KNX bridge configuration
	 * @param status
	 *            the KNX bridge status
	 * @param message
	 *            the error message, or null
	 */
	private void postKNXConfigurationEvent(String pid, KNXBridgeEventConstants.Status status, String message) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(KNXBridgeEventConstants.Property.PID.getName(), pid);
		props.put(KNXBridgeEventConstants.Property.STATUS.getName(), status);
		if (message != null) {
			props.put(KNXBridgeEventConstants.Property.MESSAGE.getName(), message);
		}
		Event event = new Event("com/welvera/knx/bridge", props);
		// postEvent delivers asynchronously, so listeners may receive the status after updated has
		// returned.
		eventAdmin.postEvent(event);
	}

	private static Dictionary<String, ?> getManagedServiceProperties() {
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put(Constants.SERVICE_PID, "knx.protocol.bridge");
		return properties;
	}
}
