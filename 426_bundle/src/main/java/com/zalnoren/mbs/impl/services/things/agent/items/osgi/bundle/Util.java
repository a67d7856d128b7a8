package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {

    /**
     * Utility class should not be instantiated.
     */
    private Util() {
        throw new AssertionError("This class should not be instantiated.");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    /**
     * Find a functional item for the bundle matching the passed filter.
     *
     * @param bundleContext the bundle context to use.
     * @param filter        the filter to use when retrieving the corresponding service to the
     *                      functional item for the bundle.
     * @return the bundle functional item matching the passed filter
     *         or null if no one was found.
     */
    private static Bundle findBundleWithFilter(BundleContext bundleContext, String filter) {
        // Built before the lookup so all three outcomes log the same text.
        String message = "Could not find functional item with " + filter;

        try {
            @SuppressWarnings("unchecked")
            ServiceReference<Bundle>[] serviceReferences = (ServiceReference<Bundle>[]) bundleContext
                    .getServiceReferences(Bundle.class.getName(), filter);

            if (serviceReferences != null && serviceReferences.length > 0) {
                // Only the first reference is used; if several items share the filter, which one
                // is returned depends on the framework's ordering. The service is obtained without
                // a matching ungetService.
                return bundleContext.getService(serviceReferences[0]);
            }

            LOGGER.debug(message);
        } catch (IllegalStateException e) {
            LOGGER.debug(message, e);
        } catch (Exception e) {
            LOGGER.error(message, e);
        }

        return null;
    }

    /**
     * Find a functional item for the bundle with the passed bundle id.
     *
     * @param bundleContext the bundle context to use.
     * @param bundleId      the bundle id of the searched bundle functional item.
     * @return the bundle functional item for the bundle with the passed
     *         bundle id or null if no one was found.
     */
    public static Bundle findBundle(BundleContext bundleContext, long bundleId) {
        // A numeric id needs no escaping; e.g. id 42 gives "(id=42)".
        String filter = "(id=" + bundleId + ")";

        return findBundleWithFilter(bundleContext, filter);
    }

    /**
     * Find a functional item for the bundle with the passed functional
     * item uid.
     *
     * @param bundleContext         the bundle context to use.
     * @param functionalItemUID the functional item uid.
     * @return the bundle functional item for the bundle with the passed
     *         functional item uid or null if no one was found.
     */
    public static Bundle findBundle(BundleContext bundleContext, String functionalItemUID) {
        // The uid is escaped so a value such as "a(b)" becomes "(uid=a\(b\))" and cannot change
        // the filter structure. A null uid yields "(uid=null)".
        String filter = "(uid=" + escapeFilterValue(functionalItemUID) + ")";

        return findBundleWithFilter(bundleContext, filter);
    }

    /**
     * Escapes the characters with special meaning in an LDAP filter value.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // These four are the characters with special meaning in an LDAP filter value; every
            // other character is copied unchanged.
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

}
