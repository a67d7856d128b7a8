package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.eventadmin.EventPropertiesPermission;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.TopicPermission;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator implementation.
 */
public class Activator implements BundleActivator {
    /** The bundle context */
    public static BundleContext context;

    /** Security manager of Framework */
    static SecurityManager sm = null;
    /** ACCAdmin from ACC imp. */
    static ACCAdmin accAdmin;
    /** All permission */
    static AdminPermission allperm;
        
    /**
     * Tracker that listens to EventHandlerGroupHook Services.
     */
    static ServiceTracker ehgHookTracker;

    /** The EventHandlerGroupHook service */
    static EventHandlerGroupHook eventHandlerGroupHook;

    EventAdminImpl eventAdmin;

    /** The resource manager service */
    static ResourceManager resman;

    /** The resman service reference */
    ServiceReference resmanRef;
    
    // Reference to the event admin bundle, set only if a resource manager is available
    static Bundle eventAdminBundle;

    static FrameworkAccess fwaccess;

    /**
     * Whether to print debug messages
     */
    static boolean DEBUG = false;

    /** The logger of this bundle */
    static Log log;

    /**
     * Watchdog thread to check if event handlers hang.
     */
    static boolean useWatchdog = false;

    /**
     * Watchdog thread to check if a synchronous event handler hangs (used only if {@link #useWatchdog} is also
     * <code>true</code>).
     */
    static boolean useWatchdogSynch = false;

    /** Timeout for synch/asynch timers */
    static int timeout;

    /** Whether the hanged handlers may be blacklised */
    static boolean blacklist = false;

    // 200 ms comfort between deadline detection and actual disabling of handler
    static final int COMFORT_DELAY_PERIOD = 200;

    public void start(BundleContext context) throws Exception {
        Activator.context = context;
        log = new Log(context);
        DEBUG = log.getDebug();

        debugTime = PropertyUtils.getLong(context, "mbs.events.debugTime", -1);

        // By default watchdog is set to true
        useWatchdog = !"false".equals(PropertyUtils.getProperty(context, "mbs.events.watchdog", null));
        // By default watchdog for synch EHs is set to true
        useWatchdogSynch = !"false".equals(PropertyUtils.getProperty(context, "mbs.events.synch.watchdog", null));
        // The timeout and blacklist settings are read only when the watchdog is on; otherwise
        // timeout keeps its current value, 0 until it is first set.
        if (useWatchdog) {
            timeout = PropertyUtils.getInteger(context, "mbs.events.watchdog.timeout", 30000);
            blacklist = PropertyUtils.getBoolean(context, "mbs.events.blacklist");
        }
        resmanRef = context.getServiceReference(ResourceManager.class.getName());
        if (resmanRef != null) {
            resman = (ResourceManager) context.getService(resmanRef);
            if (resman != null) {
                // eventAdminBundle is set only when a resource manager service is present.
                eventAdminBundle = context.getBundle();
            }
        }
        // Get security manager
        sm = System.getSecurityManager();
        // AdminPermission may be missing at runtime; then allperm stays null.
        try {
            allperm = new AdminPermission();
        } catch (Throwable t) {
            // the org.osgi.framework.AdminPermission is not available
        }
        ServiceReference<ACCAdmin> accRef = context.getServiceReference(ACCAdmin.class);
        if (accRef != null) {
            accAdmin = context.getService(accRef);
        }

        // Open the EHGHook tracker
        ehgHookTracker = new ServiceTracker(context, EventHandlerGroupHook.class.getName(),
            new EHGHookTrackerCustomizer());
        // The hook tracker is opened before EventAdminImpl is created and registered.
        ehgHookTracker.open();

        ServiceReference fwaccessRef = context.getServiceReference(FrameworkAccess.class.getName());
        if (fwaccessRef != null) {
            fwaccess = (FrameworkAccess) context.getService(fwaccessRef);
        }
        eventAdmin = new EventAdminImpl();
        context.registerService(EventAdmin.class.getName(), eventAdmin, null);
    }

    /**
     * Returns null when TopicPermission cannot be created, so every caller has to accept a null
     * permission.
     */
    static TopicPermission createTopicPermission(String topic, String action) {
        try {
            return new TopicPermission(topic, action);
        } catch (Throwable t) {
            // org.osgi.service.event.TopicPermission is not available
            return null;
        }
    }

    /**
     * Whether a subscriber must also hold an EventPropertiesPermission for the properties of the
     * event: property "mbs.events.strictEventPropertiesPermissionChecks", false by default.
     */
    static boolean strictEventPropertiesPermissionChecks() {
        return PropertyUtils.getBoolean(context, "mbs.events.strictEventPropertiesPermissionChecks");
    }

    /**
     * Returns null when EventPropertiesPermission cannot be created, like createTopicPermission.
     */
    static EventPropertiesPermission createEventPropertiesPermission(Event event, String action) {
        try {
            String[] names = event.getPropertyNames();
            Map<String, Object> properties = new HashMap<String, Object>(names.length * 2);
            for (int i = 0; i < names.length; i++) {
                properties.put(names[i], event.getProperty(names[i]));
            }
            return new EventPropertiesPermission(properties, action);
        } catch (Throwable t) {
            return null;
        }
    }

    public void stop(BundleContext context) throws Exception {
        // Clearing the hook reference along with the tracker leaves no grouping hook in place
        // after stop.
        if (ehgHookTracker != null) {
            ehgHookTracker.close();
            ehgHookTracker = null;
            eventHandlerGroupHook = null;
        }
        // Close the event admin
        EventAdminImpl eventAdmin = this.eventAdmin;
        if (eventAdmin != null) {
            eventAdmin.stop();
        }
        // Clear log reference
        log.close();
        log = null;
    }

    class EHGHookTrackerCustomizer implements ServiceTrackerCustomizer {
        public Object addingService(ServiceReference reference) {
            // Only the first hook is used; a later one is logged and returned as null, so the
            // tracker does not track it.
            if (eventHandlerGroupHook == null) {
                eventHandlerGroupHook = (EventHandlerGroupHook) context.getService(reference);
                return eventHandlerGroupHook;
            }
            Activator.log
                .warning(
                    NLS
                        .fmt(
                            "[Event Admin] Ignoring the EventHandlerGroupHook {0}, since the EventHandlerGroupHook {1} was registered first ",
                            reference, eventHandlerGroupHook), null);
            return null;
        }

        public void modifiedService(ServiceReference reference, Object service) {

        }

        public void removedService(ServiceReference reference, Object service) {
            // Only removing the active hook clears it; a hook left over from a failed replacement
            // is not picked up again.
            if (service == eventHandlerGroupHook) {
                Activator.log
                    .warning(
                        NLS
                            .fmt(
                                "[Event Admin] Unregistering the EventHandlerGroupHook {0}. No EventHandler grouping until a new EventHandlerGroupHook is registered.",
                                eventHandlerGroupHook), null);
                context.ungetService(reference);
                eventHandlerGroupHook = null;
            }
        }
    }

    
    /** Value of the mbs.events.debugTime property */
    static long debugTime;

}
