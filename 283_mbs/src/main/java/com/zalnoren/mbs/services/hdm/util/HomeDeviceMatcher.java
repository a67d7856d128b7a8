package com.zalnoren.mbs.services.hdm.util;

import com.zalnoren.mbs.impl.services.hdm.pool.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.hdm.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.osgi.framework.Filter;

/**
 * The <code>HomeDeviceMatcher</code> class helps to match home devices against
 * filters.
 */
public class HomeDeviceMatcher {

    /** An empty home devices list. */
    private final static HomeDevice[] NO_DEVICES = new HomeDevice[0];

    /**
     * Private constructor. This class cannot be instantiated.
     */
    private HomeDeviceMatcher() {
    }

    /**
     * Returns whether a home device matches the supplied filter.
     * The filter is applied on the pooled properties of the supplied device;
     * the <code>Filter.matchCase</code> method is used to do the property
     * matching. A <code>null</code> filter matches every device.
     *
     * @param homeDevice
     *            a home device; must not be <code>null</code>
     * @param filter
     *            a filter; may be <code>null</code>
     * @return <code>true</code> if the home device matches the filter;
     *         <code>false</code> otherwise
     * @see #filter
     */
    public static boolean matches(HomeDevice homeDevice, Filter filter) {
        if (homeDevice == null) {
            Activator.throwIllegalArgumentException(
                    "Parameter homeDevice is null",
                    "home.device.matcher");
        }
        // A null filter short-circuits to true without touching the properties pool, so no pooled
        // object is taken for it.
        return filter == null ? true : matchesInternal(homeDevice, filter);
    }

    /**
     * Checks whether the supplied filter matches the supplied device.
     *
     * @param homeDevice
     *            a non-<code>null</code> home device
     * @param filter
     *            a non-<code>null</code> filter
     * @return <code>true</code> if the home device matches the filter;
     *         <code>false</code> otherwise
     */
    private static boolean matchesInternal(HomeDevice homeDevice, Filter filter) {
        // The properties come from a shared pool and must not be kept or used after the release
        // below.
        HomeDeviceProperties properties =
                HomeDevicePropertiesPool.get(homeDevice);
        try {
            return filter.matchCase(properties);
        } finally {
            // The pooled properties are released even when matchCase throws, so a failing filter
            // never leaks a pool entry.
            HomeDevicePropertiesPool.release(properties);
        }
    }

    /**
     * Filters an array of home devices. The result is the array of elements
     * that match the filter. For more information on the
     * matching see {@link #matches} method. If the filter is
     * <code>null</code>, the supplied array is returned.
     *
     * @param  homeDevices
     *             an array of home devices; may be <code>null</code> or empty;
     *             may also contain <code>null</code> elements, but in this case
     *             this method will throw an IllegalArgumentException
     * @param  filter
     *            a filter; may be <code>null</code>
     * @return an array of home devices that match the specified filter;
     *         never <code>null</code> (the returned array has zero
     *         length if the supplied array is <code>null</code>)
     * @throws IllegalArgumentException
     *             if any of the items of <code>homeDevices</code> is
     *             <code>null</code>
     * @see #matches
     */
    public static HomeDevice[] filter(HomeDevice[] homeDevices, Filter filter) {
        // A null or empty input yields the shared empty array rather than a new one; callers must
        // not rely on identity with their input here.
        if (homeDevices == null || homeDevices.length == 0) {
            return NO_DEVICES;
        }
        if (filter == null) {
            // With a null filter the caller's own array is returned, not a copy, so changes to the
            // result show in the input.
            return homeDevices;
        }
        ArrayList result = new ArrayList(homeDevices.length);
        for (int i = 0; i < homeDevices.length; i++) {
            // Null elements are rejected only when a filter is given; with a null filter they pass
            // through unchecked.
            if (homeDevices[i] == null) {
                Activator.throwIllegalArgumentException(
                        "The home device at index " + i + " is null",
                        "home.device.matcher");
            }
            if (matchesInternal(homeDevices[i], filter)) {
                result.add(homeDevices[i]);
            }
        }
        // No matches gives the shared empty array instead of allocating a zero-length one.
        if (result.isEmpty()) {
            return NO_DEVICES;
        }
        homeDevices = new HomeDevice[result.size()];
        result.toArray(homeDevices);
        return homeDevices;
    }

    /**
     * Filters a collection of home devices. The result is the collection of
     * elements that match the filter. For more information on the
     * matching see {@link #matches} method. If the filter is
     * <code>null</code>, the supplied collection is returned.
     *
     * @param  homeDevices
     *             a collection of home devices; may be <code>null</code> or
     *             empty
     * @param  filter
     *             a filter; may be <code>null</code>
     * @return a collection of home devices that match the specified filter;
     *         never <code>null</code>
     * @see #matches
     */
    public static Collection filter(Collection homeDevices, Filter filter) {
        // An empty input always gets a new list, unlike the array overload, which returns a shared
        // constant.
        if (homeDevices == null || homeDevices.size() == 0) {
            return new ArrayList(1);
        }
        if (filter == null) {
            // With a null filter the caller's collection itself is returned, not a copy.
            return homeDevices;
        }
        ArrayList result = new ArrayList();
        Iterator i = homeDevices.iterator();
        while (i.hasNext()) {
            // Elements are cast without a null check; a null or non-HomeDevice element fails here
            // or in the pool lookup rather than with the array overload's message.
            HomeDevice homeDevice = (HomeDevice) i.next();
            if (matchesInternal(homeDevice, filter)) {
                result.add(homeDevice);
            }
        }
        return result;
    }
}
