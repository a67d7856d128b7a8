/*
 * Bridges OSGi NetatmoConnect services to the console by tracking them and, for each one that
 * appears, registering a NetatmoPluggableCommands wrapper as a PluggableCommands service in the
 * "netatmo" group. start() must run first, because addingService() reads the stored bundleContext.
 * The tracker then drives addingService() and removedService(), which share the pluggServReg field
 * to pair each registration with its unregistration. stop() closes the tracker, which hands each
 * tracked service back to removedService().
 */
package com.zalnoren.mbs.impl.services.netatmo.pluggable.commands;

import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<NetatmoConnect, NetatmoConnect>{
	
	/** Fields and Constants **/
	
	private static final Logger LOG = LoggerFactory.getLogger(Activator.class);
	
	/**
	 * Tracker whose customizer is this activator, so service arrivals and departures call the
	 * methods below.
	 */
	private ServiceTracker<NetatmoConnect, NetatmoConnect> netatmoConnectTracker;
	/**
	 * Holds only the most recent command registration; removedService() unregisters whatever it
	 * holds.
	 */
	private ServiceRegistration<PluggableCommands> pluggServReg;
	private BundleContext bundleContext;
	
	/** BundleActivator Interface Implementation **/
	
	public void start(BundleContext bundleContext) throws Exception {
		LOG.debug("[NetatmoCommandsActivator] start()");
		this.bundleContext = bundleContext;
		netatmoConnectTracker = new ServiceTracker<NetatmoConnect, NetatmoConnect>(bundleContext, NetatmoConnect.class.getName(), this);
		// Opening the tracker also calls addingService() for matching services already registered.
		netatmoConnectTracker.open();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		LOG.debug("[NetatmoCommandsActivator] stop()");
		
		if (netatmoConnectTracker != null) {
			// Closing calls removedService() for each tracked service, which unregisters the
			// commands.
			netatmoConnectTracker.close();
			netatmoConnectTracker = null;
		}
		this.bundleContext = null;
	}
	
	/** ServiceTrackerCustomizer Interface Implementation **/

	@Override
	public NetatmoConnect addingService(ServiceReference<NetatmoConnect> reference) {
		LOG.debug("[NetatmoCommandsActivator] addingService(), Register PluggableCommand");
		
		// Each call to getService() adds a use of the service for this bundle.
		NetatmoConnect netatmoConnect = bundleContext.getService(reference);
		NetatmoPluggableCommands netatmoCommands = new NetatmoPluggableCommands(netatmoConnect);
		
		// These properties repeat the group name and help text that the commands object reports.
		final Hashtable<String, String> regProps = new Hashtable<String, String>(); 
		regProps.put("group", "netatmo"); //$NON-NLS-1$
		regProps.put("description", "This group holds console commands to manage Netatmo connection and devices."); //$NON-NLS-1$
		    
		pluggServReg = bundleContext.registerService(PluggableCommands.class, netatmoCommands, regProps);
		
		// The returned object is what the tracker keeps and later passes to removedService().
		return bundleContext.getService(reference);
	}

	@Override
	public void modifiedService(ServiceReference<NetatmoConnect> reference, NetatmoConnect service) {
	}

	@Override
	public void removedService(ServiceReference<NetatmoConnect> reference, NetatmoConnect service) {
		LOG.debug("[NetatmoCommandsActivator] removedService(), Unregister NetatmoPluggableCommand");
		// The null check makes a second removal, or a removal with nothing registered, do nothing.
		if(pluggServReg != null){
			pluggServReg.unregister();
			pluggServReg = null;
		}
	}

}
