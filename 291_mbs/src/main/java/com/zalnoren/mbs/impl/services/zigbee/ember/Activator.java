package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeLogConfiguration;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Driver's activator
 * 
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

	/**
	 * Config pid for the COMM FactoryPid-ZigBee Alliance HA Coordinator
	 * Connection pairs
	 */
	public static final String CONFIGURATION_COMM_FPID = "mbs.zb.ember.comm.fpid";

	/**
	 * Config pid for the PAN FactoryPid-ZigBee Alliance HA Coordinator
	 * Connection pairs
	 */
	public static final String CONFIGURATION_PAN_FPID = "mbs.zb.ember.pan.fpid";

	/**
	 * The driver's backup provider name
	 */
	public static final String BACKUP_DRIVER_NAME = "mbs.zb.ember";

	/**
	 * Log configuration pid
	 */
	private static final String LOG_CONFIGURATION_PID = "zigbee.log.driver.ember.pid";
	
	/**
	 * System log service referenced instance
	 */
	protected static Log log;

	/**
	 * Bundle context of the driver bundle
	 */
	protected BundleContext bc;

	/**
	 * Instance of the BasicTracker: utility that tracks requested services
	 * whose presence is required for some driver modules to work properly.
	 */
	protected static BasicTracker sTracker;

	/**
	 * Instance of the ZigBeeDriverEvent Dispatcher
	 */
	protected static ZigBeeEventsDispatcher driverEventsDispatcher;

	/**
	 * Instance of the ZigBeeCoordinatorConnectionFactory that creates and
	 * destroys instances of Ember Coordinators
	 */
	EmberCoordinatorConnectionFactory ccFactory;

	/**
	 * Instance of the CoordinatorConnectionManager that manages the different
	 * factories/managers which are used to create Ember Coordinator instances
	 * depending on the different configurations of the communicator and PAN
	 * services
	 */
	protected static EmberCoordinatorConnectionManager ccManager;

	/**
	 * ServiceTracker for the metadata service
	 */
	private ServiceTracker zclMetaDataServiceTracker;
	/**
	 * The metadata service
	 */
	protected static ZCLMetaDataService zclMetaDataService;
	
	/**
	 * Registration of the backup provider service
	 */
	ServiceRegistration backupReg;

	/**
	 * Instance of the backup provider
	 */
	static EmberZigBeeBackupProvider backup;
	
	/**
	 * ZigBee Log configuration.
	 */
	private ZigBeeLogConfiguration logConfiguration;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		log = new Log(bc);
		this.logConfiguration = new ZigBeeLogConfiguration(bc, log, LOG_CONFIGURATION_PID, ManagedService.class.getName());
		
		// The backup provider is only registered during a real bundle start, not when start is
		// called in another bundle state.
		boolean starting = bc.getBundle().getState() == Bundle.STARTING;
                
		// register the backup provider
		if (starting) {
			// The backup provider gets this activator, so it must be created after log is set and
			// before the trackers exist.
			backup = new EmberZigBeeBackupProvider(bc, log, this, BACKUP_DRIVER_NAME);
			Hashtable properties = new Hashtable(2);
			properties.put("mbs.backupadmin.provider.aliases", "com.zalnoren.mbs.zigbee.ember");
			backupReg = bc.registerService(
					BackupProvider.class.getName(), backup, properties);
			// init runs after registration, so the provider is already visible as a service while
			// it initialises.
			backup.init();
		}
		// initialize the event dispatcher
		driverEventsDispatcher = new ZigBeeEventsDispatcher(bc, log);
		driverEventsDispatcher.open();

		// initialize the BasicTracker
		sTracker = new BasicTracker(bc);

		// initialize the Coordinator Connection Factory
		ccFactory = new EmberCoordinatorConnectionFactory(bc, log,
				driverEventsDispatcher, sTracker);

		// initialize the CoordinatorConnectionManager
		ccManager = new EmberCoordinatorConnectionManager(
				CONFIGURATION_COMM_FPID, CONFIGURATION_PAN_FPID,
				"ZigBee Ember/SiLabs Coordinator Connection Factory",
				ccFactory, driverEventsDispatcher, sTracker, bc, log);

		// The factory and the tracker both need the manager, which in turn needs the factory, so
		// the manager is injected after construction.
		ccFactory.setManager(ccManager);
		
		sTracker.setManager(ccManager);
		
		// The tracker is opened only after its manager is set, so tracked services always have a
		// manager to report to.
		sTracker.open();
		
		zclMetaDataServiceTracker = new ServiceTracker(bc,
				ZCLMetaDataService.class.getName(), this);
		// Opening this tracker calls addingService, which uses bc, so bc must be assigned before
		// this point.
		zclMetaDataServiceTracker.open();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext bc) throws Exception {
		
		//remove the backup provider
		if (bc.getBundle().getState() == Bundle.STOPPING) {
                    // backupReg is null when start ran outside the STARTING state, because
                    // registration was skipped then.
                    if (backupReg != null) {
			backupReg.unregister();
			backupReg = null;
                    }
		}
		
		// stop all connections and providers
		if (ccManager != null) {
			// Connections are closed before the tracker and dispatcher they use are shut down.
			ccManager.close();
		}

		// close the basic tracker
		if (sTracker != null) {
			sTracker.close();
			sTracker = null;
		}

		// close the event dispatcher
		if (driverEventsDispatcher != null) {
			driverEventsDispatcher.close();
			driverEventsDispatcher.close();
		}

		if (zclMetaDataServiceTracker != null) {
			zclMetaDataServiceTracker.close();
			zclMetaDataServiceTracker = null;
			// The cached metadata service is cleared together with its tracker so no stale
			// reference is left after stop.
			zclMetaDataService = null;
		}

		// logConfiguration is created unconditionally in start, so it is assumed non-null here.
		this.logConfiguration.unregister();
		this.logConfiguration = null;
		
                this.bc = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi
	 * .framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		// The service object is cached in a static field so other driver classes can reach the
		// metadata service.
		zclMetaDataService = (ZCLMetaDataService) bc.getService(reference);
		return zclMetaDataService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi
	 * .framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi
	 * .framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		bc.ungetService(reference);
		// Only one metadata service is held; removing any tracked reference clears the cache.
		zclMetaDataService = null;
	}
}
