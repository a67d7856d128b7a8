/*
 * Holds one tracked MulticastHandler with its service ID, registering bundle, item class and a
 * filter that may be replaced on property changes. init, add and remove each write a debug
 * description when group debugging is on, bracket the handler call with benchmark begin and end
 * when a BenchmarkUtil is available, and run the call on this wrapper's monitor. A
 * RuntimeException from the handler is logged and turned into a null or false result instead of
 * propagating. Equality and hashing rely solely on the service ID.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.spi.MulticastHandler;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.util.Arrays;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;

/**
 * A {@link MulticastHandler} wrapper containing the service itself, the filter applied to the service and some other
 * meta-information.
 *
 */
final class MulticastHandlerWrapper {

    /*
     * The Filter is mutable, since it can be updated when the service properties change, so access to it is
     * synchronized on the object instance, i.e. 'synchronized' methods. The other fields are final.
     */

    // the service itself
    private final MulticastHandler<FunctionalItem> service;
    private final Long serviceId;
    private final Bundle bundle;
    private final String objectClass;

    private Filter filter;

    public MulticastHandlerWrapper(Filter filter, MulticastHandler<?> service, Bundle bundle, String objectClass, Long id) {
        this.objectClass = objectClass;
        this.filter = filter;
        this.serviceId = id;
        this.bundle = bundle;
        // Unchecked cast so items can be passed as FunctionalItem regardless of the handler's
        // declared type.
        this.service = (MulticastHandler<FunctionalItem>)service;
    }

    /**
     * Calls the handler's init for the given group; returns null if the handler fails.
     */
    public FunctionalItem init(String groupUID, Set<FunctionalItem> items) {
        if (Log.getDebugGroups()) {
            Log.debugGroups(eventDesc("init", groupUID, items, false));
        }
        BenchmarkUtil bench = Activator.getBenchUtil();
        FunctionalItem item;
        try {
            // The service ID is the benchmark argument; end runs in finally so a measurement is
            // closed even when the handler throws.
            if (bench != null) bench.begin("MulticastHandler.init", new String[]{String.valueOf(getServiceId())});
            // Calls into one handler never overlap, and share the monitor guarding the filter.
            synchronized (this) {
                item = service.init(groupUID, items);
            }
        } catch (RuntimeException e) {
            Log.errorGroups(String.format("MulticastHandler '%d' init fail for group '%s'", getServiceId(), groupUID), e);
            // Callers read null as a failed init.
            return null;
        } finally {
            if (bench != null) bench.end("MulticastHandler.init");
        }
        return item;
    }

    /**
     * Passes added items to the handler; returns false if the handler fails.
     */
    public boolean add(String groupUID, Set<FunctionalItem> items, boolean groupOperationExecuted) {
        if (Log.getDebugGroups()) {
            Log.debugGroups(eventDesc("add", groupUID, items, groupOperationExecuted));
        }
        BenchmarkUtil bench = Activator.getBenchUtil();
        boolean added;
        try {
            if (bench != null) bench.begin("MulticastHandler.add", new String[]{String.valueOf(getServiceId())});
            synchronized (this) {
                service.add(groupUID, items, groupOperationExecuted);
                // Set only after the handler returns normally; a thrown exception takes the false
                // path.
                added = true;
            }
        } catch (RuntimeException e) {
            Log.errorGroups(String.format("MulticastHandler '%d' add fail for group '%s'", getServiceId(), groupUID), e);
            return false;
        } finally {
            if (bench != null) bench.end("MulticastHandler.add");
        }
        return added;
    }

    /**
     * Passes removed items to the handler; returns false if the handler fails.
     */
    public boolean remove(String groupUID, Set<FunctionalItem> items, boolean groupOperationExecuted) {
        if (Log.getDebugGroups()) {
            Log.debugGroups(eventDesc("remove", groupUID, items, groupOperationExecuted));
        }
        BenchmarkUtil bench = Activator.getBenchUtil();
        boolean removed;
        try {
            if (bench != null) bench.begin("MulticastHandler.remove", new String[]{String.valueOf(getServiceId())});
            synchronized (this) {
                // Same locking and failure handling as add.
                service.remove(groupUID, items, groupOperationExecuted);
                removed = true;
            }
        } catch (RuntimeException e) {
            Log.errorGroups(String.format("MulticastHandler '%d' remove fail for group '%s'", getServiceId(), groupUID), e);
            return false;
        } finally {
            if (bench != null) bench.end("MulticastHandler.remove");
        }
        return removed;
    }

    /**
     * Synchronized because the tracker may replace the filter while other threads read it.
     */
    public synchronized Filter getFilter() {
        return filter;
    }

    public synchronized void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MulticastHandlerWrapper))
            return false;
        MulticastHandlerWrapper o = (MulticastHandlerWrapper)obj;
        // Two wrappers are equal when their service IDs match, whatever their filters; hashCode
        // agrees because equal Longs have the same intValue, e.g. IDs 5 and 2^32+5 both hash to 5
        // yet stay unequal.
        return this.getServiceId().equals(o.getServiceId());
    }

    @Override
    public int hashCode() {
        return serviceId.intValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append('[');

        sb.append(Constants.SERVICE_ID);
        sb.append('=');
        sb.append(serviceId);
        sb.append(", ");

        sb.append("items.objectClass");
        sb.append('=');
        sb.append(objectClass);
        sb.append(", ");

        sb.append("items.filter");
        sb.append('=');
        // Read under the lock because setFilter may replace the filter concurrently.
        synchronized (this) {
            if (filter != null)
                sb.append(filter);
            else
                sb.append("null");
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * Builds a one-line log entry such as "MulticastHandler: [service.id=7, action=add,
     * groupUID=g1, items=[a, b], groupOperationExecuted=false]".
     */
    private String eventDesc(String action, String groupUID, Set<FunctionalItem> items, boolean groupOperationExecuted) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("MulticastHandler: ");

        sb.append('[');
        sb.append(Constants.SERVICE_ID);
        sb.append('=');
        sb.append(serviceId);
        sb.append(", ");

        sb.append("action");
        sb.append('=');
        sb.append(action);
        sb.append(", ");

        sb.append("groupUID");
        sb.append('=');
        sb.append(groupUID);
        sb.append(", ");

        sb.append("items");
        sb.append('=');
        // Items are listed by UID only; a null set prints as "null".
        if (items != null)
            sb.append(Arrays.toString(items.stream().map(FunctionalItem::getUID).toArray(String[]::new)));
        else
            sb.append("null");
        sb.append(", ");

        sb.append("groupOperationExecuted");
        sb.append('=');
        sb.append(groupOperationExecuted);

        sb.append("]");
        return sb.toString();
    }
}
