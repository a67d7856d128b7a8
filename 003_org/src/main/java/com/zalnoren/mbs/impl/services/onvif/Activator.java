/*
 * Manages the ONVIF core bundle's lifecycle. On start it opens a service tracker over one OR
 * filter, registers a TLS configuration as a ManagedService, builds and registers the device
 * factory and the discovery service, and finally registers itself as a backup provider. Stop
 * undoes these steps in roughly reverse order. Services that arrive through the tracker are stored
 * in static fields, so other classes in the package reach the timer, event admin, database, thread
 * pool, certificate manager and trust manager through static getters, which can return null until
 * the matching service appears. A restore closes the factory, restores the onvif database and then
 * builds a fresh factory.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.onvif.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.OnvifFactory;
import com.zalnoren.mbs.services.onvif.VerificationPlugin;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.X509TrustManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Core Activator class
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, BackupProvider {

	static final SecurityUtil security = new SecurityUtil(false);
    private static final String LOG_HEADER = "[ONVIF Core] ";

    private static final String TLS_CONFIG_ID = "com.zalnoren.mbs.impl.services.onvif.OnvifTLSConfiguration";
	
	private static final String USE_TRUST_MANAGER_PROPERTY = "mbs.onvif.trustManager";
	private static final String PROCESS_BASIC_INIT_TRUST_MANAGER_PROPERTY = "mbs.onvif.trustDeviceInfo";
	private static final String ONLINE_STATUS_CHECK_INTERVAL = "mbs.onvif.onlineCheckInterval";
	
	/**
	 * Read once when the class loads. Static initializers run in textual order, so both flags and
	 * the interval below are set before the static block and before FILTER is built.
	 */
	static boolean useProvidedTrustManager = security.getBooleanProperty(USE_TRUST_MANAGER_PROPERTY);
	static boolean processBasicInitTrustManager = security.getBooleanProperty(PROCESS_BASIC_INIT_TRUST_MANAGER_PROPERTY);
	/**
	 * Default interval of 30000 ms. It must stay declared above the static block; otherwise this
	 * initializer would run after the block and overwrite a valid property value.
	 */
	static int onlineStatusInterval = 30000;
	/**
	 * Set only when the property is out of range or cannot be parsed; start logs it through
	 * logOnlineStatusCheckProperty.
	 */
	private static String onlineStatusIntervalPropertyWarn;
	
	static {
	    initializeOnlineStatusIntervalProperty();
	}
	
	/**
	 * OR filter over the service types that addingService handles. X509TrustManager is added only
	 * when useProvidedTrustManager is true, so in CertificateManager mode no trust manager is ever
	 * tracked. Example part for Timer: (objectClass=com.zalnoren.util.timer.Timer).
	 */
	private static final String FILTER =
			"(|"
				+ getFilterString(Timer.class.getName())
				+ getFilterString(DBManager.class.getName())
				+ getFilterString(ThreadPoolManager.class.getName())
				+ getFilterString(EventAdmin.class.getName())
				+ (useProvidedTrustManager ? getFilterString(X509TrustManager.class.getName()) : "")
				+ getFilterString(VerificationPlugin.class.getName()) 
			+ ")";

	private static Timer timerService;
	private static EventAdmin eventAdmin;
	
	private static DBManager dbManagerService;
	private static ThreadPoolManager threadPoolService;
	private static CertificateManager certManager;
	private static X509TrustManager providedTrustManager;
	/**
	 * Lock for providedTrustManager, which tracker callbacks write while other threads read it
	 * through getProvidedTrustManager.
	 */
	private static final Object monitorTrustManager = new Object();

	private OnvifFactoryImpl factory;
	private ServiceRegistration<OnvifFactory> factoryReg;

	private ServiceTracker tracker;
	private BundleContext context; 
	private Configuration configuration;

	private OnvifDiscoveryServiceImpl discoveryService;
	private ServiceRegistration<OnvifDiscovery> discoveryReg;
	private ServiceRegistration backupProviderReg;	
	/**
	 * A concurrent queue lets verify iterate while tracker callbacks add or remove plugins;
	 * plugins run in the order they arrived.
	 */
	private ConcurrentLinkedQueue<VerificationPlugin> verificationPlugins = new ConcurrentLinkedQueue<VerificationPlugin>();
	private OnvifTLSConfiguration tlsConfig;
	private ServiceRegistration<ManagedService> tlsConfigReg;

	/**
	 * Starts this service bundle
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		
		this.context = context; 
		// The tracker is opened first because ServiceTracker.open calls addingService for matching
		// services that are already registered, so the static service fields can be filled before
		// the rest of start runs.
		tracker = new ServiceTracker(context, context.createFilter(FILTER), this); 
		tracker.open();
		
		// The CertificateManager is looked up once here and not tracked; if it is not registered
		// at this moment, start does not set it.
		if (!useProvidedTrustManager) {
			ServiceReference<CertificateManager> certManRef = context.getServiceReference(CertificateManager.class);
			if (certManRef != null) {
				certManager = context.getService(certManRef);
			}
		}
		
        logSSLContextServices();
        logOnlineStatusCheckProperty();
		
		final Hashtable<String, String> tlsConfigProps = new Hashtable<String, String>();
		tlsConfigProps.put(Constants.SERVICE_PID, TLS_CONFIG_ID);		
		// The TLS configuration must exist before loadFactory, which passes this.tlsConfig into
		// the factory. It is published under TLS_CONFIG_ID so configuration admin can deliver its
		// settings.
		initializeTLSConfiguration(new OnvifTLSConfiguration());
		tlsConfigReg = (ServiceRegistration<ManagedService>) context.registerService(org.osgi.service.cm.ManagedService.class.getName(), this.tlsConfig, tlsConfigProps);
		
		loadFactory();
		
		// Uses the Configuration that loadFactory just created, so this step must come after
		// loadFactory.
		discoveryService = new OnvifDiscoveryServiceImpl(configuration);
		discoveryReg = context.registerService(OnvifDiscovery.class, discoveryService, null);
		
		java.util.Hashtable props = new java.util.Hashtable(); 
		props.put("mbs.backupadmin.provider.aliases", "onvif");
		backupProviderReg = context.registerService(BackupProvider.class, this, props);
	}

    private void logOnlineStatusCheckProperty() {
        if (onlineStatusIntervalPropertyWarn != null) {
            Log.warn(LOG_HEADER + onlineStatusIntervalPropertyWarn);
        }
        Log.info(LOG_HEADER + "Setting the Online status check interval to: " + onlineStatusInterval + " milliseconds."); 
    }

    private void logSSLContextServices() {
        Log.info(LOG_HEADER +  "Initializing SSLContext services settings...");
		Log.info(LOG_HEADER +  "Configured to use provided " + (useProvidedTrustManager ? "TrustManager" : "CertificateManager") + " service.");			
		Log.info(LOG_HEADER +  "Configured to " + (processBasicInitTrustManager ? "not allow" : "allow" ) + " BasicInit state if device is not trusted.");
    }

	void initializeTLSConfiguration(OnvifTLSConfiguration tlsConfig) {
		this.tlsConfig = tlsConfig;
		Log.info(LOG_HEADER +  "Onvif TLS configuration initialized!");
	}
	
	/**
	 * Stops this service bundle
	 */
	@Override
	public void stop(BundleContext context) {
		// Registrations are removed before the factory is closed, and the tracker is closed last,
		// so tracked services stay set while the registrations are torn down.
		if (backupProviderReg != null) {
			backupProviderReg.unregister();
			backupProviderReg = null;
		}
		
		if (discoveryReg != null) {
			discoveryReg.unregister();
			discoveryService.dispose();
			discoveryReg = null;
		}
		
		if(tlsConfigReg != null) {
			tlsConfigReg.unregister();
			tlsConfigReg = null;
		}

		closeFactory();
		
		verificationPlugins.clear();
		
		// Closing the tracker calls removedService for each tracked service, which resets the
		// static service fields to null.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/**
	 * unregister the factory and dispose the factory
	 */
	private void closeFactory() {
		// factoryReg doubles as the flag that a factory is loaded, so a second call, from stop or
		// from restore, does nothing.
		if (factoryReg != null) {
			factoryReg.unregister();
			factoryReg = null;
			factory.dispose();
			factory = null;
		}
	}


	/*
	 * ServiceTrackerCustomizer interface methods.
	 */
	@Override
	public Object addingService(ServiceReference reference) {
		// Returning the service tells the tracker to track it and later call removedService for
		// it; returning null makes the tracker ignore that reference.
		Log.debug( LOG_HEADER +  "Adding Service: " + reference.getProperty(Constants.OBJECTCLASS));
		
		Object service = context.getService(reference);
		
		if (service instanceof Timer) {
			setTimer((Timer) service);
			return service;
		} else if (service instanceof EventAdmin) {
			setEventAdmin((EventAdmin) service);
			return service;
		} else if (service instanceof DBManager) {
			setDBManager((DBManager) service);
			return service;
		} else if (service instanceof ThreadPoolManager) {
			setThreadPoolManager((ThreadPoolManager) service);
			return service;
		} else if (service instanceof X509TrustManager) {
			Log.info(LOG_HEADER +  "X509TrustManager Service provided.");			
			// Only a trust manager whose service PID passes isVerifiedTrustManager is used, and
			// only the first one: while one is set, any other returns null and is never tracked.
			if (isVerifiedTrustManager(reference) && providedTrustManager == null) {				
				Log.info(LOG_HEADER +  "X509TrustManager Service verified and set.");
				Log.debug(LOG_HEADER +  "X509TrustManager Service provided by bundle: " + reference.getBundle().getBundleId());			
				if (providedTrustManager == null) {
					setProvidedTrustManager((X509TrustManager)service);
					// If the factory is already loaded, it is told to reinitialize its devices so
					// they can make use of the new trust manager.
					if (this.factory != null) {						
						Log.info(LOG_HEADER +  "Factory is ready, calling reinitialize to all devices, which are secured, but not trusted.");
						this.factory.reinitializeDevices();					
					}
				}							
			} else {				
				return null;
			}
			return service;
		} else if (service instanceof VerificationPlugin) {
			verificationPlugins.add((VerificationPlugin)service);
			return service;
		}
		return null;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		Log.debug( LOG_HEADER +  "Removing Service: " + reference.getProperty(Constants.OBJECTCLASS));
		
		if (service instanceof Timer) {
			setTimer(null);
		} else if (service instanceof EventAdmin) {
			setEventAdmin(null);
		} else if (service instanceof DBManager) {
			setDBManager(null);
		} else if (service instanceof ThreadPoolManager) {
			setThreadPoolManager(null);
		} else if (service instanceof X509TrustManager) {
			// Unverified or surplus trust managers were never tracked, so this branch clears the
			// field only for the one that was set.
			if (isVerifiedTrustManager(reference) && providedTrustManager != null) {
				Log.info(LOG_HEADER + "Unset X509TrustManager Service.");
				setProvidedTrustManager(null);
			}
		} else if (service instanceof VerificationPlugin) {
			verificationPlugins.remove(service);
		}
	}


	/*
	 * Timer API methods
	 */

	/**
	 * Register a customized timer with given request id and request type
	 * 
	 * @param timerListener the listener to be notified when timeout occurs
	 * @param timeout       time in milliseconds, after which the timer should be activated
	 * @param reqId         the request id of the timer listener
	 * @param type          the type of the timer
	 */
	public static void registerTimer(TimerListener timerListener, long timeout, int reqId, int type) {
		// Without a Timer service the request is only logged and dropped; the caller gets neither
		// a timer nor an exception.
		if (timerService != null) {
			timerService.addNotifyListener(timerListener, 1, type, timeout, reqId);
		} else {
			Log.error("[ONVIF Core] Can not register timer. Missing Timer Service!");
		}
	}

	/**
	 * Unregister a timer listener.
	 * 
	 * @param timerListener The registered timer listener.
	 * @param requestId     The request id of the timer listener.
	 */
	public static void unregisterTimer(TimerListener timerListener, int requestId) {
		if (timerService != null) {
			timerService.removeListener(timerListener, requestId);
		} else {
			Log.error("[ONVIF Core] Can not unregister timer. Missing Timer Service!");
		}
	}


	/*
	 * Setters for services from OSGi
	 */

	/**
	 * Set a default timer service provided by OSGi
	 */
	public static void setTimer(Timer _timerService) {
		timerService = _timerService;
	}

	/**
	 * Set a default event admin service provided by OSGi
	 */
	public static void setEventAdmin(EventAdmin _eventAdmin) {
		eventAdmin = _eventAdmin;
	}
	
	public static EventAdmin getEventAdmin(){
		return eventAdmin;
	}
	
	public static void setDBManager(DBManager dbManager) {
		dbManagerService = dbManager;
	}
	
	public static DBManager getDBManager() {
		return dbManagerService;
	}
	
	public static void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
		threadPoolService = threadPoolManager;
	}
	
	public static ThreadPoolManager getThreadPoolManager() {
		return threadPoolService;
	}
	
	public static CertificateManager getCertificateManager() {
		return certManager;
	}	
	/**
	 * Unlike the other static service fields, which are plain assignments, this one is guarded by
	 * monitorTrustManager.
	 */
	public static void setProvidedTrustManager(X509TrustManager trustManager) {
		synchronized (monitorTrustManager) {
			providedTrustManager = trustManager;
		}
	}
	
	public static X509TrustManager getProvidedTrustManager() {
		synchronized (monitorTrustManager) {
			return providedTrustManager;
		}
	}
		
	/**
	 * Runs every registered plugin in turn. The first IOException stops the loop and propagates,
	 * so any later plugins are not run.
	 */
	public void verify(OnvifDeviceImpl device, ConnectionServiceImpl connService) throws IOException {
		for (VerificationPlugin verificationPlugin : verificationPlugins) {
			verificationPlugin.verify(device, connService);
		}
	}

	/**
	 * Writes the custom DB named onvif through the tracked DBManager; if that DB does not exist,
	 * nothing is written to out.
	 */
	public void backup(OutputStream out) throws Exception {
		DB db = dbManagerService.getCustomDB("onvif");
		if (db != null) {
			Log.info(LOG_HEADER +  "Backing up ONVIF DB...");
	        db.backup(out);
	        Log.info(LOG_HEADER +  "Backup ONVIF DB complete.");
		}
    }

	/**
	 * The factory is closed before the database is restored and rebuilt afterwards, so no factory
	 * is registered while the data changes. The method returns true whether or not the onvif DB
	 * existed.
	 */
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		Log.info(LOG_HEADER +  "ONVIF DB restoring...");
		Log.info(LOG_HEADER +  "Closing the ONVIF Factory...");

		closeFactory();

		DB db = dbManagerService.getCustomDB("onvif");
		if (db != null) {
			Log.info(LOG_HEADER +  "Restoring...");
	        db.restore(in);
		}

		Log.info(LOG_HEADER +  "Loading the ONVIF Factory...");
        loadFactory();
        Log.info(LOG_HEADER +  "ONVIF DB restored.");
		return true;
	}
	
	/**
	 * recreates the factory
	 * @throws Exception 
	 */
	private void loadFactory() throws Exception {
		// Each load creates a new Configuration, so local addresses and the multicast port are
		// detected again and the configuration field is replaced.
		configuration = new Configuration();
		configuration.setUpdated();
		factory = new OnvifFactoryImpl(configuration, context, this, this.tlsConfig);
		factory.init();
		factoryReg = context.registerService(OnvifFactory.class, factory, null);
	}

	public String getDataVersion() {
		return null;
	}
	
	public BundleContext getBundleContext() {
		return context;
	}

	/**
	 * A trust manager counts as verified only when its service PID is a String equal to the
	 * expected PID; a missing or non-String property fails the check.
	 */
	private boolean isVerifiedTrustManager(ServiceReference reference) {
		Object property = reference.getProperty(Constants.SERVICE_PID);
		return property instanceof String && property.equals("com.zalnoren.mbs.services.onvif.trustManager.pid");		
	}
	
	private static String getFilterString(String name) {
		return "(" + Constants.OBJECTCLASS + "=" + name + ")";
	}
	
	/**
	 * A missing property leaves the 30000 default. Values from 1000 to 3600000 inclusive are
	 * accepted: 60000 replaces the default, while 500 or 4000000 keep 30000 and store a warning.
	 * Non-numeric input such as abc stores the parse error message instead.
	 */
	private static void initializeOnlineStatusIntervalProperty() {
	    String property = security.getProperty(ONLINE_STATUS_CHECK_INTERVAL);
	    if (property == null) {
	        return;
	    }
	    
	    try {
	        int value = Integer.parseInt(property);
	        if (value < 1000 || value > 3600000) {
	            onlineStatusIntervalPropertyWarn = "The value specified for Online Status Interval is out of allowed range (1000 - 3600000): " + value;
	        } else {
	            onlineStatusInterval = value;
	        }	        
	    } catch (NumberFormatException e) {
	        onlineStatusIntervalPropertyWarn = "Cannot parse " + ONLINE_STATUS_CHECK_INTERVAL + " property. Reason: " 
	                + e.getClass() + ": " + e.getMessage();
	    }	    
	}
}
