/*
 * Registers a Felix web console plugin only while both an HTTP service and a service whose PID is
 * "FIM" are known. At start it looks up services that already match one LDAP filter and passes
 * each to addingService. It then opens a ServiceTracker that calls addingService and
 * removedService as matching services come and go. The two remembered references and the plugin
 * field are the shared state: the plugin is registered once both references are set and
 * unregistered when either one is removed. When a measurement property is on, each start step is
 * timed and logged.
 */
package com.zalnoren.mbs.impl.services.fim.webconsole;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator,
        ServiceTrackerCustomizer {
    private static final String FIM_PID = "FIM";
    private static final String HTTP_CLASS = HttpService.class.getName();
    /**
     * Matches any service registered under the HttpService class name, or any service whose
     * service.pid is exactly "FIM".
     */
    private static final String SERVICE_FILTER = "(|(objectClass=" + HTTP_CLASS + ")(" + Constants.SERVICE_PID + '=' + FIM_PID + "))";
    private BundleContext bc;
    /**
     * Static because the static logMeasure writes to it; a new instance is made on each start and
     * closed on stop.
     */
    private static Log log;
    private ServiceReference refHTTP;
    private ServiceReference refFIMRemote;
    private SimpleWebConsolePlugin webConsolePlugin;
    private ServiceTracker tracker;

    public void start(BundleContext bc0) throws Exception {
        this.bc = bc0;       
        
        boolean measureAll = PropertyUtils.getBoolean(bc, "mbs.measurements.full"),
                measure = measureAll || PropertyUtils.getBoolean(bc, "mbs.measurements.bundles");
        long[] time = null;
        
        if (measure) {
            // time[0]: previous tick, time[1]: current tick, time[2]: start tick
            time = new long[3];
            // Current and start ticks both begin at now, so the first logMeasure measures from
            // here and time[2] keeps the start for the total.
            time[2] = time[1] = Time.getTick();
        }
        
        log = new Log(bc);
       
        if (measure)
            logMeasure(time, "[FIM Web Console Activator] [BEGIN - start method] " 
                    + "Creating Log instance took: "); 
        
        // Returns null when nothing matches, which is why the loop below checks refs for null.
        ServiceReference[] refs = bc.getAllServiceReferences(null, SERVICE_FILTER);
        
        if (measure)
            logMeasure(time, "[FIM Web Console Activator] Getting FIM services took: "); 
        
        // When the tracker opens it may offer these services again, but the null checks on the
        // references and the plugin stop a second call from changing anything.
        for (int i = 0; refs != null && i < refs.length; i++) addingService(refs[i]);
        
        if (measure)
            logMeasure(time, "[FIM Web Console Activator] Initializing Web Console Plugin took: "); 
        
        tracker = new ServiceTracker(bc, bc.createFilter(SERVICE_FILTER), this);
        tracker.open();
        
        if (measure) {
            // Resetting the current tick to the start tick makes the last entry report the whole
            // start, for example start 100 and end 350 give 250.
            time[1] = time[2];
            logMeasure(time, "[FIM Web Console Activator] [END - start method] " 
                    + "Starting took: "); 
        }
    }
    
    public void stop(BundleContext bc) {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // With bc cleared, a late addingService call returns null and fetches no service.
        this.bc = null;
        
        if (log != null) {
            log.close();
            log = null;
        }
    }

    public Object addingService(ServiceReference ref) {
        BundleContext bc1 = bc;
        // Returning null tells the tracker not to track this reference.
        if (bc1 == null) return null;
        Object service = bc.getService(ref);
        Object pid = ref.getProperty(Constants.SERVICE_PID);
        
        // Only the first matching HTTP service is kept; later ones are ignored while it remains.
        if (refHTTP == null && isService(ref, HTTP_CLASS)) refHTTP = ref;
        if (refFIMRemote == null && FIM_PID.equals(pid)) refFIMRemote = ref;
        boolean registerServlet = webConsolePlugin == null
                && refHTTP != null && refFIMRemote != null;
        
        if (registerServlet) registerServlet(bc1);
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {}

    public void removedService(ServiceReference ref, Object service) {
        boolean unregisterServlet = false;
        // References are compared by identity, so only the exact remembered reference clears its
        // slot.
        if (ref == refHTTP) {
            refHTTP = null;
            unregisterServlet = true;
        }
        
        if (ref == refFIMRemote) {
            refFIMRemote = null;
            unregisterServlet = true;
        }
        
        // The plugin stays unregistered until a later addingService call sets both references
        // again.
        if (unregisterServlet) unregisterServlet();
    }

    private synchronized void registerServlet(BundleContext bc) {
        if (webConsolePlugin != null) return;
        try {
            // register publishes the plugin as a service and returns that same plugin object. An
            // IllegalStateException leaves the field null without logging; any other failure is
            // logged at debug.
            webConsolePlugin = (new Plugin()).register(bc);
        }
        catch (IllegalStateException e) {}
        catch (Throwable t) {
            log.debug("[FIM] [Webconsole] Register webconsole plugin error", t);
        }
    }

    private synchronized void unregisterServlet() {
        if (webConsolePlugin != null) {
            webConsolePlugin.unregister();
            webConsolePlugin = null;
        }
    }

    private static boolean isService(ServiceReference ref, String serviceName) {
        // OSGi always sets objectClass as a String array of the names the service was registered
        // under.
        String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);
        
        for (int i = 0, size = classes.length; i < size; i++)
            if (serviceName.equals(classes[i])) return true;
        return false;
    }
    
    /**
     * Moves the last tick into the previous slot and reads a new one, so ticks 100 then 140 log
     * the message followed by 40.
     */
    public static void logMeasure(long[] time, String message) {
        time[0] = time[1];
        time[1] = Time.getTick();
        log.measure(message + (time[1] - time[0]));
    } 
    
}
