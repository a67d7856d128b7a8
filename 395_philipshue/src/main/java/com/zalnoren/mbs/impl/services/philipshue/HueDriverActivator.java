/*
 * Connects the Hue driver to OSGi. On start it registers itself as a ManagedService and blocks
 * until the first configuration arrives, then tracks the EventAdmin and DBManager services. Once
 * both are present and configuration has been received, it registers a backup provider over the
 * "PhilipsHue" database and publishes a HueBridgeManagerImpl as the PhilipsHueBridgeManager
 * service. Later configuration updates restart the bridge manager, and losing either tracked
 * service tears down what depends on it. The tracker callbacks, updated, and the start and stop
 * methods all share the service fields.
 */
package com.zalnoren.mbs.impl.services.philipshue;

import com.zalnoren.mbs.impl.services.philipshue.database.HueBackupProvider;
import com.zalnoren.mbs.impl.services.philipshue.database.HueDatabase;
import com.zalnoren.mbs.impl.services.philipshue.database.HueDatabaseException;
import com.zalnoren.mbs.impl.services.philipshue.database.HueDatabaseImpl;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueDriverActivator implements BundleActivator, ServiceTrackerCustomizer, ManagedService, HueServiceExecutor {

	private final static Logger LOG = LoggerFactory.getLogger(HueDriverActivator.class);
	
	private static final String HUE_MANAGER_FPID = "com.zalnoren.mbs.services.philipshue.bridge.manager";

	// OSGi Services Used
	public EventAdmin eventAdmin;

	ServiceReference<EventAdmin> eventAdminServiceRef;
	/**
	 * Static and public. It is created in start after the first configuration arrives, and is
	 * cancelled and cleared in stop.
	 */
	public static Timer timer;
	

	private DB database;
	private HueDatabase hueDatabase;

	// DBManager Service
	private ServiceReference<DBManager> dbManagerServiceRef;
	private DBManager dbManager;

	private ServiceTracker usedServicesTracker;

	private ServiceRegistration<HueBridgeManagerImpl> bridgeManagerServReg;
	private HueBridgeManagerImpl hueBridgeManager;

	private HueBackupProvider backupProvider;
	private ServiceRegistration<BackupProvider> backupProviderServReg;

	private static final String HUE_CONFIG_PID =  "com.zalnoren.mbs.services.philipshue.config";
	private static final String HUE_CONFIG_NAME = "Philips Hue Driver Configuration";
	ServiceRegistration<ManagedService> managedServiceReg;
	/**
	 * Set by the first updated call. start waits on managedLock until this is true, and
	 * addingService will not start the bridge manager before then.
	 */
	protected boolean managedReceived = false;
	protected Object managedLock = new Object();

	private BundleContext bundleContext;

	public void start(BundleContext context) throws Exception {
		LOG.debug("[HueDriverActivator][start] Starting Driver Core Bundle...");
		this.bundleContext = context;
		
		// Register ManagedService so we will run the bundle after the first received config
		Dictionary managedServiceProps = new Hashtable(2);
		managedServiceProps.put(Constants.SERVICE_PID, HUE_CONFIG_PID);
		managedServiceProps.put("name", HUE_CONFIG_NAME);
		// The configuration admin calls updated on this object with the dictionary for
		// HUE_CONFIG_PID, which releases the wait below.
		managedServiceReg = context.registerService(ManagedService.class, this, managedServiceProps);
		
		synchronized (managedLock) {
			// The loop rechecks the flag after each 10-second timeout or wakeup. start therefore
			// continues only after updated has run, and keeps waiting while no configuration
			// exists.
			while (!managedReceived) {
				managedLock.wait(10000);
			}
		}
		
		timer = new Timer();
		
		// Create filter to get only EventAdmin and DBManager services.
		Filter filter = FrameworkUtil.createFilter(String.format("(|(objectClass=%s)(objectClass=%s))",
				DBManager.class.getName(), EventAdmin.class.getName()));
		// Opening the tracker calls addingService for each matching service that is already
		// registered, so the bridge manager can be published before start returns.
		usedServicesTracker = new ServiceTracker(context, filter, this);
		usedServicesTracker.open();

	}

	public void stop(BundleContext context) throws Exception {
		LOG.debug("[HueDriverActivator][stop] Stoping Driver Core Bundle...");
		if (usedServicesTracker != null) {
			// Closing the tracker calls removedService for each tracked service. That releases the
			// backup provider, the database and the bridge manager before the rest of the cleanup
			// below.
			usedServicesTracker.close();
			usedServicesTracker = null;
		}
		
		if (database != null) {
			database.close();
			database = null;
		}
		
		timer.cancel();
		timer.purge();
		timer = null;
		
		if (managedServiceReg != null) {
			managedServiceReg.unregister();
			managedServiceReg = null;
		}

		this.bundleContext = null;
	}

	/* Event Admin Management */
	private void releaseEventAdminResources() {
		LOG.debug("[HueDriverActivator][releaseEventAdminResources] Release EventAdmin");
		if (eventAdminServiceRef != null) {
			bundleContext.ungetService(eventAdminServiceRef);
			eventAdminServiceRef = null;
			eventAdmin = null;
		}
	}
	
	/**
	 * Detaches the database from the provider before unregistering it. removedService runs this
	 * before releaseDbManagerResources, so the provider is gone before its database is closed.
	 */
	private void releaseBackupProviderResources() {
		LOG.debug("[HueDriverActivator][releaseBackupProviderResources] Unregister BackupProvider");
		if (backupProvider != null) {		
			backupProvider.setDatabase(null);
			backupProvider = null;
		}
		if (backupProviderServReg != null) {
			backupProviderServReg.unregister();
			backupProviderServReg = null;
		}
	}

	private void releaseDbManagerResources() {
		LOG.debug("[HueDriverActivator][releaseDbManagerResources] Release DBManager");
		if (dbManager != null) {
			try {
				dbManager.ungetCustomDB(database);
			} catch (IOException ioException) {
				LOG.error("[HueDriverActivator][releaseDbManagerResources]  Problem during stopping DB service.", ioException);
			} finally {
				hueDatabase.setDB(null);
				hueDatabase = null;
				if (database != null) {
					database.close();
					database = null;
				}
			}
			dbManager = null;
		}

		if (dbManagerServiceRef != null) {
			bundleContext.ungetService(dbManagerServiceRef);
			dbManagerServiceRef = null;
		}
	}
	
	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		LOG.debug("[HueDriverActivator][ManagedService][updated] isFirstConfigInit: {}, configProps: {}",
				!managedReceived, properties);
		// After the first configuration, each update stops the bridge manager and applies the new
		// values. It then re-registers the manager only if EventAdmin and the database are both
		// present; otherwise addingService starts it once they appear.
		if (managedReceived) {
			stopHueService();
			HueConfiguration.update(properties);
			if (eventAdmin != null && hueDatabase != null) {
				startHueService();
			}
		} else {
			// The first call only stores the values and releases the wait in start. No service is
			// started here, because the tracker is opened only after that wait ends.
			HueConfiguration.update(properties);
			managedReceived = true;
			synchronized (managedLock) {
				managedLock.notifyAll();
			}
		}
	}

	public Object addingService(ServiceReference reference) {
		Object service = bundleContext.getService(reference);
		if (service instanceof EventAdmin) {
			eventAdminServiceRef = reference;
			eventAdmin = (EventAdmin) service;
			LOG.debug("[HueDriverActivator][ServiceTracker][addingService] EventAdmin added.");
		} else if (service instanceof DBManager) {
			dbManagerServiceRef = reference;
			dbManager = (DBManager) service;
			LOG.debug("[HueDriverActivator][ServiceTracker][addingService] DBManager added.");
			try {
				// A failure here is only logged and hueDatabase is left unset, so the check below
				// does not start anything.
				database = dbManager.getCustomDB("PhilipsHue");
				hueDatabase = new HueDatabaseImpl(database);
			} catch (IOException | HueDatabaseException exc) {
				LOG.error("[HueDriverActivator][ServiceTracker][addingService] Problem during getting DB.", exc);
			}
		} else {
			LOG.error(
					"[HueDriverActivator][ServiceTracker][addingService] Bug in ServiceTrackerFilter logic. Handled OSGi Service: {}",
					service);
		}

		// The two services can arrive in either order, so each call checks whether the pair is now
		// complete. For example, if EventAdmin arrives first nothing starts; when DBManager
		// arrives second, the backup provider is registered and the bridge manager starts.
		if (eventAdmin != null && hueDatabase != null && managedReceived) {
			LOG.debug("[HueDriverActivator][ServiceTracker][addingService] Register 'BackupProvider' OSGi Service.");
			backupProvider = new HueBackupProvider(database, this);
			backupProviderServReg = bundleContext.registerService(BackupProvider.class, backupProvider, null);
			startHueService();
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		LOG.debug("[HueDriverActivator][ServiceTracker][modifiedService] service: {}", service.getClass().getName());
	}

	public void removedService(ServiceReference reference, Object service) {
		LOG.debug("[HueDriverActivator][ServiceTracker][removedService] service: {}", service.getClass().getName());
		
		// The backup provider is released before the DBManager resources because it holds the
		// database that those release steps close.
		if (service instanceof DBManager) {
			releaseBackupProviderResources();
			releaseDbManagerResources();
		}
		if (service instanceof EventAdmin) {
			releaseEventAdminResources();
		}
		
		// Removing either service stops the bridge manager, since it was built with both the event
		// admin and the database.
		if (bridgeManagerServReg != null) {
			stopHueService();
		}		
	}

	@Override
	public void startHueService() {
		// Returns early when a manager is already registered, so repeated calls from addingService
		// and updated do not publish a second one.
		if (hueBridgeManager != null && bridgeManagerServReg != null) {
			LOG.debug(
					"[HueDriverActivator][startHueService] Skip registering 'HueBridgeManager' as OSGi Service because it is already registered.");
			return;
		}

		LOG.debug("[HueDriverActivator][startHueService] Register 'HueBridgeManager' OSGi Service.");
		hueBridgeManager = new HueBridgeManagerImpl(hueDatabase, eventAdmin);
		Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_PID,  HUE_MANAGER_FPID);
		bridgeManagerServReg = bundleContext.registerService(PhilipsHueBridgeManager.class, hueBridgeManager, props);

	}

	@Override
	public void stopHueService() {
		LOG.debug("[HueDriverActivator][stopHueService] Unregister 'HueBridgeManager'  OSGi Service.");
		// Both steps are null-guarded, so calling this when nothing is registered does nothing
		// beyond the log line.
		try {
			if (hueBridgeManager != null) {
				hueBridgeManager.dispose();
				hueBridgeManager = null;
			}
			if (bridgeManagerServReg != null) {
				bridgeManagerServReg.unregister();
				bridgeManagerServReg = null;
			}
		} catch (PhilipsHueException e) {
			LOG.error("[HueDriverActivator][stopHueService] Exception while stopping PhilipsHueBridgeManager", e);
			e.printStackTrace();
		}
	}

}
