package com.welvera.domovea.devices.services;

import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to implement common methods for all adapters.
 *
 */
public abstract class AbstractAdapterConfigurationService implements AdapterConfigurationService {

    /**
     * getClass() returns the concrete subclass, so log lines carry the subclass name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected BundleContext bundleContext;

    /**
     * This is a regular expression, since it is passed to String.split; the pipe is escaped so it
     * is not treated as alternation.
     */
    protected static final String VALUE_SEPARATOR = "\\|";

    private String adapter;

    public AbstractAdapterConfigurationService(String adapter) {
        this.adapter = adapter;
    }

    @Override
    public final String getAdapter() {
        return adapter;
    }

    @Activate
    public void activate(BundleContext bundleContext) {
        // The service lookups below need this context; after deactivate they would throw
        // NullPointerException.
        this.bundleContext = bundleContext;
    }

    @Deactivate
    public void deactivate() {
        this.bundleContext = null;
    }

    /**
     * Looks for a registered OSGi service implementing the given class.
     *
     * @param <T>
     *            the class type
     * @param serviceClass
     *            the given class
     * @param ldapFilter
     *            a LDAP query string
     * @return the first registered service that satisfies the LDAP query string; null if no such registered service
     *         exists
     */
    protected <T> T getService(Class<T> serviceClass, String ldapFilter) {
        List<T> services = getServicesList(serviceClass, ldapFilter);
        if (!services.isEmpty()) {
            // With several matches, which one is returned depends on the order of the framework's
            // reference collection.
            return services.iterator().next();
        }
        return null;
    }

    /**
     * Looks for the registered OSGi services implementing the given class.
     *
     * @param <T>
     *            the class type
     * @param clazz
     *            the given class
     * @param ldapFilter
     *            a LDAP query string
     * @return the list of registered services satisfying the LDAP query string; an empty list if no such registered
     *         service exists
     */
    protected <T> List<T> getServicesList(Class<T> clazz, String ldapFilter) {
        List<T> result = new ArrayList<>();
        try {
            Collection<ServiceReference<T>> dcoServiceReferences = bundleContext.getServiceReferences(clazz,
                    ldapFilter);
            if (dcoServiceReferences != null) {
                for (ServiceReference<T> sRef : dcoServiceReferences) {
                    // Each getService call takes a usage count on the service that is never
                    // released by ungetService here. A reference already unregistered yields null,
                    // which is added to the list as is.
                    result.add(bundleContext.getService(sRef));
                }
            }
        } catch (InvalidSyntaxException e) {
            // A bad filter is only logged, so the caller receives an empty list, just as when
            // nothing matches.
            logger.error("Invalid LDAP filter string [{}]", ldapFilter, e);
        }

        return result;
    }

    /**
     *
     * {@inheritDoc}
     * <p>
     * By default, the value and the display are split on | and added as a type entry and an address entry.
     */
    @Override
    public void addConfiguration(List<DeviceConfigurationBean> configuration, String key, String value, String display,
            String prefix) {
        // Null gives empty lists. Because split drops trailing empty strings, "a|b|" gives two
        // values, not three.
        String[] values = value == null ? new String[0] : value.split(VALUE_SEPARATOR);
        String[] displays = display == null ? new String[0] : display.split(VALUE_SEPARATOR);
        // The address entry is added before the type entry, so the list keeps that order.
        addEntry(configuration, prefix, key, "address", "knxAddress", Arrays.asList(displays));
        addEntry(configuration, prefix, key, "type", "string", Arrays.asList(values));
    }

    /**
     * Adds a configuration entry.
     *
     * @param configuration
     *            the configuration list
     * @param prefix
     *            a prefix to place at the beginning of the property key
     * @param key
     *            the key of the property
     * @param suffix
     *            a suffix to place at the end of the property key
     * @param type
     *            type of the value
     * @return the configuration bean
     */
    protected DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, String prefix, String key,
            String suffix, String type) {
        return addEntry(configuration, prefix, key, suffix, type, null);
    }

    /**
     * Adds a configuration entry.
     *
     * @param configuration
     *            the configuration list
     * @param prefix
     *            a prefix to place at the beginning of the property key
     * @param key
     *            the key of the property
     * @param suffix
     *            a suffix to place at the end of the property key
     * @param type
     *            type of the value
     * @param availableValues
     *            possible values for the property
     * 
     * @return the configuration bean
     */
    protected DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, String prefix, String key,
            String suffix, String type, List<String> availableValues) {
        // A null prefix or suffix is skipped along with its dot. For example, ("p", "k", "type")
        // gives "p.k.type", and (null, "k", null) gives "k".
        String keyName = (prefix == null ? "" : prefix + ".") + key
                + (suffix == null ? "" : "." + suffix);

        // Null is passed for the value, so the entry is created with no value.
        return DeviceConfigurationUtils.addEntry(configuration, keyName, null, type, availableValues);
    }

}
