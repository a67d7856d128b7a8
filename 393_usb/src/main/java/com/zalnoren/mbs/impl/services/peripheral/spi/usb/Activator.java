package com.zalnoren.mbs.impl.services.peripheral.spi.usb;

import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.usb.USBAdmin;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Lifecycle entry point that also tracks the USBAdmin service; the observer service is registered
 * only once a USBAdmin arrives.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer{
    //bundle context
    private static BundleContext context;
    
    //usb device observer
    private DeviceObserverImpl            usbDeviceObserver;
    //usb device observer registration
    private ServiceRegistration            usbDeviceObserverReg;
    
    //private field for log
    private static Log log;

    private USBAdmin usbAdminSvc;
    
    private ServiceTracker tracker;
    
    
    /**
     * Gives references to the bundle context
     *
     * @return bundle context
     */
    static BundleContext getContext() {
        // Static so the observer and the logging helpers can reach the context; it is null after
        // stop().
        return context;
    }
    
    /**
     * Starts the bundle: creates the USB device observer and starts tracking
     * the USB admin service.
     *
     * @param bc bundle context obtained from the framework.
     */
    public void start(BundleContext bc) throws InvalidSyntaxException {
        // The context and log must be set before the tracker opens, because opening may call
        // addingService at once on this thread.
        context = bc;
        log = new Log(context);

        // Created before the tracker opens so that addingService always finds an observer to hand
        // the admin to.
        usbDeviceObserver = new DeviceObserverImpl();
        
        // The filter matches on the interface name, so any registered USBAdmin is offered to this
        // customizer.
        tracker = new ServiceTracker(
                context, context.createFilter(
                        "(objectClass=" + USBAdmin.class.getName() + ")"), this);
        tracker.open();
    }
    
    /**
     * Register services of USB device observer.
     */
    private void registerObserverService() {
        // The interface value 1 matches the one the observer puts on each peripheral it adds.
        Dictionary props = new Hashtable();
        // mark the observer's interface type (USB)
        props.put("peripheral.interface", new Integer(1));
        usbDeviceObserverReg = context.registerService(
                 DeviceObserver.class.getName(), usbDeviceObserver, props); 
    }
    
    /**
     * un-registers the USB Device Observer services, tears down the observer
     * and closes the service tracker.
     *
     * @param bc bundle context
     */
    public void stop( BundleContext bc) {
        // Unregister first so no client gets the observer while it is being torn down.
        unregisterObserverService();
        if (usbDeviceObserver != null) {
            usbDeviceObserver.tearDown();
            usbDeviceObserver = null;
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // Cleared last; logging helpers fall back to System.err once the log can no longer be
        // used.
        context = null;
    }
    
    /**
     * Un-register services of USB device observer.
     */
    private void unregisterObserverService() {
        if (usbDeviceObserverReg != null) {
            usbDeviceObserverReg.unregister();
            usbDeviceObserverReg = null;
        } 
    }
    
    /**
     * logs a message on INFO level
     * @param msg message to be logged
     */
    static void logInfo(String msg){
        // Falls back to standard error if logging throws, for example when the log is unavailable.
        try{
            log.info(msg);
        }
        catch (Exception t){
            System.err.println("[Observer:USB][INFO] "//ignore 
                    + msg);                            //ignore
        }
    }
    
    /**
     * logs a message on ERROR level
     * @param msg message to be logged
     */
    static void logError(String msg, Throwable ex){
        try{
            log.error(msg, ex);
        }
        catch (Exception t){
            System.err.println("[Observer:USB][ERROR] "//ignore 
                    + msg);                            //ignore
        }
    }
    
    /**
     * logs a message on WARNING level
     * @param msg message to be logged
     */
    static void logWarning(String msg, Throwable ex){
        try{
            log.warning(msg, ex);
        }
        catch (Exception t){
            System.err.println("[Observer:USB][WARNING] "//ignore 
                    + msg);                            //ignore
        }
    }
    /**
     * logs a message on DEBUG level
     * @param msg message to be logged
     */
    static void debug(String msg, Throwable ex){
        log.debug(msg, ex);
    }
    
    /**
     * Registers the observer service whenever a service passes the filter; the tracker tracks
     * whatever is returned here.
     */
    public Object addingService(ServiceReference sr) {
        Object service = getContext().getService(sr);
        if(service instanceof USBAdmin) {
            usbAdminSvc = (USBAdmin)service;
            usbDeviceObserver.setUsbAdminSvc(usbAdminSvc);
        }
        registerObserverService();
        return usbAdminSvc;
    }
    
    public void modifiedService(ServiceReference sr, Object object) {
    }
    
    /**
     * Only the admin handed to the observer withdraws the observer service; other references are
     * ignored.
     */
    public void removedService(ServiceReference sr, Object object) {
        if(object == usbAdminSvc) {
            unregisterObserverService();
        }
    }
}
