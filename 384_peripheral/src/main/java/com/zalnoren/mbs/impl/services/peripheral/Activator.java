/*
 * Builds the peripheral admin implementation, fills it with manual peripherals, opens one service
 * tracker for its dependencies, then registers predefined peripherals and publishes the admin as a
 * PeripheralAdmin service. Every tracker callback injects or clears a dependency on the shared
 * static periphAdminSvc. As a platform state listener it answers state 10 by requesting state 11.
 * On state 11 it configures ready peripherals and queues missing drivers for install.
 * Factory-config metadata events re-run configuration for peripherals whose error code is 1113 and
 * whose driver FPID matches the event pid.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.metatype.MetaDataListener;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.peripheral.spi.DriverInstaller;
import com.zalnoren.mbs.services.peripheral.spi.ElementInfoProvider;
import com.zalnoren.mbs.services.peripheral.spi.SpecificInfoProvider;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator/container for PeripheralAdmin service
 */
public class Activator implements BundleActivator, PlatformStateListener, ServiceTrackerCustomizer, MetaDataListener {
	
	/**
	 * Set only when the tracker delivers a PlatformState service. stateChanged and the
	 * DriverInstaller branch of addingService use it to request state 11.
	 */
	private PlatformState psSvc = null;
	/**
	 * Property read once in start. Only the exact string "true" turns compatibility mode on; a
	 * missing value defaults to "false".
	 */
	private static final String PERIPHERAL_WRITE_ENABLE_COMPATIBILITY = "peripheral.write.enable.compatibility";

	//metadata types to listen for
	private static final String[] META_TYPES = {"FactoryConfig"};
	
	
	/**
	 * An LDAP OR over objectClass matching nine interfaces, so one tracker covers every dependency
	 * and addingService dispatches on the runtime type.
	 */
	private static final String FILTER = 
		"(|" +
		"(" + Constants.OBJECTCLASS + "="
				+ EventAdmin.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ PlatformState.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ DeviceObserver.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ SpecificInfoProvider.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ ElementInfoProvider.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ DriverInstaller.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ ConfigurationAdmin.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "="
				+ MetaTypeUtils.class.getName() + ")" + 	
		"(" + Constants.OBJECTCLASS + "="
				+ MetaDataManager.class.getName() + ")" +
		")";
	        
	
	/**
	 * Static so the static log and driver-check helpers can reach it; stop sets it back to null.
	 */
	private static BundleContext context;
	
    /**
     * Used by the tracker callbacks. Returns null after stop.
     */
    static BundleContext getContext() {
    	return context;
    }

	//service registrations
    //PeripheralAdmin registration
	private ServiceRegistration regPeriphAdmin;
    //PeripheralAdmin instance
	private static PeripheralAdminImpl periphAdminSvc;
	//commands registration
	private ServiceRegistration commandsReg;
	//tracked DeviceObservers
	private Map devObserversMap;

	/**
	 * Shared by the static logging helpers, which skip logging while it is null.
	 */
	private static Log log;
	private ServiceRegistration pslReg;
	//tracker for the required services
	private ServiceTracker tracker;
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		log = new Log(bundleContext);
		// Must exist before tracker.open. ServiceTracker.open calls addingService synchronously
		// for services already registered, and those callbacks call setters on this instance.
		periphAdminSvc = new PeripheralAdminImpl();
		boolean enableWriteCompatibility = 
			"true".equals(PropertyUtils.getProperty(
					bundleContext, PERIPHERAL_WRITE_ENABLE_COMPATIBILITY, "false"));
		periphAdminSvc.setCompatibilityMode(enableWriteCompatibility);
		// Manual peripherals are registered before any dependency is injected; predefined ones are
		// registered after the tracker opens.
		periphAdminSvc.registerManualPeripherals();
		
		// Created before the tracker opens because a DeviceObserver that is already registered is
		// put into this map during open.
		devObserversMap = new HashMap();
		//subscribe for all services that we need at start
		tracker = new ServiceTracker(context, 	context.createFilter(FILTER), this);
		tracker.open();

		//register all predefined peripherals in the PeripheralAdmin
		//peripherals that require drivers (and don't have driver installed) will be checked
		//for driver installation on PlatformState 11 entry
		periphAdminSvc.registerPredefinedPeripherals();
				

		//register PeripheralAdmin as service
		regPeriphAdmin = 
			bundleContext.registerService(PeripheralAdmin.class.getName(), periphAdminSvc, null);
		//register commands
		try {
			// The commands class is looked up by name, so a ClassNotFoundException reaching the
			// catch below skips only the commands registration.
			SecurityUtil util = new SecurityUtil();
			
			final Constructor constr = (Constructor)util.doPrivileged(
					new PrivilegedDispatcher() {
					
						public Object dispatchPrivileged(int type, Object obj1,
								Object obj2, Object obj3, Object obj4)
								throws Exception {
							Class c = Class.forName("com.zalnoren.mbs.impl.services.peripheral.DriverOpCommands");
							return c.getDeclaredConstructor(new Class[] {DriverOperationScheduler.class});
						}
														
					}, 0, null);
					
					// The commands object is built around the admin's driver operation scheduler,
					// the same scheduler that checkDrivers feeds install lists to.
					Object commandsObject = constr.newInstance(new Object[] {periphAdminSvc.driverOpScheduler});
					commandsReg = context.registerService(
							"com.zalnoren.util.pcommands.PluggableCommands", commandsObject, null);
		} catch (ClassNotFoundException e) {
			//ignore
		}
		//schedule the drivers pending uninstall
		periphAdminSvc.scheduleDriversUninstall();
		// Ranking -10 is below the default ranking of 0, which orders this listener after
		// default-ranked ones that rank-aware code sorts.
		Dictionary props = new Hashtable();
		props.put("service.ranking", new Integer(-10)); 
		// Registered last, after the admin service and the uninstall scheduling, so state
		// callbacks only run once the admin is set up.
		pslReg = context.registerService(PlatformStateListener.class.getName(), this, props);
		logInfo("Registered PlatformStateListener: " + pslReg);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) {
		// The tracker is closed first so its removedService callbacks run while periphAdminSvc is
		// still non-null; several branches of removedService dereference it without a null check.
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		if (periphAdminSvc != null) {
			// tearDown runs before the PeripheralAdmin registration is withdrawn.
			periphAdminSvc.tearDown();
			periphAdminSvc = null;
		}

		if (regPeriphAdmin != null) {
			regPeriphAdmin.unregister();
			regPeriphAdmin = null;
		}

		if (commandsReg != null) {
			commandsReg.unregister();
			commandsReg = null;
		}

		if (pslReg != null) {
			pslReg.unregister();
			pslReg = null;
		}
		
		if (log != null) {
			log.close();
			log = null;
		}

		// Cleared last, so getContext returns null from here on.
		context = null;
	}
	
	
	/**
	 * Exceptions from the log are swallowed, and the call is a no-op while log is null.
	 */
	static void logInfo(String message) {
		try {
			if (log != null) {
				log.info(message);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	
	static void logError(String message, Throwable th) {
		try {
			if (log != null) {
				log.error(message, th);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	static void logWarning(String message, Throwable th) {
		try {
			if (log != null) {
				log.warning(message, th);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	static void debug(String msg, Throwable th) {
		try {
			if (log != null) {
				log.debug(msg, th);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * Returns the shared instance, or null before start and after stop.
	 */
	static PeripheralAdminImpl getPeripheralAdmin() {
		return periphAdminSvc;
	}

	/**
	 * Runs on entry to state 11 in two passes over the associated peripherals. Pass one configures
	 * peripherals that have no configured PID, are not disabled and have a started driver. Pass
	 * two collects descriptors whose driver is not installed and hands them to the install
	 * scheduler as one batch.
	 */
	private static void checkDrivers() {
		if (periphAdminSvc == null) {
			logWarning("Found that Peripheral Admin service is null. Returning...", null);
			return;
		}
		logInfo("Checking peripherals for configuring.");
		List pers = periphAdminSvc.getAssociatedPeripherals();
		
		if (pers != null) {
			logInfo("List of all associated peripherals that will be checked for configuring:");
			Object[] objPers = pers.toArray();
			for (int j = 0; j < objPers.length; j++) {
				logInfo("# " + ((Peripheral)objPers[j]).getUID());
			}
			// Counts only the peripherals passed to setOSGiDriverConfiguration, and is logged at
			// the end.
			int configCount = 0;
			for (Iterator it = pers.iterator(); it.hasNext();) {
				Peripheral pl = (Peripheral)it.next();
				// Like the second pass, this pass skips a peripheral without a descriptor.
				PeripheralDescriptor pd = pl.getDescriptor(); 
				// -1 marks "no driver info", so a peripheral without a descriptor or driver info
				// is never configured.
				int driverStatus = -1;
				if (pd != null && pd.getDriverInfo() != null) {
					driverStatus = pd.getDriverInfo().getStatus();
					debug("Checking Peripheral UID=" + pl.getUID() +
							"; configuredPID=" + pl.getConfiguredPID() + 
							"; status=" + pl.getStatus() +
							"; driverStatus=" + driverStatus, null);
					if (pl.getConfiguredPID() == null &&
							pl.getStatus() != Peripheral.STATUS_DISABLED &&
							driverStatus == DriverInfo.STATUS_STARTED) {
						logInfo("Trying to configure peripheral: " + pl.getUID());
						periphAdminSvc.setOSGiDriverConfiguration((PeripheralImpl)pl);
						logInfo("Done configuring peripheral: " + pl.getUID());
						configCount++;
					}
				}
			}
			logInfo("Finished configuring peripherals. Configured " + configCount + " peripherals.");
		} else {
			logInfo("No need to configure any peripherals.");
		}
	
		logInfo("Checking for drivers to add to install scheduler.");
		// The list is fetched again, so the second pass works on what getAssociatedPeripherals
		// returns after the configuration pass.
		pers = periphAdminSvc.getAssociatedPeripherals();
		
		if (pers != null) {
			logInfo("List of all associated peripherals that will be checked for driver install:");
			Object[] objPers = pers.toArray();
			for (int j = 0; j < objPers.length; j++) {
				logInfo("# " + ((Peripheral)objPers[j]).getUID());
			}
			List installList = new ArrayList(); 
			for (Iterator it = pers.iterator(); it.hasNext();) {
				Peripheral pl = (Peripheral)it.next();
				PeripheralDescriptor pd = pl.getDescriptor();
				// A peripheral without a descriptor has nothing to install, so it is skipped.
				if (pd == null) {
					continue;
				}
				DriverInfo di = pd.getDriverInfo();
				int driverStatus = -1;
				if (di != null) {
					driverStatus = di.getStatus();
				}
				
				// A null DriverInfo leaves driverStatus at -1. That case falls to the else branch
				// and is only logged, because -1 differs from STATUS_STARTED.
				if (di != null && (driverStatus == DriverInfo.STATUS_NOT_INSTALLED)) {
					logInfo("Adding descriptor to install queue: " + pd.getUID());
					installList.add(pd);
				} else {
					if (driverStatus != DriverInfo.STATUS_STARTED) {
						logInfo("Driver for descriptor " + pd.getUID() + " has status: " + driverStatus);
					}
				}
			}
			//add install operations
			if (!installList.isEmpty() && periphAdminSvc.driverOpScheduler != null) {
				// The batch is submitted only when it is non-empty and the scheduler exists;
				// otherwise nothing is queued.
				logInfo("Add drivers to the install queue: " + installList.size());
				periphAdminSvc.driverOpScheduler.addInstall(installList);
			} else {
				logInfo("No drivers added to the install queue.");
			}
			
			
		} else {
			logInfo("No need to schedule drivers for install.");
		}
	}

	/**
	 * Gives 2 * 60 * 1000 = 120000 for state 11 and 0 for every other state.
	 */
	public long getTimeout(int state) {
		if (state == 11) {
			return 2 * 60 * 1000;
		}
		return 0;
	}

	public void stateChanged(int state) {
		// psSvc is read once into a local, so the null check and the requestState call use the
		// same reference.
		PlatformState lPsSvc = psSvc;
		if (lPsSvc == null) {
			return;
		}
		// State 10 only requests state 11. The later callback for state 11 is what runs
		// checkDrivers.
		if (state == 10) {
			//request state 11
			logInfo("Entering UPDATING state");
			lPsSvc.requestState(11);
			logInfo("STATE 11 requested");
		} else if (state == 11) {
			logInfo("Entering STATE 11");
			checkDrivers();
			logInfo("Exiting from STATE 11");
		}	
	}
	/**
	 * Only event 0 is handled; any other event code does nothing. Listening is limited to the
	 * "FactoryConfig" type through META_TYPES at registration.
	 */
	public void metaDataChanged(int event, long bundleId, 
			String type, String pid, String version, int sourceType) {
		switch(event) {
		case 0 : 
			if (periphAdminSvc == null) {
				logWarning("Found that Peripheral Admin service is null. Returning...", null);
				return;
			}
			logInfo("Found metadata added for FPID: " + pid);
			//emulate enter in STATE 11 - just for this peripheral with this FPID
			List pers = periphAdminSvc.getAssociatedPeripherals();
			if (pers != null) {
				for (Iterator it = pers.iterator(); it.hasNext();) {
					Peripheral pl = (Peripheral)it.next();
					if (pl.getError() != null && 
							pl.getError().getCode() == 1113) {
						PeripheralDescriptor pd = pl.getDescriptor();
						if (pd.getDriverInfo() == null) {
							// break ends the whole scan, so peripherals after this one are not
							// examined for this event.
							break;
						}
						String fpid = pd.getDriverInfo().getFPID();
						if (fpid == null) {
							break;
						}
						if (fpid.equals(pid)) {
							logInfo("Configuring peripheral: " + pl.getUID() + " from metatype pid: " + pid);
							periphAdminSvc.setOSGiDriverConfiguration((PeripheralImpl)pl);
							logInfo("Done configuring peripheral: " + pl.getUID() + " from metatype " + pid);
						}
					}
				} 
			} else {
				logInfo("No need to configure any peripherals.");
			}
			
			break;
		}
	}
	/**
	 * The returned service object becomes the tracked object that removedService receives later.
	 * Branch order matters because the first instanceof match wins.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = getContext().getService(reference);
		logInfo("Adding service: " + service);
		if (service instanceof EventAdmin) {
			periphAdminSvc.setEventAdminSvc((EventAdmin)service); 
		} else if (service instanceof PlatformState) {
			psSvc = (PlatformState)service;
			periphAdminSvc.setPsSvc(psSvc);
		} else if (service instanceof ConfigurationAdmin) {
			periphAdminSvc.setConfigAdminSvc((ConfigurationAdmin)service);
		} else if (service instanceof MetaTypeUtils) {
			periphAdminSvc.setMetatypeSvc((MetaTypeUtils)service);
		} else if (service instanceof DeviceObserver) {
			// A DeviceObserver must carry an Integer "peripheral.interface" property; without it
			// addingService throws and the service is not stored in devObserversMap.
			Integer iface = (Integer)reference.getProperty("peripheral.interface");
			if (iface == null) {
				throw new IllegalArgumentException("Observer service MUST specify interface type: " + reference);
			}
			((DeviceObserver)service).setPeripheralAmdinSpi(
					periphAdminSvc.getPeripheralAdminSpi(
							new Long(reference.getBundle().getBundleId())));
			// Keyed by reference, so removedService only cleans up observers that were accepted
			// here.
			devObserversMap.put(reference, service);
		} else if (service instanceof SpecificInfoProvider) {
			periphAdminSvc.setSpecificInfoSvc((SpecificInfoProvider)service);
		} else if (service instanceof MetaDataManager) {
			periphAdminSvc.setMdmSvc((MetaDataManager)service);
			((MetaDataManager)service).addMetaDataListener(this, META_TYPES);
		} else {
			//DriverInstaller/ElementInfoProvider
			String[] classes = (String[])reference.getProperty(Constants.OBJECTCLASS);
			// A service registered under several class names is checked against each name, so one
			// object can fill both the ElementInfoProvider and the DriverInstaller slot.
			for (int i = 0; i < classes.length; i++) {
				//only the first ElementInfoProvider/DriverInstaller is used
				if (classes[i].equals(ElementInfoProvider.class.getName())) {
					ElementInfoProvider versionInfoSvcCur = periphAdminSvc.getElementInfoSvc();
					// Only the first provider is kept. Later ones are tracked but not injected
					// while this slot is occupied.
					if (versionInfoSvcCur == null) {
						ElementInfoProvider versionInfoSvc = (ElementInfoProvider)service;
						periphAdminSvc.setElementInfoSvc(versionInfoSvc);
						versionInfoSvc.setPeripheralAdminSpi(periphAdminSvc.getPeripheralAdminSpi());
					}
				} else if (classes[i].equals(DriverInstaller.class.getName())) {
					DriverInstaller installerSvcCur = periphAdminSvc.getInstallerSvc(); 
					if (installerSvcCur == null) {
						periphAdminSvc.setInstallerSvc((DriverInstaller)service);
						//request 11 to introduce new DriverInstaller
						if (psSvc != null) {
							// Requesting state 11 makes checkDrivers run again, so peripherals
							// whose drivers were not installed can be queued with the new
							// installer.
							psSvc.requestState(11);
						} 
					}
				}
			}
		}
		return service;
	}
	
	/**
	 * Property changes are ignored, so a changed "peripheral.interface" is not re-read.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	/**
	 * Mirrors addingService, clearing the setter that the matching branch filled and releasing the
	 * service reference.
	 */
	public void removedService(ServiceReference reference, Object service) {
		logInfo("Removed service: " + service);
		if (service instanceof EventAdmin) {
			periphAdminSvc.setEventAdminSvc(null); 
			context.ungetService(reference);
		} else if (service instanceof PlatformState) {
			periphAdminSvc.setPsSvc(null);
			context.ungetService(reference);
		} else if (service instanceof ConfigurationAdmin) {
			periphAdminSvc.setConfigAdminSvc(null);
			context.ungetService(reference);
		} else if (service instanceof MetaTypeUtils) {
			periphAdminSvc.setMetatypeSvc(null);
			context.ungetService(reference);
		} else if (service instanceof DeviceObserver) {
			Integer iface = (Integer)reference.getProperty("peripheral.interface");
			// An observer that was never accepted into the map is not ungotten here, and its
			// bundle's peripherals are left alone.
			if (devObserversMap != null && devObserversMap.containsKey(reference)) {
				devObserversMap.remove(reference);
				//unregister peripherals
				if (periphAdminSvc != null && (iface != null)) {
					// Removes every peripheral registered by the observer's bundle, keyed by the
					// same bundle id used for its SPI.
					periphAdminSvc.removeAllPeripherals(reference.getBundle().getBundleId());
				}
				context.ungetService(reference);
			}
		} else if (service instanceof SpecificInfoProvider) {
			periphAdminSvc.setSpecificInfoSvc(null);
			context.ungetService(reference);
		} else if (service instanceof MetaDataManager) {
			((MetaDataManager)service).removeMetaDataListener(this);
			periphAdminSvc.setMdmSvc(null);
		} else {
			// Compared by identity, so removing a provider that was tracked but never injected
			// leaves the active one in place.
			if (periphAdminSvc.getElementInfoSvc() == service) {
				periphAdminSvc.setElementInfoSvc(null);
			}
			if (periphAdminSvc.getInstallerSvc() == service) {
				periphAdminSvc.setInstallerSvc(null);
			}
			getContext().ungetService(reference);
		}
	}
	
}
