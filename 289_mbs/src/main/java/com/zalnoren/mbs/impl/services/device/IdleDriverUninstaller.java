/*
 * Uninstalls idle drivers that the device manager installed, driven by callbacks from a Timer
 * service. The constructor listens for Timer services and, if one is already registered,
 * subscribes to its notifications; serviceChanged adopts or drops a Timer later. On each tick,
 * idle drivers are uninstalled while the installed count is positive, and on the first tick
 * drivers whose names are stored in the "devicem" custom database are flagged as installed by the
 * manager. The add and remove methods keep the count and the "InstalledDrivers" entries in step
 * under the object's lock.
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Enumeration;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

class IdleDriverUninstaller implements TimerListener, ServiceListener{
	protected static int TIMER_INTERVAL = 100000;
	
	boolean running = false;
	
	int installedByDM; // no of drivers installed by Device Manager
	/**
	 * Static, so it is shared by all instances: once any instance's tick clears it, no instance
	 * rescans the database.
	 */
	static boolean checkDirtyDrivers = true;
    private Container container;

    private static final String CUSTOM_DB_NAME = "devicem";
	private ServiceReference timerRef = null;
	private Timer timer = null;
    
	ServiceTracker tracker;
	
	/**
	 * IdleDriverUninstaller constructor
	 */
	IdleDriverUninstaller(Container container){
		this.container = container;
		
		installedByDM = 0;
        running = true;
        
        try {
        	// The filter matches any service whose objectClass is the Timer class name, so
        	// serviceChanged receives Timer registrations and unregistrations; timerClass is
        	// resolved once and cached.
        	DeviceManagerActivator.bc.addServiceListener(this,
        			"(objectClass="+(timerClass == null ? (timerClass = loadClass("com.zalnoren.util.timer.Timer")) : timerClass).getName()+")");        	
        } catch (InvalidSyntaxException ise) {
        	// will not happen
        }

        if (timerRef == null) {
			timerRef = DeviceManagerActivator.bc.getServiceReference((timerClass == null ? (timerClass = loadClass("com.zalnoren.util.timer.Timer")) : timerClass).getName());
			if (timerRef != null) {
				try {
					timer = (Timer) DeviceManagerActivator.bc.getService(timerRef);
					timer.addNotifyListener(this, 1, 1, TIMER_INTERVAL, 0);
				} catch (Throwable t) {
					DeviceManagerActivator.error("[DM] Could not get Timer!", t);
				}
			}	
		}

	} //IdleDriverUninstaller()


	int howInstalledByDM() {
		return installedByDM;
	} //howInstalledByDM()
    
  
    private void uninstallIdleDrivers() {
        Enumeration en = container.getAllDrivers();
        if (en == null) {
            return;
        }
        
        Cover driverCover;
        String key;
        while (en.hasMoreElements()) {
            driverCover = (Cover) en.nextElement();
            key = driverCover.name;
    
            // stop the Driver service if it is idle
            if (driverCover.canUninstall()) {
                // The state is set to UNINSTALLED before release, so any MatchImpl holding this
                // cover throws from getMatchValue from then on.
                driverCover.setCoverState(Container.UNINSTALLED);
                DeviceManagerActivator.info(NLS.fmt("[DM] Uninstalling Driver: {0} ", key));
                driverCover.release(true);
            }//if
        }//while
    } //uninstallIdleDrivers()
    
    
	private void checkDriversPreviouslyInstalledByDM() {
		String [] drivers = getDriversInstalledByDM();
		if (drivers == null || drivers.length <= 0) {
		    return;
		}
		Enumeration en = container.getAllDrivers();
		if (en == null) {
			return;
		}    

		Cover driverCover;
		while (en.hasMoreElements()) {
			driverCover = (Cover) en.nextElement();
			// Covers already flagged are skipped. The inner loop does not stop at a match, so each
			// equal name in the list flags the cover and adds one to the count.
			if (driverCover.installedByDM) {
			    continue;
			}
			for (int i = 0; i < drivers.length; i++) {
				if (drivers[i].equals(driverCover.name)) {
				    DeviceManagerActivator.info(NLS.fmt("[DM] Driver \"{0}\" installed by ME", driverCover.name));
				    driverCover.setInstalledByDM();
					synchronized (this) {
						installedByDM ++;
					}
				} 
			}
		} 
	}


	/**
	 * Returns the child names under "InstalledDrivers", or null when there is no database or the
	 * listing fails; callers treat null and an empty array alike.
	 */
	private synchronized String[] getDriversInstalledByDM() {
		DB db = getDB();
		if (db != null) {
				try {
					return db.list(new String [] {"InstalledDrivers"}, (byte) 0);
				} catch (Exception e) {
					// could not access Database  
					DeviceManagerActivator.error("[DM] AL.getDriversInstalledByDM error", e);
				}
		}
		return null;
	}
	
	void addDriverInstalledByDM (String driverName) {
		DeviceManagerActivator.info(NLS.fmt("[DM] Driver \"{0}\" installed by ME", driverName));
		synchronized (this) {
			installedByDM++;
			DB db = getDB();
			if (db != null) {
				try {
					// The driver name is stored as a key with a null value, so a later scan by
					// getDriversInstalledByDM finds it by name.
					db.setValue(new String [] {"InstalledDrivers", driverName}, null, (byte) 0);
				} catch (Exception e) {
					// could not access the Database  
					DeviceManagerActivator.error("[DM] AL.driverInstalledByDM error", e);
				}
			}
		}		
	} //addDriverInstalledByDM()

	void removeDriverInstalledByDM (String driverName) {
		synchronized (this) {
			// The count drops by one whether or not the name was recorded in the database.
			installedByDM--;
			DB db = getDB();
			if (db != null) {
				try {
					db.delete(new String [] {"InstalledDrivers", driverName});
				} catch (Exception e) {
					// could not access the Database  
					DeviceManagerActivator.error("[DM] AL.removeDriverInstalledByDM error", e);
				} 
			}
		}		
	} //removeDriverInstalledByDM() 


/**
 * Timer interface implementation
 * @see com.zalnoren.util.timer.TimerListener#timer(int)
 */
	public void timer(int ticks) {
		if (!running)
			return;
		
		// While the count is zero, no idle check runs.
		if (installedByDM > 0) {
			uninstallIdleDrivers();
		}
		
		if (checkDirtyDrivers) {
			checkDirtyDrivers = false;
			checkDriversPreviouslyInstalledByDM();
		}	
	} //timer()


	void release() {
		// Once cleared, later ticks return at once even if the timer still calls back.
		running = false;

		// The local copy means the null check and the call use the same reference even if
		// serviceChanged clears the field in between.
		Timer timer = this.timer;
		if (timer != null) {
			timer.removeListener(this, 0);
		}		
	} //release()
	
	
	
	/**
	 * ServiceListener interface implementation
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				// Only the first Timer is adopted; later registrations are ignored while one is
				// held.
				if (timerRef == null) {
					timerRef = event.getServiceReference();
					if (timerRef != null) {
						try {
							timer = (Timer) DeviceManagerActivator.bc.getService(timerRef);
		                    timer.addNotifyListener(this, 1, 1, TIMER_INTERVAL, 0);
						} catch (Throwable t) {
							DeviceManagerActivator.error("[DM] Could not get Timer!", t);
						}
					}	
				}
				break;
			case ServiceEvent.UNREGISTERING:
				// Unsubscribing, ungetting and clearing timerRef lets a later REGISTERED event
				// adopt a new Timer.
				if (timerRef != null) {
					timer.removeListener(this, 0); 
					timer = null;
					DeviceManagerActivator.bc.ungetService(timerRef);
					timerRef = null;
				}
				break;
		}	
	} //serviceChanged()
	

	DB getDB() {
		// The tracker is created and opened on first use and reused afterwards.
		if (tracker == null) {
			tracker = new ServiceTracker(DeviceManagerActivator.bc, (dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass).getName(), null);
			tracker.open();
		}	
		try {
			// When no DBManager is tracked, getService returns null and the resulting exception is
			// caught, so the caller gets null.
			DBManager dbManager = (DBManager) tracker.getService();
			return dbManager.getCustomDB(CUSTOM_DB_NAME);
		} catch (Throwable t) {
			DeviceManagerActivator.error("[DM] Could not get custom DB!", t);
		}
		return null;
	} //getDB()
	
    static Class loadClass (String className) {
        try {
            return Class.forName (className);    
        } catch (ClassNotFoundException e) {
            // Rethrowing as an unchecked error lets callers use loadClass inline without handling
            // ClassNotFoundException.
            throw new NoClassDefFoundError (e.getMessage ());    
        }
    }
    static Class timerClass; 
    static Class dbManagerClass; 
	
} //IdleDriverUninstaller
