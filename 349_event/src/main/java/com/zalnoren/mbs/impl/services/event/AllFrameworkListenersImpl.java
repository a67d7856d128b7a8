package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.osgievents.OSGiBundlePropertiesHelper;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;

/**
 * The implementation of the listeners that register listeners for all framework events: BundleListener,
 * FrameworkListener, ServiceListener. It is also the implementation of the internal interface SystemListener.
 */
public final class AllFrameworkListenersImpl implements BundleListener, FrameworkListener, ServiceListener,
    SystemListener {

    // Separator for tokens in event topic
    static final char TOPIC_SEPARATOR = '/';

    // Constants for retrieving the event type
    // event org.osgi.framework.FrameworkEvent
    static final String FW_HEADER = FrameworkEvent.class.getName().replace('.', TOPIC_SEPARATOR);
    /**
     * Each suffix is appended to its header after a '/' to form the topic, e.g.
     * org/osgi/framework/FrameworkEvent/STARTED.
     */
    static final String FW_STARTLEVEL_CHANGED = "STARTLEVEL_CHANGED";
    static final String FW_STARTED = "STARTED";
    static final String FW_STOPPED = "STOPPED";
    static final String FW_STOPPED_UPDATE = "STOPPED_UPDATE";
    static final String FW_STOPPED_BOOTCLASSPATH_MODIFIED = "STOPPED_BOOTCLASSPATH_MODIFIED";
    static final String FW_WAIT_TIMEDOUT = "WAIT_TIMEDOUT";
    static final String FW_PACKAGES_REFRESHED = "PACKAGES_REFRESHED";
    static final String FW_ERROR = "ERROR";
    static final String FW_INFO = "INFO";
    static final String FW_WARNING = "WARNING";
    static final String FW_RESOURCE_VIOLATION = "RESOURCE_VIOLATION";
    static final String FW_BACKUP_STARTED = "BACKUP_STARTED";
    static final String FW_BACKUP_FINISHED_OK = "BACKUP_FINISHED_OK";
    static final String FW_BACKUP_FINISHED_ERROR = "BACKUP_FINISHED_ERROR";
    static final String FW_RESTORE_STARTED = "RESTORE_STARTED";
    static final String FW_RESTORE_FINISHED_OK = "RESTORE_FINISHED_OK";
    static final String FW_RESTORE_FINISHED_ERROR = "RESTORE_FINISHED_ERROR";

    // event org.osgi.framework.BundleEvent
    static final String BUN_HEADER = BundleEvent.class.getName().replace('.', TOPIC_SEPARATOR);
    static final String BUN_INSTALLED = "INSTALLED";
    static final String BUN_STOPPED = "STOPPED";
    static final String BUN_STARTED = "STARTED";
    static final String BUN_UPDATED = "UPDATED";
    static final String BUN_UNINSTALLED = "UNINSTALLED";
    static final String BUN_RESOLVED = "RESOLVED";
    static final String BUN_UNRESOLVED = "UNRESOLVED";

    // event org.osgi.framework.ServiceEvent
    static final String SRV_HEADER = ServiceEvent.class.getName().replace('.', TOPIC_SEPARATOR);
    static final String SRV_UNREGISTERING = "UNREGISTERING";
    static final String SRV_MODIFIED = "MODIFIED";
    static final String SRV_REGISTERED = "REGISTERED";

    /** Reference to the bundle context. */
    BundleContext bc;

    /**
     * The logging utility class
     *
     * @see Log
     */
    Log log;
    EventAdminImpl eventAdmin;

    /**
     * Creates the framework listeners implementation.
     * @param eventAdmin the event admin
     * @param log the logger
     */
    public AllFrameworkListenersImpl(EventAdminImpl eventAdmin, Log log) {
        // bc is read from Activator.context, so this object has to be built after the activator
        // has started.
        this.eventAdmin = eventAdmin;
        this.log = log;
        bc = Activator.context;
    }

    public void bundleChanged(BundleEvent event) {
        String topicSuffix = null;
        // Every known type maps to its own topic suffix; an unknown type is logged and not
        // dispatched.
        switch (event.getType()) {
        case BundleEvent.INSTALLED:
            topicSuffix = BUN_INSTALLED;
            break;
        case BundleEvent.STARTED:
            topicSuffix = BUN_STARTED;
            break;
        case BundleEvent.STOPPED:
            topicSuffix = BUN_STOPPED;
            break;
        case BundleEvent.UPDATED:
            topicSuffix = BUN_UPDATED;
            break;
        case BundleEvent.UNINSTALLED:
            topicSuffix = BUN_UNINSTALLED;
            break;
        case BundleEvent.RESOLVED:
            topicSuffix = BUN_RESOLVED;
            break;
        case BundleEvent.UNRESOLVED:
            topicSuffix = BUN_UNRESOLVED;
            break;
        default:
            log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}", new Integer(event.getType()),
                event.toString()), null);
            return;
        }

        // re-dispatch it as system event
        eventAdmin.dispatchEvent(null, BUN_HEADER + TOPIC_SEPARATOR + topicSuffix, false, false, false, event);

        if (Activator.DEBUG) {
            log.debug(NLS.fmt("[Event Admin] BundleEvent re-dispatched: {0}", event.toString()), null);
        }
    }

    public void frameworkEvent(FrameworkEvent event) {
        String topicSuffix = null;
        switch (event.getType()) {
        case FrameworkEvent.ERROR:
            topicSuffix = FW_ERROR;
            break;
        case FrameworkEvent.INFO:
            topicSuffix = FW_INFO;
            break;
        case FrameworkEvent.PACKAGES_REFRESHED:
            topicSuffix = FW_PACKAGES_REFRESHED;
            break;
        case FrameworkEvent.STARTED:
            topicSuffix = FW_STARTED;
            break;
        case FrameworkEvent.STARTLEVEL_CHANGED:
            topicSuffix = FW_STARTLEVEL_CHANGED;
            break;
        case FrameworkEvent.STOPPED:
            topicSuffix = FW_STOPPED;
            break;
        case FrameworkEvent.STOPPED_UPDATE:
            topicSuffix = FW_STOPPED_UPDATE;
            break;
        case FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED:
            topicSuffix = FW_STOPPED_BOOTCLASSPATH_MODIFIED;
            break;
        case FrameworkEvent.WAIT_TIMEDOUT:
            topicSuffix = FW_WAIT_TIMEDOUT;
            break;
        case FrameworkEvent.WARNING:
            topicSuffix = FW_WARNING;
            break;
        // These cases are platform-specific FrameworkEvent types outside the standard constants
        // and map to the resource, backup and restore topics.
        case 8388608:
            topicSuffix = FW_RESOURCE_VIOLATION;
            break;
        // The six values from 79110001 to 79110006 map to the backup and restore topics in order.
        case 79110001:
            topicSuffix = FW_BACKUP_STARTED;
            break;
        case 79110002:
            topicSuffix = FW_BACKUP_FINISHED_OK;
            break;
        case 79110003:
            topicSuffix = FW_BACKUP_FINISHED_ERROR;
            break;
        case 79110004:
            topicSuffix = FW_RESTORE_STARTED;
            break;
        case 79110005:
            topicSuffix = FW_RESTORE_FINISHED_OK;
            break;
        case 79110006:
            topicSuffix = FW_RESTORE_FINISHED_ERROR;
            break;
        default:
            log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}", new Integer(event.getType()),
                event.toString()), null);
            return;
        }

        // re-dispatch it as system event
        eventAdmin.dispatchEvent(null, FW_HEADER + TOPIC_SEPARATOR + topicSuffix, false, false, false, event);

        if (Activator.DEBUG) {
            log.debug(NLS.fmt("[Event Admin] FrameworkEvent re-dispatched: {0}", event.toString()), null);
        }
    }

    public void serviceChanged(ServiceEvent event) {
        String topicSuffix = null;
        switch (event.getType()) {
        case ServiceEvent.MODIFIED:
            topicSuffix = SRV_MODIFIED;
            break;
        case ServiceEvent.REGISTERED:
            topicSuffix = SRV_REGISTERED;
            break;
        case ServiceEvent.UNREGISTERING:
            topicSuffix = SRV_UNREGISTERING;
            break;
        default:
            log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}", new Integer(event.getType()),
                event.toString()), null);
            return;
        }

        // re-dispatch it as system event
        eventAdmin.dispatchEvent(null, SRV_HEADER + TOPIC_SEPARATOR + topicSuffix, false, false, false, event);

        if (Activator.DEBUG) {
            log.debug(NLS.fmt("[Event Admin] ServiceEvent re-dispatched: {0}", event.toString()), null);
        }
    }

    /**
     * Gets the {@link Event} that encapsulates the BundleEvent, FrameworkEvent or ServiceEvent. The event properties
     * hold the OSGi event object, a timestamp and the properties of the related bundle; for a FrameworkEvent also
     * those of its Throwable and for a ServiceEvent also those of its ServiceReference.
     * @param topic the topic
     * @param osgiEvent the corresponding for that types of events.
     * @return the Event received
     */
    static Event getEvent(String topic, Object osgiEvent) {
        // empty dictionary for the event
        EventProperties props = new EventProperties(5);

        // add the OSGi Event
        props.put("event", osgiEvent);

        // time of occurrence of the event
        props.put("timestamp", new Long(System.currentTimeMillis()));

        // All property filling is done while holding the lock on the new props object.
        synchronized (props) {
            if (osgiEvent instanceof BundleEvent) { // if the osgi event is of type BundleEvent
                // then copy all accessible properties
                Bundle bundle = ((BundleEvent) osgiEvent).getBundle();

                // Bundle properties are copied into the same dictionary as "event" and
                // "timestamp".
                OSGiBundlePropertiesHelper.fillProperties(props, bundle);
            } else if (osgiEvent instanceof FrameworkEvent) { // if the OSGi event is of type
                // FrameworkEvent
                FrameworkEvent fe = ((FrameworkEvent) osgiEvent);

                // then properties for the bundle
                OSGiBundlePropertiesHelper.fillProperties(props, fe.getBundle());
                // A FrameworkEvent adds its Throwable's properties to the same dictionary after
                // the bundle's.
                OSGiBundlePropertiesHelper.fillProperties(props, fe.getThrowable());
            } else { // if the OSGi event is of type ServiceEvent
                ServiceReference ref = ((ServiceEvent) osgiEvent).getServiceReference();

                // The bundle of the service reference is added first, then the properties of the
                // reference itself.
                OSGiBundlePropertiesHelper.fillProperties(props, ref.getBundle());
                OSGiBundlePropertiesHelper.fillProperties(props, ref);
            }
        }

        // return the corresponding Event
        return new Event(topic, (Dictionary) props);

    }

    /**
     * Always false: these listeners never report a timeout.
     */
    public boolean timeoutOccured() {
        return false;
    }

}
