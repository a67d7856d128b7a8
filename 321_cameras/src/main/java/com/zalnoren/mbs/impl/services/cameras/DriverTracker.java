/*
 * Follows CameraDriver service registrations through an OSGi ServiceTracker, keeps its own list of
 * the driver objects and reports each arrival and departure to CamerasManagerImpl. Callers resolve
 * a DriverInfo to a live driver with getDriver, or take a snapshot of all drivers with
 * getDriverInfos. open must be called before close, because the tracker is only created in open.
 */
package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.spi.CameraDriver;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks registered camera drivers and notifies the cameras manager.
 */
public class DriverTracker implements ServiceTrackerCustomizer {
    
    /**
     * Kept in registration order. Iteration and copying synchronize on this Vector, so its own
     * synchronized add and remove calls cannot change it during a loop.
     */
    private Vector drivers; 
    private ServiceTracker tracker;
    private BundleContext bc;
    private CamerasManagerImpl manager;      
    
    public DriverTracker(BundleContext bc, CamerasManagerImpl manager) {
        this.bc = bc;
        this.manager = manager;        
        drivers = new Vector();
    }
    
    protected void open() {
        tracker = new ServiceTracker(bc, CameraDriver.class.getName(), this);
        tracker.open();
    }
    
    protected void close() {
        tracker.close();
    }

    /**
     * If getService yields null, returning null tells ServiceTracker not to track the reference,
     * so the manager never hears of it and removedService is never called for it.
     */
    public Object addingService(ServiceReference reference) {
        CameraDriver driver = (CameraDriver) bc.getService(reference);
        if (driver != null) {
            if(Logger.isDebugOn())
                Logger.debug("Camera driver added: " + driver, null);
            drivers.addElement(driver);
            manager.driverAdded(driver);
        }
        return driver;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        //no op.
    }

    /**
     * service is the object that addingService returned, so removeElement finds the same instance
     * that was added.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (Logger.isDebugOn()) {
            Logger.debug("Camera driver removed: " + service, null);            
        }        
        drivers.removeElement(service);
        manager.driverRemoved((CameraDriver)service);
    }
    
    /**
     * A DriverInfo that is itself a registered CameraDriver matches by identity. Otherwise the
     * first driver with equal vendor and equal version wins, so a DriverInfoImpl parsed from
     * "acme(2.1)" resolves to the earliest registered driver that reports "acme" and "2.1". The
     * method returns null when nothing matches.
     */
    public CameraDriver getDriver(DriverInfo driverInfo) {
        if (driverInfo == null) {
            throw new IllegalArgumentException("DriverInfo is null");
        }
        
        synchronized (drivers) {
            CameraDriver driver = null;
            for (int i = 0; i < drivers.size(); i++) {
                driver = (CameraDriver) drivers.elementAt(i);
                if (driverInfo instanceof CameraDriver && driver == driverInfo) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Matched driver for info: " + Activator.driverInfoToString(driverInfo) + ". Driver: " + driver, null);
                    }
                    return (CameraDriver)driverInfo;
                } else if (driver.getVendor().equals(driverInfo.getVendor()) &&
                    driver.getVersion().equals(driverInfo.getVersion())) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Matched driver for info: " + Activator.driverInfoToString(driverInfo) + ". Driver: " + driver, null);
                    }
                    return driver;
                }
            }
        }

        if (Logger.isDebugOn()) {
            Logger.debug("Not found driver for info: " + Activator.driverInfoToString(driverInfo), null);
        }

        return null;
    }
    
    public DriverInfo[] getDriverInfos() {
        synchronized (drivers) {
            // Copied under the lock, so the array size and contents agree even while drivers come
            // and go. The array holds the live driver objects themselves.
            DriverInfo[] infos = new DriverInfo[drivers.size()];
            drivers.copyInto(infos);
            return infos;
        }
    }
    
}
