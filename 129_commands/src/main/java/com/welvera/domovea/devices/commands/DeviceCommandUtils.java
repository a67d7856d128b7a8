package com.welvera.domovea.devices.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Static helpers for looking up OSGi services; never instantiated.
 */
public class DeviceCommandUtils {

    /** Prevent our static methods oriented utility class to be instantiated. */
    private DeviceCommandUtils() {
    }

    /**
     * Returns every registered service of the given type matching the LDAP filter, or an empty
     * list when none match; services that cannot be obtained are skipped.
     */
    public static <T extends Object> List<T> collectServices(BundleContext bundleContext, String filter,
            Class<T> clazz) throws InvalidSyntaxException {
        List<T> result = new ArrayList<>();
        Collection<ServiceReference<T>> serviceReferences = bundleContext.getServiceReferences(clazz, filter);
        // The framework returns null, not an empty collection, when no service matches.
        if (serviceReferences != null) {
            for (ServiceReference<T> sr : serviceReferences) {
                T dm = bundleContext.getService(sr);
                // A service can go away between lookup and getService, which then yields null.
                if (dm != null) {
                    result.add(dm);
                }
            }
        }
        return result;
    }

    /**
     * Try to get the service or null if no service of this type is found.
     *
     * @param <T>          The type of the service.
     * @param bundleContext The bundle context to access the service.
     * @param clazz        The class of the service.
     *
     * @return The service or null if no service of this type exists.
     */
    public static <T> T getService(BundleContext bundleContext, Class<T> clazz) {
        T service = null;
        ServiceReference<T> reference = bundleContext.getServiceReference(clazz);
        if (reference != null) {
            service = bundleContext.getService(reference);
        }
        return service;
    }

}
