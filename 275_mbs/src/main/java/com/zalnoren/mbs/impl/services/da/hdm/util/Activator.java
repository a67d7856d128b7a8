/*
 * Starts and stops the HDM utility bundle. start sets the go-to-sleep property, caches the
 * force-all-requests flag, initializes security, opens the log, opens a HomeDeviceAdmin tracker
 * whose callbacks open and close AsyncUtilityImpl, and registers ZoneUtilityImpl for the zone
 * event topics. The static bc is shared with LoadClassImpl and getEventHandlerPriority, and both
 * treat null as "not started". stop, addingService and removedService coordinate through
 * addingRemovingLock, isStopped and isServiceTracked, so stop blocks until the tracked service's
 * async utility has been released.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.hdm.util.async.AsyncUtilityImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.event.EventHandlerRegistration;
import com.zalnoren.mbs.impl.services.da.hdm.util.event.ZoneUtilityImpl;
import com.zalnoren.mbs.impl.services.da.hdm.util.metadata.MetaDataImpl;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.util.event.ZoneUtility;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.time.Time;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Implementation of BundleActivator
 * Manage HomeDeviceManager API Utility lifecycle
 * 
 * Tracks HomeDeviceAdmin service for the async utility and registers the zone utility
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    public static final String     EVENT_HANDLER_PROPERTY_NAME = "mbs.events.handlerPriority";

    /**
     * Read once in start into hasToForceAllRequests, so a later change to the property is not seen
     * until the bundle starts again.
     */
    public static final String ASYNC_UTILITY_FORCE_ALL_REQUESTS="hdm.async.utility.force.all.requests";

    /**
     * Set to "true" at start and removed in stop, so the property exists only while the bundle is
     * active.
     */
    private static final String DEVICE_GO_TO_SLEEP_PROPERTY_NAME = "hdm.async.utility.go.to.sleep";
	public static MetaDataImpl metadata = new MetaDataImpl();

	/**
	 * Null before start and after stop; addingService, removedService, getEventHandlerPriority and
	 * LoadClassImpl all check it before using the context.
	 */
	public static BundleContext bc;

    private static boolean hasToForceAllRequests;

    /**
     * The zone utility is published under both interface names in a single registration, so one
     * unregister removes both.
     */
    private static final String[] ZONE_UTILITY_CLASSES = {ZoneUtility.class.getName(), EventHandler.class.getName()};

    private ServiceTracker hdmTracker;
    private ServiceRegistration zoneUtilReg;
    private ZoneUtilityImpl zoneUtil;

    /**
     * Created fresh in each start; it guards isStopped and isServiceTracked together so stop and
     * the tracker callbacks see a consistent pair.
     */
    private Object addingRemovingLock;
    private boolean isStopped;
    /**
     * True from the moment addingService accepts a service until notifyAddingRemovingService
     * clears it; stop waits while it is true.
     */
    private boolean isServiceTracked;

	/**
	 * This method is called each time a bundle is started.
	 * Initialize security, Log, HomeDeviceAdmin tracking and zone utility.
	 *
	 * @param bc bundle context
	 * @exception Exception thrown if any occurs
	 */
	public void start(BundleContext bc) throws Exception {
	    isServiceTracked = false;
	    isStopped = false;
	    addingRemovingLock = new Object();
	    
		Activator.bc = bc;
        PropertyUtils.setProperty(DEVICE_GO_TO_SLEEP_PROPERTY_NAME, "true");

	    hasToForceAllRequests = PropertyUtils.getBoolean(bc, ASYNC_UTILITY_FORCE_ALL_REQUESTS);

		boolean hasMeasurements =
			PropertyUtils.getBoolean(bc, "mbs.measurements.full") ||
			PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
		// Measurement slots: [0] previous tick, [1] latest tick, [2] start tick, [3] security-init
		// duration; Log.measure moves [1] into [0] and reads a new tick into [1].
		long[] time = null;
		if (hasMeasurements) {
			time = new long[] {0, Time.getTick(), 0, 0};
			time[2] = time[1];
		}

		SecurityImpl.init();

		if (hasMeasurements) {
			// Timed by hand because Log.measure does nothing while the log is not yet open.
			time[0] = time[1];
			time[1] = Time.getTick();
			time[3] = time[1] - time[0];
		}

		// Create hdm service utility logger
		Log.open(bc);

		if (hasMeasurements) {
			Log.logMeasure("[HDM API Activator] [BEGIN - start method] Initialize security took: " + time[3]);
			Log.measure(time, "[HDM API Activator] Creating Log instance took: ");
		}

        // bc is already set, so addingService can use it when open() reports a HomeDeviceAdmin
        // that is already registered.
        hdmTracker = new ServiceTracker(bc, HomeDeviceAdmin.class.getName(), this);
        hdmTracker.open();

		if (hasMeasurements) {
			Log.measure(time, "[HDM Utility Activator] Open HomeDeviceAdmin service ServiceTracker took: ");
		}

		zoneUtil = new ZoneUtilityImpl();
		Hashtable props = new Hashtable(4);
        props.put("event.topics", "com/zalnoren/mbs/services/hdm/zones/*");
		props.put(EVENT_HANDLER_PROPERTY_NAME, EventHandlerRegistration.PRIORITY);
		zoneUtilReg = bc.registerService(ZONE_UTILITY_CLASSES, zoneUtil, props);
		// time is non-null exactly when hasMeasurements is true.
		if (time != null) {
			Log.measure(time, "[HDM API Activator] Initializing Zones utility took: ");
			// Resetting [1] to the start tick makes the next measure report the whole start, e.g.
			// start tick 100 and now 160 gives "Starting took: 60".
			time[1] = time[2];
			Log.measure(time, "[HDM API Activator] [END - start method] Starting took: ");
		}
	} // end of start()

	/**
	 * This method is called each time a bundle is stopped.
	 *
	 * @param bc bundle context
	 * @exception Exception thrown if any occurs
	 */
	public void stop(BundleContext bc) throws Exception {
	    PropertyUtils.removeProperty(DEVICE_GO_TO_SLEEP_PROPERTY_NAME);
        
        // release the PackageAdmin service used for class loading
        try {
            // Must run before bc is nulled, because close ungets PackageAdmin through
            // Activator.bc; any Throwable is swallowed so the rest of shutdown still runs.
            LoadClassImpl.close();
        } catch (Throwable e) {
            // ignore
        }
        if (hdmTracker != null) {
            // Set before closing the tracker so a concurrent addingService returns null; the wait
            // then blocks until removedService or a failed add clears isServiceTracked.
            isStopped = true;
            hdmTracker.close();
            waitAddingRemovingService();
        }
		if (zoneUtilReg != null) {
			zoneUtilReg.unregister();
			zoneUtilReg = null;
		}
		if (zoneUtil != null) {
			zoneUtil.close();
			zoneUtil = null;
		}
		// From here the static helpers and tracker callbacks see the bundle as stopped.
		Activator.bc = null;
		// The log is closed last so the earlier shutdown steps can still write to it.
		metadata.close();
		Log.closeLog();
	} // end of stop() method

    /**
     * Returns defaultValue when the bundle is not started, the context is no longer valid, the
     * property is absent or it is not an integer; e.g. "5" gives 5 and "high" gives the default.
     */
    public static int getEventHandlerPriority(String systemProperty, int defaultValue) {
        int priority = defaultValue;
        BundleContext bundleContext = bc;
        if (bundleContext == null) {
            return priority;
        }
        String valueString;
        try {
            valueString = PropertyUtils.getProperty(bundleContext, systemProperty, null);
        } catch (IllegalStateException e) {
            // bundle stopped or stopping
            return priority;
        }
        if (valueString != null) {
            try {
                priority = Integer.parseInt(valueString);
            } catch (NumberFormatException ex) {
                return priority;
            }
        }
        return priority;
    }

	// Throw IllegalArgumentException exception ------------------------------
	public static void throwIllegalArgumentException(String str, ManagedLogObject debugTag) {
		// Logged only when the log is open and this tag has debug enabled; the exception is thrown
		// either way.
		if (Log.getPropertyDebug(debugTag)) {
			Log.debug(debugTag, str, null);
		}
		throw new IllegalArgumentException(str);
	}

    public static void throwRuntimeException(String str, ManagedLogObject debugTag) {
        if (Log.getPropertyDebug(debugTag)) {
            Log.debug(debugTag, str, null);
        }
        throw new RuntimeException(str);
    }
    
    /**
     * An unchecked t is rethrown as-is; a checked t is replaced by a RuntimeException carrying
     * only str, so t shows up only in the debug log.
     */
    public static void throwRuntimeException(String str, Throwable t, ManagedLogObject debugTag) {
        if (Log.getPropertyDebug(debugTag)) {
            Log.debug(debugTag, str, t);
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(str);
    }

	// Throw IllegalStateException exception ------------------------------
	public static void throwIllegalStateException(String str, ManagedLogObject debugTag) {
		if (Log.getPropertyDebug(debugTag)) {
			Log.debug(debugTag, str, null);
		}
		throw new IllegalStateException(str);
	}

	// Throw NoSuchMethodException exception ------------------------------
	public static void throwNoSuchMethodException(String str, ManagedLogObject debugTag) throws NoSuchMethodException {
		if (Log.getPropertyDebug(debugTag)) {
			Log.debug(debugTag, str, null);
		}
		throw new NoSuchMethodException(str);
	}

	// Throw ClassNotFoundException exception ------------------------------
	public static void throwClassNotFoundException(String str, ManagedLogObject debugTag) throws ClassNotFoundException {
		if (Log.getPropertyDebug(debugTag)) {
			Log.debug(debugTag, str, null);
		}
		throw new ClassNotFoundException(str);
	}

    public static boolean hasToForceAllRequests() {
        return hasToForceAllRequests;
    }

    /**
     * Returning hdm makes the tracker track it and later call removedService; returning null
     * leaves it untracked, so every null path after isServiceTracked is set must clear that flag
     * itself.
     */
    public Object addingService(ServiceReference servReference) {
        BundleContext bc = Activator.bc;
        if (bc == null) {
            return null;
        }
        synchronized (addingRemovingLock) {
            if (isStopped) {
                // stop() has already started closing the tracker
                return null;
            }
            isServiceTracked = true;
        }
        HomeDeviceAdmin hdm;
        try {
            // getService throws IllegalStateException once the context is invalid, which means the
            // bundle is stopping.
            hdm = (HomeDeviceAdmin) bc.getService(servReference);
        } catch (IllegalStateException e) {
            notifyAddingRemovingService();
            return null;
        }
        try {
            AsyncUtilityImpl.open(bc, hdm);
            return hdm;
        } catch (Throwable t) {
            // Without a working async utility the service is not kept: it is released and the flag
            // cleared, because removedService will not be called for it.
            Log.errorAsync(t.getMessage(), t);
            // HomeDeviceAdmin service is required
            try {
                bc.ungetService(servReference);
            } catch (IllegalStateException e) {
                // ignore
            }
            notifyAddingRemovingService();
            return null;
        }
    }

    public void modifiedService(ServiceReference servReference, Object service) {
        
    }

    /**
     * Releases the service and closes the async utility; the finally clears the flag even if close
     * throws, so a waiting stop is not left blocked.
     */
    public void removedService(ServiceReference servReference, Object service) {
        BundleContext bc = Activator.bc;
        if (bc != null) {
            try {
                bc.ungetService(servReference);
            } catch (IllegalStateException e) {
                // ignore
            }
        }
        try {
            AsyncUtilityImpl.close();
        } finally {
            notifyAddingRemovingService();
        }
    }

    private void waitAddingRemovingService() {
        synchronized (addingRemovingLock) {
            // Loops so that a spurious or early wake-up rechecks the flag; interrupts are ignored
            // and waiting continues.
            while (isServiceTracked) {
                try {
                    addingRemovingLock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
    
    private void notifyAddingRemovingService() {
        synchronized (addingRemovingLock) {
            isServiceTracked = false;
            addingRemovingLock.notifyAll();
        }
    }
    
} // end of Activator class
