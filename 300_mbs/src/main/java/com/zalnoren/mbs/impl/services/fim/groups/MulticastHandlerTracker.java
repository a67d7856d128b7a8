/*
 * Tracks MulticastHandler services, wraps each valid one in a MulticastHandlerWrapper keyed by its
 * service ID, and forwards add, modify and remove events to registered MulticastHandlerListeners.
 * A service is accepted only with a String "items.objectClass" property; an optional
 * "items.filter" property is parsed as an LDAP filter. The wrapper map is guarded by its own
 * monitor, while listeners sit in a copy-on-write list so notification iterates a snapshot without
 * locking. Each listener call is isolated, so an exception from one is logged and the others are
 * still notified.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.groups.spi.MulticastHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A {@link ServiceTracker} for {@link MulticastHandler} service.
 *
 */
public final class MulticastHandlerTracker extends ServiceTracker<MulticastHandler, MulticastHandlerWrapper> {

    /**
     * Mirror of the tracked wrappers, keyed by service ID, read by getService and getServicesExt.
     */
    private final Map<Long, MulticastHandlerWrapper> serv = new HashMap<>();
    private final CopyOnWriteArrayList<MulticastHandlerListener> listeners = new CopyOnWriteArrayList<>();

    public MulticastHandlerTracker(BundleContext context) {
        // With a null customizer the tracker uses its own overridden callbacks.
        super(context, MulticastHandler.class, null);
    }

    @Override
    public MulticastHandlerWrapper addingService(ServiceReference<MulticastHandler> spiRef) {
        Object clazz = spiRef.getProperty("items.objectClass");
        // Returning null tells ServiceTracker not to track this service.
        if (!(clazz instanceof String)) {
            invalidSpiError(spiRef);
            return null;
        }

        Long serviceId = (Long) spiRef.getProperty(Constants.SERVICE_ID);
        Object filterStr = spiRef.getProperty("items.filter");
        MulticastHandlerWrapper spi = null;
        try {
            Filter filter = parseFilter(filterStr);
            // If the service object is unavailable no wrapper is built and the reference stays
            // untracked.
            MulticastHandler<?> srv = context.getService(spiRef);
            if (srv != null)
                spi = new MulticastHandlerWrapper(filter, srv, spiRef.getBundle(), (String) clazz, serviceId);
        } catch (InvalidSyntaxException e) {
            ldapParseError(spiRef, filterStr, e);
            return null;
        }
        if (spi == null)
            return null;

        // Stored before notifying so a listener can look the wrapper up by ID during its adding
        // callback.
        synchronized (serv) {
            serv.put(serviceId, spi);
        }

        notifyAdded(spi);
        return spi;
    }

    @Override
    public void modifiedService(ServiceReference<MulticastHandler> spiRef, MulticastHandlerWrapper service) {
        Object clazz = spiRef.getProperty("items.objectClass");
        if (!(clazz instanceof String)) {
            invalidSpiError(spiRef);
            // Untracking triggers removedService, so listeners receive a removed event.
            this.remove(spiRef); // triggers the removed event
            return;
        }
        // The item class is fixed at registration; a change is only logged and the wrapper keeps
        // its old class and filter.
        if (!service.getObjectClass().equals(clazz)) {
            MulticastHandlerTracker.this.classChangeError(spiRef);
            return;
        }
        
        Object filterStr = spiRef.getProperty("items.filter");
        try {
            Filter filter = parseFilter(filterStr);
            // Objects.equals covers a filter appearing or disappearing as null; listeners hear
            // only of real filter changes.
            if (!Objects.equals(filter, service.getFilter())) {
                service.setFilter(filter);
                notifyModified(service);
            }
        } catch (InvalidSyntaxException e) {
            ldapParseError(spiRef, filterStr, e);
            this.remove(spiRef);
            return;
        }

        super.modifiedService(spiRef, service);
    }

    @Override
    public void removedService(ServiceReference<MulticastHandler> spiRef, MulticastHandlerWrapper service) {
        // Listeners are told first, while the wrapper is still in the map, then the service is
        // released and the entry dropped.
        notifyRemoved(service);
        super.removedService(spiRef, service);
        synchronized (serv) {
            serv.remove(service.getServiceId());
        }
    }

    @Override
    public void close() {
        try {
            // super.close delivers removed events for tracked services; listeners are cleared
            // afterwards even if closing throws.
            super.close();
        } finally {
            listeners.clear();
        }
    }

    MulticastHandlerWrapper[] getServicesExt(final String itemClass) {
        MulticastHandlerWrapper[] wrappers;
        synchronized (serv) {
            // Exact string match on the item class; returns an empty array when none match.
            wrappers = serv.values().stream().filter((v) -> v.getObjectClass().equals(itemClass))
                    .toArray(MulticastHandlerWrapper[]::new);
        }
        return wrappers;
    }
    
    MulticastHandlerWrapper getService(Long id) {
        MulticastHandlerWrapper wrapper;
        synchronized (serv) {
            wrapper = serv.get(id);
        }
        return wrapper;
    }
    
    void addListener(MulticastHandlerListener listener) {
        // addIfAbsent keeps a listener from being registered and notified twice.
        listeners.addIfAbsent(listener);
    }

    void removeListener(MulticastHandlerListener listener) {
        listeners.remove(listener);
    }

    private void notifyAdded(MulticastHandlerWrapper spi) {
        for (MulticastHandlerListener listener : listeners) {
            try {
                listener.adding(spi);
            } catch (RuntimeException e) {
                Log.warningGroups("Added event processing error of listener: " + listener, e);
            }
        }
    }
    
    private void notifyModified(MulticastHandlerWrapper spi) {
        for (MulticastHandlerListener listener : listeners) {
            try {
                listener.modified(spi);
            } catch (RuntimeException e) {
                Log.warningGroups("Modified event processing error of listener: " + listener, e);
            }
        }
    }

    private void notifyRemoved(MulticastHandlerWrapper spi) {
        for (MulticastHandlerListener listener : listeners) {
            try {
                listener.removed(spi);
            } catch (RuntimeException e) {
                Log.warningGroups("Removed event processing error of listener: " + listener, e);
            }
        }
    }

    private void invalidSpiError(ServiceReference<?> spiRef) {
        String msg = String.format("MulticastHandlerTracker: Invalid MulticastHandler"
                + " service registered by '%s'",
                spiRef.getBundle().getSymbolicName());
        Log.errorGroups(msg, null);
    }

    private void classChangeError(ServiceReference<?> spiRef) {
        String msg = String.format(
                "MulticastHandlerTracker: " + "items.objectClass" + " cannot be modified after"
                        + " registration for MulticastHandler registered by '%s'",
                        spiRef.getBundle().getSymbolicName());
        Log.errorGroups(msg, null);
    }

    private void ldapParseError(ServiceReference<?> spiRef, Object filterStr, InvalidSyntaxException e) {
        String msg = String.format("MulticastHandlerTracker: Cannot parse LDAP"
                + " filter '%s' for MulticastHandler registered by '%s'", filterStr,
                spiRef.getBundle().getSymbolicName());
        Log.errorGroups(msg, e);
    }

    private static Filter parseFilter(Object filterStr) throws InvalidSyntaxException {
        // A missing property yields a null filter; any present value is cast to String before
        // parsing.
        return (filterStr != null) ? FrameworkUtil.createFilter((String) filterStr) : null;
    }
}
