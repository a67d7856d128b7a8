/*
 * Static helpers that narrow sets of functional items for the group code by object class, by an
 * OSGi Filter and by GET permission when a security manager is installed. Most of them remove
 * entries in place, either from the set passed in or from the one returned by group.getItems0(),
 * and hand that same set back. If a group's items cannot be read, the error is logged and an empty
 * set is returned instead. createSecureSet picks the read-only wrapper used for the result.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.spi.data.FunctionalItemSecureSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;

final class GroupUtils {

    /**
     * Throwing here blocks instances even through reflection.
     */
    private GroupUtils() {
        throw new AssertionError("No instances for you");
    }

    /**
     * Changes and returns the given set, and does nothing when both filter and class are null. The
     * class test accepts any entry in the item's class list. One props map is created per call and
     * reused for every item.
     */
    static <T extends FunctionalItem> Set<T> filterItems(Set<T> items, Class<?> itemClass, Filter f) {
        if (f != null || itemClass != null) {
            String objectClass = getObjectClass(itemClass);
            Map<String, Object> props = f != null ? new HashMap<>() : null;
            // For example, an item with object classes [A, B] and itemClass B is kept only if the
            // filter also matches its combined properties.
            items.removeIf((i) -> !matchObjectClass(i, objectClass, false) || !matchFilter(i, f, props));
        }
        return items;
    }

    static <T extends FunctionalItem> Set<T> filter(GroupImpl group, Class<T> clazz, boolean first, Filter f) {
        return filter(group, getObjectClass(clazz), first, f);
    }

    /**
     * Unlike filterItems, the filter here sees only item.getAttributes(), not uid, name, tags or
     * objectClass. The cast back to Set<T> is unchecked.
     */
    static <T extends FunctionalItem> Set<T> filter(GroupImpl group, String clazz, boolean first, Filter f) {
        try {
            Set<FunctionalItem> items = group.getItems0();
            items.removeIf((i) -> !matchObjectClass(i, clazz, first) || !matchFilter(i, f));
            return (Set<T>) (Set) items;
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.errorUtil(String.format("Could not get items from group '%s'", group.getUID()), e);
            return new FunctionalItemSet<>(2, 1.0F);
        }
    }

    /**
     * Builds a new set, so the input set is left unchanged.
     */
    static Set<FunctionalItem> filter(Set<FunctionalItem> items, Filter f) {
        Set<FunctionalItem> filtered = new FunctionalItemSet<>();
        items.forEach((i) -> {
            if (matchFilter(i, f)) {
                filtered.add(i);
            }
        });
        return filtered;
    }

    /**
     * The security manager is read once. Each check runs against the current calling context
     * rather than a specific bundle.
     */
    static Set<FunctionalItem> filterAccessible(GroupImpl group, String clazz, boolean first) {
        SecurityManager sm = System.getSecurityManager();
        try {
            Set<FunctionalItem> items = group.getItems0();
            items.removeIf((i) -> {
                if (!matchObjectClass(i, clazz, first)) {
                    return true;
                }
                if (sm != null) {
                    // A denied GET permission drops just that item.
                    try {
                        sm.checkPermission(new FunctionalItemPermission(i, "GET"));
                    } catch (SecurityException e) {
                        return true;
                    }
                }
                return false;
            });
            return items;
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.errorUtil(String.format("Could not get items from group '%s'", group.getUID()), e);
            return new FunctionalItemSet<>(2, 1.0F);
        }
    }

    /**
     * Without a security manager the set is left as is. An IllegalStateException from
     * hasPermission removes the item rather than failing the whole pass.
     */
    static void filterAccessible(Bundle b, Set<FunctionalItem> s) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            s.removeIf((i) -> {
                try {
                    return !b.hasPermission(new FunctionalItemPermission(i, "GET"));
                } catch (IllegalStateException e) {
                    return true;
                }
            });
        }
    }

    static boolean isAccessible(Bundle b, FunctionalItem item) {
        if (System.getSecurityManager() == null) {
            return true;
        }
        try {
            return b.hasPermission(new FunctionalItemPermission(item, "GET"));
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * For example, group UID "g1" with itemClass "x.Y" gives "g1:x.Y".
     */
    static String generateBulkUID(Group group, String itemClass) {
        return group.getUID() + ':' + itemClass;
    }

    /**
     * An empty input gives the shared immutable empty set. Otherwise the result is an unmodifiable
     * view, or a FunctionalItemSecureSet when a security manager is installed.
     */
    static <E> Set<E> createSecureSet(Set<E> s) {
        if (s.isEmpty()) {
            return Collections.emptySet();
        }
        if (System.getSecurityManager() == null) {
            return Collections.unmodifiableSet(s);
        }
        return new FunctionalItemSecureSet(s);
    }

    static boolean matchFilter(FunctionalItem item, Filter f) {
        return f == null ? true : f.matches(item.getAttributes());
    }

    private static boolean matchObjectClass(FunctionalItem item, String clazz, boolean first) {
        if (clazz == null) {
            return true;
        }
        // When first is true, only the item's primary class at index 0 counts.
        if (first) {
            String objectClass = item.getObjectClass().get(0);
            if (!objectClass.equals(clazz)) {
                return false;
            }
        } else {
            if (!item.getObjectClass().contains(clazz)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchFilter(FunctionalItem item, Filter f, Map<String, Object> props) {
        if (f == null) {
            return true;
        }
        // Clearing is needed because the map is shared across items, so keys from the previous
        // item would otherwise be matched.
        props.clear();
        props.put("uid", item.getUID());
        props.put("name", item.getName());
        props.put("tags", item.getTags());
        props.put("objectClass", item.getObjectClass());
        // Attributes are added last, so an attribute named "uid", "name", "tags" or "objectClass"
        // replaces the built-in value.
        props.putAll(item.getAttributes());
        // Null values are removed so the filter treats those keys as absent.
        props.values().removeIf((v) -> v == null);
        return f.matches(props);
    }

    private static String getObjectClass(Class<?> clazz) {
        return clazz != null ? clazz.getName() : null;
    }
}
