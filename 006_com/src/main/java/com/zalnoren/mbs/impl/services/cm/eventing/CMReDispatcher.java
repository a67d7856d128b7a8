/*
 * Republishes each Configuration Admin change as an Event Admin event. On start it opens a tracker
 * for EventAdmin and then registers itself as a SynchronousConfigurationListener. Each
 * configuration event is mapped to a topic and a property dictionary built from the event and its
 * CM service reference, then posted asynchronously. Both the EventAdmin lookup and the post go
 * through PrivilegedRunner.doPrivileged, which calls back into dispatchPrivileged with one of two
 * int codes.
 */
package com.zalnoren.mbs.impl.services.cm.eventing;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.SynchronousConfigurationListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for all {@link org.osgi.service.cm.ConfigurationEvent}s and sends
 * {@link org.osgi.service.event.Event}s with same data.
 */

public class CMReDispatcher implements BundleActivator, SynchronousConfigurationListener, PrivilegedDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(CMReDispatcher.class);

    /**
     * Each topic is this prefix plus the event type name, e.g.
     * "org/osgi/service/cm/ConfigurationEvent/CM_DELETED".
     */
    private static final String CM_HEADER = "org/osgi/service/cm/ConfigurationEvent/"; //$NON-NLS-1$
    private static final String CM_UPDATED = CM_HEADER + "CM_UPDATED"; //$NON-NLS-1$
    private static final String CM_DELETED = CM_HEADER + "CM_DELETED"; //$NON-NLS-1$
    private static final String CM_LOCATION_CHANGED = CM_HEADER + "CM_LOCATION_CHANGED"; //$NON-NLS-1$

    /**
     * The CM factory PID property key
     */
    private static final String CM_FACTORY_PID = "cm.factoryPid"; //$NON-NLS-1$
    /**
     * The CM PID property key
     */
    private static final String CM_PID = "cm.pid"; //$NON-NLS-1$
    /**
     * The CM service reference property key
     */
    private static final String SERVICE = "service"; //$NON-NLS-1$

    private BundleContext bc;
    /**
     * Null before start and after stop; dispatchPrivileged checks for null, so events arriving
     * then are dropped.
     */
    private ServiceTracker<?, EventAdmin> eventAdminTracker;
    private ServiceRegistration<?> reg;

    /**
     * {@inheritDoc}
     */
    public final void start(final BundleContext context) throws Exception {
        bc = context;
        eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
        eventAdminTracker.open();
        // Registered only after the tracker is open, so an event delivered right away can already
        // look up EventAdmin.
        reg = context.registerService(SynchronousConfigurationListener.class.getName(), this, null);
    }

    /**
     * {@inheritDoc}
     */
    public final void stop(final BundleContext context) throws Exception {
        // The listener is unregistered before the tracker closes, so no new events are accepted
        // while the tracker shuts down.
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
        if (eventAdminTracker != null) {
            eventAdminTracker.close();
            eventAdminTracker = null;
        }
        bc = null;
    }

    /**
     * {@inheritDoc}
     */
    public void configurationEvent(final ConfigurationEvent event) {
        try {
            // Yields null when the tracker is closed or no EventAdmin is currently registered.
            final EventAdmin eventAdmin = (EventAdmin)PrivilegedRunner.doPrivileged(null, this, GET_EVENT_ADMIN, null);
            // With no EventAdmin the configuration event is dropped and not queued.
            if (eventAdmin == null) {
                return;
            }
            final String topic;
            switch (event.getType()) {
                case ConfigurationEvent.CM_UPDATED:
                    topic = CM_UPDATED;
                    break;
                case ConfigurationEvent.CM_DELETED:
                    topic = CM_DELETED;
                    break;
                case ConfigurationEvent.CM_LOCATION_CHANGED:
                    topic = CM_LOCATION_CHANGED;
                    break;
                // Any other event type produces no Event.
                default:
                    return;
            }
            // Hashtable rejects null values, so each optional value below is null-checked before
            // put.
            final Dictionary<String, Object> props = new Hashtable<String, Object>(5);
            props.put(CM_PID, event.getPid());
            if (event.getFactoryPid() != null) {
                props.put(CM_FACTORY_PID, event.getFactoryPid());
            }
            // The CM service that fired the event; its id, PID and object classes are copied so
            // handlers can filter on them.
            final ServiceReference<?> cmRef = event.getReference();
            if (cmRef != null) {
                props.put(SERVICE, cmRef);
                Object prop = cmRef.getProperty(Constants.SERVICE_ID);
                if (prop != null) {
                    props.put(Constants.SERVICE_ID, prop);
                }
                prop = cmRef.getProperty(Constants.SERVICE_PID);
                if (prop != null) {
                    props.put(Constants.SERVICE_PID, prop);
                }
                prop = cmRef.getProperty(Constants.OBJECTCLASS);
                if (prop != null) {
                    props.put(Constants.OBJECTCLASS, prop);
                }
            }
            // The EventAdmin and the Event travel as arg1 and arg2 and are cast back in the
            // POST_EVENT case.
            PrivilegedRunner.doPrivileged(null, this, POST_EVENT, eventAdmin, new Event(topic, props), null, null);
            logger.debug(NLS.fmt(Messages.CONFIGURATIONEVENT_REDISPATCHED, event));
        } catch (Exception e) {
            // Every failure is logged and swallowed, so no exception reaches the synchronous CM
            // caller.
            logger.warn("Error redispatching configuration event", e);
        }
    }

    /**
     * Operation codes passed through PrivilegedRunner and switched on in dispatchPrivileged (1
     * posts, 2 looks up).
     */
    private static final int POST_EVENT = 1;
    private static final int GET_EVENT_ADMIN = POST_EVENT + 1;

    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
        switch (type) {
            case GET_EVENT_ADMIN:
                return null == eventAdminTracker ? null : (EventAdmin)eventAdminTracker.getService();
            case POST_EVENT: {
                final EventAdmin eventAdmin = (EventAdmin)arg1;
                final Event event = (Event)arg2;
                eventAdmin.postEvent(event);
                return null;
            }
            default:
                // Unknown codes do nothing and return null.
                return null;
        }
    }

}
