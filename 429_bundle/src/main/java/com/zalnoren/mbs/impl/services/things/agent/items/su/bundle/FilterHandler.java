package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides LDAP string filter creation and handling.
 */
public class FilterHandler {

    /**
     * SLF4J Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterHandler.class);

    /**
     * Constant value for empty filter indication.
     */
    private static final Filter NONE = new SimpleFilter(false);

    /**
     * Constant value for all filter indication.
     */
    private static final Filter ALL = new SimpleFilter(true);

    /**
     * Reference to the bundle context used for creating the filter object.
     */
    private final BundleContext bundleContext;

    /**
     * The latest filter definition string.
     */
    private String filterString;

    /**
     * The filter object created from the filterString string.
     */
    private Filter filter;

    /**
     * The filter event listener.
     */
    private FilterListener listener;

    /**
     * Very simple filter implementation to hold match-all and match-none
     * behavior.
     */
    private static class SimpleFilter implements Filter {

        /**
         * The constant value of the filter match operation that is to be
         * returned.
         */
        private final boolean result;

        /**
         * Constructs a SimpleFilter object instance that will return the given
         * result on any of the filter match operations.
         *
         * @param result
         *            The value that will be returned by the respective on any
         *            method call on this filter.
         */
        SimpleFilter(boolean result) {
            this.result = result;
        }

        /*
         * (non-Javadoc)
         * @see org.osgi.framework.Filter#matches(java.util.Map)
         */
        @Override
        public boolean matches(Map<String, ?> map) {
            return result;
        }

        /*
         * (non-Javadoc)
         * @see org.osgi.framework.Filter#matchCase(java.util.Dictionary)
         */
        @Override
        public boolean matchCase(Dictionary<String, ?> dictionary) {
            return result;
        }

        /*
         * (non-Javadoc)
         * @see org.osgi.framework.Filter#match(java.util.Dictionary)
         */
        @Override
        public boolean match(Dictionary<String, ?> dictionary) {
            return result;
        }

        /*
         * (non-Javadoc)
         * @see org.osgi.framework.Filter#match(org.osgi.framework.ServiceReference)
         */
        @Override
        public boolean match(ServiceReference<?> reference) {
            return result;
        }

        @Override
        public String toString() {
            // "*" and "" mirror the strings createFilter maps to ALL and NONE, so toString
            // round-trips through it.
            return result ? "*" : "";
        }

    };

    /**
     * Constructs a FilterHandler instance with initial filter string value.
     *
     * @param context
     *            - a reference to the bundle context object.
     * @param initialFilterValue
     *            - the value of the filter string that will be used for
     *            filtering.
     */
    public FilterHandler(BundleContext context, Object initialFilterValue) {
        this.bundleContext = context;
        // A null or non-string value falls back to "", which yields the match-nothing filter
        // rather than failing construction.
        this.filterString = Configurable.STRING.convert(initialFilterValue, "");
        // Construction never throws on bad syntax; an invalid string is logged and replaced by
        // NONE, while filterString still keeps the rejected text.
        this.filter = createFilterWithoutException(bundleContext, filterString);
    }

    /**
     * Returns the active filter.
     *
     * @return The current filter, a filter that matches nothing will be
     *         returned if the current filter configuration does not define a
     *         filter.
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Returns the filter string that was used to create the filter object.
     *
     * @return the filter string.
     */
    public String getFilterString() {
        return filterString;
    }

    /**
     * Changes the current filter.
     *
     * @param newFilterValue
     *            - the new value used to find the filter string.
     */
    public void updateFilter(Object newFilterValue) {
        String newFilterString = Configurable.STRING.convert(newFilterValue, "");
        Filter newFilter = createFilterWithoutException(bundleContext, newFilterString);
        // Both the string and the resulting filter must differ before anything changes. Switching
        // between an invalid string and "" gives NONE in both cases, so that counts as no update
        // and the listener is not called.
        if (!Objects.equals(filterString, newFilterString) && !Objects.equals(filter, newFilter)) {
            LOGGER.info("Filter update - prev = {}, new = {}.", filterString, newFilterString);
            // The string and filter are assigned before notifying, so the listener sees the new
            // pair.
            filterString = newFilterString;
            filter = newFilter;
            notifyListener();
        } else {
            LOGGER.info("No real update on filter - prev = {}, new = {}.", filterString, newFilterString);
        }
    }

    /**
     * Set a listener to be notified when the filter is changed.
     *
     * @param listener
     *            - a reference to the listener.
     */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Notify the listener that was set for the respective filter. The listener
     * will be notified in the same thread that triggered the filter change.
     */
    private void notifyListener() {
        if (listener != null) {
            // Runs on the caller's thread, so a slow or throwing listener delays or aborts the
            // updateFilter call.
            listener.filterUpdated(filterString, filter);
        }
    }

    /**
     * Creates a filter instance for a given filter string. If the string is
     * {@literal null} or an empty string then a filter that matches nothing
     * will be returned; for the string {@code "*"} a filter that matches
     * everything will be returned.
     *
     * @param context - a reference to the bundle context instance.
     * @param filterString
     *            - the filter definition string.
     * @return the created filter.
     * @throws InvalidSyntaxException
     *             - if the filter string has invalid syntax.
     */
    private static Filter createFilter(BundleContext context, String filterString) throws InvalidSyntaxException {
        // Null and "" both mean match nothing; only the exact string "*" means match all, so " *"
        // goes to LDAP parsing.
        if (filterString == null || filterString.isEmpty()) {
            return NONE;
        } else if ("*".equals(filterString)) {
            // means show name/value pairs with any name/value
            return ALL;
        } else {
            // Without a bundle context, the framework utility parses the filter, so this also
            // works outside a running bundle.
            return context != null 
                    ? context.createFilter(filterString)
                    : FrameworkUtil.createFilter(filterString);
        }
    }

    /**
     * Logs a filter error and returns a filter that matches nothing instead of
     * throwing exception.
     *
     * @param context - a reference to the bundle context object.
     * @param filterString
     *            - the filter definition string.
     */
    private static Filter createFilterWithoutException(BundleContext context, String filterString) {
        try {
            return createFilter(context, filterString);
        } catch (InvalidSyntaxException e) {
            // Only the string is logged, not the exception, so the syntax detail is lost here.
            LOGGER.error("Cannot create filter from string: {}", filterString);
            return NONE;
        }
    }

    /**
     * Tests if the specified LDAP filter is valid i.e. contains valid LDAP
     * syntax.
     *
     * @param context - a reference to the bundle context instance.
     * @param filterString
     *            - the LDAP filter to be tested for syntax compliance.
     *
     * @throws InvalidSyntaxException
     *             - thrown if an error in creating the filter is encountered.
     */
    public static void validateFilterSyntax(BundleContext context, String filterString)
            throws InvalidSyntaxException {
        // Uses the same conversion as the constructor and updateFilter, so "" and "*" are accepted
        // here exactly as they are at runtime.
        filterString = Configurable.STRING.convert(filterString, "");
        createFilter(context, filterString);
    }

    /**
     * Saves the filter string as a configuration property in the specified
     * configuration.
     * 
     * @param configurationAdmin
     *            a reference to the ConfigurationAdmin service instance.
     * @param configurationPid
     *            The service.pid of the configuration that will hold the filter
     *            string
     * @param filterPropertyKey
     *            The property key of the filter attribute in the configuration.
     * @param newFilterString
     *            The filter string to be stored in the configuration.
     */
    public static void saveFilterToConfiguration(ConfigurationAdmin configurationAdmin, String configurationPid,
            String filterPropertyKey, String newFilterString) throws IOException {
        newFilterString = Configurable.STRING.convert(newFilterString, "");
        Configuration config = ConfigurationAdminOperationHandler
                .doPriviledged(configurationAdmin::getConfiguration, configurationPid, (String) null);
        @SuppressWarnings("unchecked")
        Dictionary<String, Object> properties = config.getProperties();
        // A configuration that has never been updated has no properties, so a fresh table is
        // started; other keys already present are kept.
        if (properties == null) {
            properties = new Hashtable<>();
        }
        properties.put(filterPropertyKey, newFilterString);
        // update persists the whole dictionary and triggers configuration delivery to whoever
        // manages this PID.
        config.update(properties);
    }

}
