package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator class implementation. Registers a PluggableCommands service.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	/**
	 * The interface class name of the PluggableCommands interface.
	 */
	static final String PC_CLAZZ = PluggableCommands.class.getName();
	
	/**
	 * Service tracker used to track ZCLMetaDataService services.
	 */
	private ServiceTracker tracker;
	
	/**
	 * Connection tracker used to track CoordinatorConnections.
	 */
	private ConnectionTracker ccTracker;
	
	/**
	 * Bundle context of the owner of this class
	 */
	private BundleContext bc;
	
	/**
	 * Service registration in the OSGi framework instance
	 */
	private ServiceRegistration reg;
	
	/**
	 * The meta data service we have.
	 */
	private ZCLMetaDataService metaDataService;
	
	/**
	 * The Commands we will provide.
	 */
	private Commands commands;
	
	// BundleActivator

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public synchronized void start(BundleContext bc) throws Exception {
		// The context is kept for the tracker callbacks, which need it to get services and
		// register the commands.
		this.bc = bc;
		
		// This activator is its own customizer, so every matching service goes through
		// addingService below.
		tracker = new ServiceTracker(this.bc, ZCLMetaDataService.class.getName(), this);
		tracker.open();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public synchronized void stop(BundleContext bc) {
		// Clearing the field makes a late addingService call return null instead of taking a
		// service.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	// ServiceTrackerCustomizer

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public final synchronized Object addingService(ServiceReference ref) {
		// A null tracker means stop has already run, so no service is taken.
		if (tracker == null) {
			return null;
		}
		
		Object service = this.bc.getService(ref);
		// Only the first metadata service is used; any other one is still tracked but ignored
		// until this one is removed.
		if (metaDataService == null && service instanceof ZCLMetaDataService) {
			metaDataService = (ZCLMetaDataService) service;
			
			// Commands are built and registered once per held metadata service; removedService
			// resets them so a later service can rebuild them.
			if (commands == null) {
				/*
				 * Create the connection tracker and get the currently available
				 * services.
				 */
				if (ccTracker == null) {
					// The connection tracker is created once and reused; after a removal it is
					// closed and then opened again here.
					ccTracker = new ConnectionTracker(this.bc);
				}
				ccTracker.open();
				
				commands = new Commands(this.bc, metaDataService, ccTracker);
				/*
				 * register the pluggable commands
				 */
				final Hashtable props = new Hashtable(3, 1);
				props.put("group", commands.getGroupName());
				props.put("description", commands.getGroupHelpMessage());
				// Unregistered in removedService, when the metadata service it was built on goes
				// away.
				this.reg = this.bc.registerService(PC_CLAZZ, commands, props);
			}
		}
		
		// The service is returned even if it is not used, so the tracker keeps tracking it.
		return service;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public final void modifiedService(ServiceReference ref, Object service) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public final synchronized void removedService(ServiceReference ref, Object service) {
		// Only the held service tears the commands down; removing one of the ignored services
		// changes nothing.
		if (service.equals(this.metaDataService)) {
			this.metaDataService = null;
			if (commands != null) {
				// The command service is unregistered before its connections are closed and its
				// sets are cleaned, so no shell call reaches a set that is being cleaned.
				reg.unregister();
				ccTracker.close();
				commands.clean();
				commands = null;
			}
		}
	}
}
