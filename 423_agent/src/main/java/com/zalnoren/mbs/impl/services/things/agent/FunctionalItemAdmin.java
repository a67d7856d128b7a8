/*
 * Follows the FunctionalItemHelper service and, once it is present, every FunctionalItem service,
 * caching items by UID and passing their arrival and removal to an FIEventListener. start opens
 * only the helper tracker. When the helper arrives, it is stored and the listener and then the
 * item tracker are opened; when it leaves, they are closed in reverse and the cache is cleared.
 * destroy sets a flag that makes later item callbacks do nothing. Lookups try the cache and fall
 * back to querying the service registry with an escaped LDAP filter.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionalItemAdmin {
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionalItemAdmin.class);
    private final FIEventListener fiListener;
    /**
     * Volatile because the tracker callback writes it on a framework thread while other threads
     * read it through helper().
     */
    private volatile FunctionalItemHelper helper;
    private final ServiceTracker<FunctionalItemHelper, FunctionalItemHelper> functionalItemHelperTracker;
    private final ServiceTracker<FunctionalItem, FunctionalItem> functionalItemsTracker;
    private final BundleContext bc;
    /**
     * Maps UID to item and is filled only by the item tracker; registry fallbacks in
     * getFunctionalItem are not stored here.
     */
    private final Map<String, FunctionalItem> functionalItemMap = Collections.synchronizedMap(
            new HashMap<String, FunctionalItem>());
    /**
     * Set once by destroy and read by the item callbacks.
     */
    private volatile boolean destroyed;

    FunctionalItemAdmin(ThingAdminImpl thingAdmin, final Activator activator) {
        this.bc = activator.bc();
        this.fiListener = new FIEventListener(thingAdmin);
        this.functionalItemHelperTracker = new ServiceTracker<FunctionalItemHelper, FunctionalItemHelper>(bc,
                FunctionalItemHelper.class.getName(),
                new ServiceTrackerCustomizer<FunctionalItemHelper, FunctionalItemHelper>() {

                    public FunctionalItemHelper addingService(ServiceReference<FunctionalItemHelper> reference) {
                        FunctionalItemHelper helper = activator.bc().getService(reference);
                        // The helper is stored before the item tracker opens, so helper() is
                        // already set when the first items are handled.
                        FunctionalItemAdmin.this.helper = helper;
                        FunctionalItemAdmin.this.fiListener.open(bc);
                        // The field is read through the outer instance at call time. The helper
                        // tracker opens only in start, after the constructor has assigned it.
                        FunctionalItemAdmin.this.functionalItemsTracker.open();
                        return helper;
                    }

                    public void modifiedService(ServiceReference<FunctionalItemHelper> reference, FunctionalItemHelper service) {
                    }

                    public void removedService(ServiceReference<FunctionalItemHelper> reference, FunctionalItemHelper service) {
                        // The item tracker closes first, so its removedService still reports each
                        // item while the listener is open; the cache is cleared last.
                        FunctionalItemAdmin.this.functionalItemsTracker.close();
                        FunctionalItemAdmin.this.fiListener.close();
                        FunctionalItemAdmin.this.functionalItemMap.clear();
                    }
                });
        this.functionalItemsTracker = new ServiceTracker<FunctionalItem, FunctionalItem>(activator.bc(),
                FunctionalItem.class, new ServiceTrackerCustomizer<FunctionalItem, FunctionalItem>() {

                    public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
                        if (destroyed) {
                            // Returning null makes the tracker ignore the service, so no removal
                            // callback follows for it.
                            return null;
                        }
                        FunctionalItem functionalItem = activator.bc().getService(reference);
                        // A second item with the same UID replaces the first in the cache.
                        functionalItemMap.put(functionalItem.getUID(), functionalItem);
                        fiListener.handleFunctionalItemAdded(functionalItem);
                        return functionalItem;
                    }

                    public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
                    }

                    public void removedService(ServiceReference<FunctionalItem> reference, final FunctionalItem service) {
                        if (destroyed) {
                            return;
                        }
                        final String uid = service.getUID();
                        fiListener.handleFunctionalItemRemoved(service);
                        // Releases the service obtained in addingService, after the listener has
                        // been told.
                        activator.bc().ungetService(reference);
                        functionalItemMap.remove(uid);
                    }
                });
    }

    void start() {
        functionalItemHelperTracker.open();
    }

    void destroy() {
        // Set before closing so that the removal callbacks triggered by close skip all handling.
        this.destroyed = true;
        functionalItemsTracker.close();
        functionalItemHelperTracker.close();
    }

    public FunctionalItemHelper helper() {
        return helper;
    }

    /**
     * Checks the cache first, then takes the first non-null service whose uid property matches.
     * Throws IllegalArgumentException when nothing matches or the filter is rejected.
     */
    FunctionalItem getFunctionalItem(String uid) {
        FunctionalItem item = functionalItemMap.get(uid);
        if (item == null) {
            try {
                Collection<ServiceReference<FunctionalItem>> sRefs = bc.getServiceReferences(FunctionalItem.class,
                        "(uid=" + escapeFilterValue(uid) + ')');
                if (sRefs != null) {
                    for (ServiceReference<FunctionalItem> sRef : sRefs) {
                        FunctionalItem fi = bc.getService(sRef);
                        if (fi != null) {
                            return fi;
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                LOGGER.error("Invalid search filter for functional item UID {} ", uid, e);
            }
            throw new IllegalArgumentException("No such functional item: " + uid);
        }
        return item;
    }

    /**
     * Same lookup, but returns null instead of throwing.
     */
    FunctionalItem findFunctionalItem(String uid) {
        try {
            return getFunctionalItem(uid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Collects every service whose device.uid matches. Returns an empty set when none match or the
     * filter is invalid.
     */
    Set<FunctionalItem> getRegisteredDeviceItems(String uid) {
        Set<FunctionalItem> functionalItems = new HashSet<FunctionalItem>();
        try {
            Collection<ServiceReference<FunctionalItem>> serviceReferences = bc.getServiceReferences(FunctionalItem.class,
                    "(device.uid=" + escapeFilterValue(uid) + ')');
            if (serviceReferences != null) {
                for (ServiceReference<FunctionalItem> serviceReference : serviceReferences) {
                    FunctionalItem functionalItem = bc.getService(serviceReference);
                    if (functionalItem != null) {
                        functionalItems.add(functionalItem);
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
            LOGGER.error("Invalid search filter for functional item UID {} ", uid, e);
        }

        return functionalItems;
    }

    Object invokeOperation(FunctionalItem functionalItem, String operation, Object[] parameters) throws InvocationTargetException {
        // Relies on the helper having arrived, since helper is read without a check.
        return helper.getInvoker().invokeOperation(functionalItem, operation, parameters);
    }

    // escapes the characters with a special meaning in LDAP filter values
    private static String escapeFilterValue(String value) {
        // Example: a(b)* becomes a\(b\)\*, so the value is matched literally inside the filter.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
