/*
 * Publishes a Handler service for remote export only while both a UserAdmin and a SimpleLogin
 * service are available. Two service trackers watch these services, and whichever one sees its
 * service arrive second calls regHandler. When either tracked service goes away, removedService
 * unregisters the Handler if one of the two is missing. The registration is held in reg, and both
 * methods that change it synchronize on the activator.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator {
	/**
	 * Serves as the Handler's service.pid and as the prefix of each exported method name, so the
	 * first entry below is "UA/createUser".
	 */
	private static final String PID = "UA";
    /**
     * Value for service.exported.interfaces; under OSGi Remote Services a lone "*" exports every
     * interface the service is registered under.
     */
    private static final String[] STAR = new String[] {"*"};
    private static final String EXPORTED_METHODS[] = new String[] {
        PID + "/createUser",
        PID + "/createGroup",
        PID + "/removeRole",
        PID + "/getRole",
        PID + "/getRoles",
        PID + "/getUsers",
        PID + "/getGroups",
        PID + "/getUser",
        PID + "/addMember",
        PID + "/addRequiredMember",
        PID + "/removeMember",
        PID + "/setPassword",
        PID + "/setProperties",
        PID + "/setDetails",
        PID + "/getMembership"
    };

    //************************************************************
    // fields
    //************************************************************
	
	private BundleContext bundleContext = null;
	
    /**
     * Static, and null before start and after stop; each customizer reads the other tracker, so it
     * checks it for null first.
     */
    static ServiceTracker uaTracker  = null;
	static ServiceTracker slTracker  = null;
	
	/**
	 * Non-null only while the Handler is published; regHandler sets it and removedService clears
	 * it.
	 */
	private ServiceRegistration reg = null;
	
	//************************************************************
	// implementation
	//************************************************************

	public final void start(final BundleContext context) {
		bundleContext = context;
		
		uaTracker = new ServiceTracker(context,
		            UserAdmin.class.getName(), 
		            new ServiceTrackerCustomizer() {
	                public void removedService(ServiceReference reference, Object service) {
	                    Activator.this.removedService();
	                }
	                
	                public void modifiedService(ServiceReference reference, Object service) {}
	                
	                public Object addingService(ServiceReference reference) {
	                    // Registers only if nothing is registered yet and the SimpleLogin tracker
	                    // already holds a service; if SimpleLogin arrives later, its own
	                    // customizer does the registering.
	                    if (reg == null && (slTracker != null && slTracker.getService() != null)) {
	                        regHandler();
	                    }
	                    return context.getService(reference);
	                }
	            });
		uaTracker.open();

		// Opened after uaTracker, so if both services already exist at start, this tracker's
		// addingService sees uaTracker populated and registers the Handler.
		slTracker = new ServiceTracker(context,
                        SimpleLogin.class.getName(),
                        new ServiceTrackerCustomizer() {
                    public void removedService(ServiceReference reference, Object service) {
                        Activator.this.removedService();
                    }
                    
                    public void modifiedService(ServiceReference reference, Object service) {}
                    
                    public Object addingService(ServiceReference reference) {
                        if (reg == null && (uaTracker != null && uaTracker.getService() != null)) {
                            regHandler();
                        }
                        return context.getService(reference);
                    }
                });
		slTracker.open();
	}

	public final void stop(final BundleContext context) {
		if (uaTracker != null) {
            uaTracker.close();
            uaTracker = null;
        }
		if (slTracker != null) {
            slTracker.close();
            slTracker = null;
        }
	}
	
    public synchronized final void regHandler() {
        Hashtable<String, Object> props = new Hashtable<String, Object>(5);
        props.put("service.pid", PID);
        props.put("service.exported.interfaces", STAR);
        props.put("remote.exported.methods", EXPORTED_METHODS);
        reg = bundleContext.registerService(Handler.class.getName(), new Handler(), props);
    }
    
    public synchronized final void removedService() {
        // Unregisters once either tracker has lost its service; if another matching service is
        // still tracked, getService returns it and the Handler stays registered.
        if (reg != null && (slTracker.getService() == null || uaTracker.getService() == null)) {
            reg.unregister();
            reg = null;
        }
    }
}
