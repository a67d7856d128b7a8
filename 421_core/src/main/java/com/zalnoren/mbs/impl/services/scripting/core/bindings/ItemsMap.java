/*
 * Serves as a read-only map from UID to functional item, filled by a service tracker opened in the
 * constructor. The tracker callbacks add each FunctionalItem service under its UID and remove it,
 * releasing the service, when it goes away. Every read checks canAccess against the caller's
 * current access context, so size, keys and values depend on who asks. Key, value and entry views
 * are fresh snapshots built per call. close stops tracking, and every mutator throws
 * UnsupportedOperationException.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;

import java.security.AccessController;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ItemsMap implements Map<String, FunctionalItem>, ServiceTrackerCustomizer<FunctionalItem, FunctionalItem> {

    private final ServiceTracker<FunctionalItem, FunctionalItem> itemsTracker;
    private final BundleContext bc;

    /**
     * Holds all tracked items regardless of access; the reads below filter it.
     */
    private final Map<String, FunctionalItem> items = new ConcurrentHashMap<String, FunctionalItem>();

    public ItemsMap(BundleContext bc) {
        this.bc = bc;
        // This object is the customizer, so tracker events reach the callbacks below; opening the
        // tracker also picks up services already registered.
        itemsTracker = new ServiceTracker<FunctionalItem, FunctionalItem>(bc, FunctionalItem.class, this);
        itemsTracker.open();
    }

    public void close() {
        itemsTracker.close();
    }


    @Override
    public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
        FunctionalItem item = bc.getService(reference);
        // Two items sharing a UID keep only the later one, and removing either then drops that
        // UID.
        items.put(item.getUID(), item);
        return item;
    }

    @Override
    public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
        //nothing to do here
    }

    @Override
    public void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem item) {
        items.remove(item.getUID());
        // Releases the service obtained in addingService.
        bc.ungetService(reference);
    }


    public int size() {
        // Builds the filtered value list to count it, so every call costs one access check per
        // tracked item.
        return values().size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsKey(Object key) {
        //careful with premature optimizations
        FunctionalItem item = items.get(key);
        // Unknown and inaccessible keys both report false, in line with get.
        return item != null && canAccess(item);
    }

    public boolean containsValue(Object value) {
        return values().contains(value);
    }

    public FunctionalItem get(Object key) {
        FunctionalItem item = items.get(key);
        return (item != null && canAccess(item)) ? item : null;
    }

    /**
     * A new HashSet each call, so changing it leaves the map untouched.
     */
    public Set<String> keySet() {
        Set<String> result = new HashSet<String>();
        for (FunctionalItem item : values()) {
            result.add(item.getUID());
        }
        return result;
    }

    public Collection<FunctionalItem> values() {
        List<FunctionalItem> result = new ArrayList<FunctionalItem>();
        for (FunctionalItem item : items.values()) {
            if (canAccess(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public Set<Entry<String, FunctionalItem>> entrySet() {
        if (items == null) return Collections.emptySet();

        Set<Entry<String, FunctionalItem>> result = new HashSet<Entry<String, FunctionalItem>>();
        for (FunctionalItem item : values()) {
            // Immutable entries, so setValue on them throws UnsupportedOperationException.
            Entry<String, FunctionalItem> entry = new AbstractMap.SimpleImmutableEntry<String, FunctionalItem>(item.getUID(), item);
            result.add(entry);
        }
        return result;
    }


    public FunctionalItem put(String key, FunctionalItem value) {
        // Contents change only through the tracker callbacks.
        throw new UnsupportedOperationException("Items Map is not modifiable!");
    }

    public FunctionalItem remove(Object key) {
        throw new UnsupportedOperationException("Items Map is not modifiable!");
    }

    public void putAll(Map<? extends String, ? extends FunctionalItem> m) {
        throw new UnsupportedOperationException("Items Map is not modifiable!");
    }

    public void clear() {
        throw new UnsupportedOperationException("Items Map is not modifiable!");
    }


    @Override
    public String toString() {
        return entrySet().toString();
    }

    private boolean canAccess(FunctionalItem item) {
        // Evaluated against the calling thread's access context at the moment of each read.
        return FunctionaItemTrackerAccess.checkFIServiceAccess(item.getUID(), System.getSecurityManager(), AccessController.getContext(), false, false);
    }

}
