package com.zalnoren.mbs.impl.services.remote.pshandler;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator of PlatformState Handler. Register PlatformState service as remote
 * service for getting platform state.
 */
public final class Activator implements BundleActivator, PlatformStateListener {

    // The property used to store the pid of this service
    static final String PID = "PS";

    static BundleContext                context;

    ServiceRegistration remoteService;

    ServiceTracker      eventAdminTracker;

    // The topic used to send events
    static final String TOPIC = "com/zalnoren/services/ps/ps_changed";

    public final void start (BundleContext context) {
        // Stored statically so the last started context is reachable without an Activator
        // instance.
        Activator.context = context;
        eventAdminTracker = new ServiceTracker(context, EventAdmin.class.getName(), null);
        eventAdminTracker.open();
        
        ServiceReference psRef = 
            context.getServiceReference(PlatformState.class.getName());
        if (psRef != null) {
            PlatformState ps = (PlatformState) context.getService(psRef);
            if (ps != null) {
                Hashtable<String,Object> props = new Hashtable<String, Object>(5);
                props.put(Constants.SERVICE_PID, PID);
                // export the PlatformState service as remote service under all its interfaces
                props.put("service.exported.interfaces", new String[] { "*" });
                //do not wait until the platform state is reached
                //just call the specified methods
                props.put("remote.exported.methods.ignorePlatformState", new String[] { "*" });
                
                // The remote wrapper is registered only when a PlatformState service exists at
                // start; one appearing later is never exported.
                this.remoteService = context.registerService(PSRemoteService.class.getName(), 
                    new PSRemoteService(ps), props);
            }
        }

        //listen for platform state changes
        context.registerService(PlatformStateListener.class.getName(), this, null);
    }

    public final void stop (BundleContext context) {
        // Null when no PlatformState was found at start, so there is nothing to unregister.
        if (this.remoteService != null) {
            //unregister the previously registered PlatformState remote service
            this.remoteService.unregister();
        }
        // The listener registration is not unregistered here; the framework removes a stopping
        // bundle's registrations.
        this.eventAdminTracker.close();
    }

    //wait for maximum 2 seconds
    public long getTimeout(int state) {
        // Same 2000 ms for every state value.
        return 2000;
    }

    /**
     * Called when new platform state is reached. In this case a new event
     * containing this platform state value is sent to the event admin.
     */
    public void stateChanged (int state) {
        // The tracker is opened in start, so a missing EventAdmin yields null here and the state
        // change is silently dropped rather than queued.
        EventAdmin eAdmin = (EventAdmin) this.eventAdminTracker.getService();
        if (eAdmin != null) {
            EventProperties props = new EventProperties(3);
            props.put("platformState", new Integer(state));
            // postEvent delivers asynchronously, so this listener callback does not block on event
            // handlers.
            eAdmin.postEvent(new Event(TOPIC, (java.util.Map) props));
        }
    }
}
