package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles OSGi filter processing. The filter can be used for matching services
 * or configurations based in their properties.
 */
public class FilterHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(FilterHandler.class);

	/** Constant filter that does not match anything. */
	private static final Filter NONE = new NeverMatchingFilter();

	/** Constant filter that does match everything. */
	private static final Filter ALL = new AlwaysMatchingFilter();

	private final BundleContext bundleContext;

	/** Contains the filter string. */
	private String filterString;

	/** Contains the actual filter. */
	private Filter filter;

	private FilterListener listener;

	/**
	 * Constructor of <code>FilterHandler</code>.
	 *
	 * @param bundleContext
	 *            the bundle context that can/should be used to create the filter
	 * @param filterValue
	 *            the filter string, "*" to match everything, or null or empty
	 *            string to match nothing
	 */
	public FilterHandler(BundleContext bundleContext, Object filterValue) {
		this.bundleContext = bundleContext;
		// A null value converts to the empty string, which createFilter maps to the never matching
		// filter.
		filterString = Configurable.STRING.convert(filterValue, "");
		filter = createFilterWithoutException(bundleContext, filterString);
	}

	/**
	 * Return the registered filter object.
	 *
	 * @return the filter, or a filter matching nothing if the filter was not
	 *         defined or invalid
	 */
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Return the defined OSGi filter string.
	 *
	 * @return the filter string
	 */
	public String getFilterString() {
		return filterString;
	}

	/**
	 * Updates the filter from a new filter-string.
	 *
	 * @param newFilterValue
	 *            the new filter-string, null to disable the filter
	 */
	public void updateFilter(Object newFilterValue) {
		// The new value is normalised the same way as in the constructor, so null and "" compare
		// as equal.
		String newFilterString = Configurable.STRING.convert(newFilterValue, "");
		Filter newFilter = createFilterWithoutException(bundleContext, newFilterString);

		// Both the string and the filter must differ to count as an update; the filter check is
		// relevant when different strings yield the same shared constant, for example "" and an
		// invalid filter string both give NONE.
		if (!Objects.equals(filterString, newFilterString) && !Objects.equals(filter, newFilter)) {
			LOGGER.info("Filter update - prev = {}, new = {}.", filterString, newFilterString);

			filterString = newFilterString;
			filter = newFilter;

			notifyListener();
		} else {
			LOGGER.info("No real update on filter - prev = {}, new = {}.", filterString, newFilterString);
		}
	}

	/**
	 * Sets a filter listener for the current and future filters.
	 *
	 * @param listener
	 *            the new filter listener, may be null
	 */
	public void setListener(FilterListener listener) {
		this.listener = listener;
	}

	/**
	 * Listener receives the already stored values, so it sees the same state getFilter returns.
	 */
	private void notifyListener() {
		if (listener != null) {
			listener.filterUpdated(filterString, filter);
		}
	}

	/**
	 * Empty means match nothing and "*" means match everything; any other string is parsed as an
	 * OSGi LDAP filter, through the bundle context when one is given.
	 */
	private static Filter createFilter(BundleContext bundleContext, String filterString)
			throws InvalidSyntaxException {
		if (filterString == null || filterString.isEmpty()) {
			return NONE;
		}
		if ("*".equals(filterString)) {
			return ALL;
		}

		return bundleContext != null ? bundleContext.createFilter(filterString)
				: FrameworkUtil.createFilter(filterString);

	}

	/**
	 * A syntax error is logged and treated as matching nothing, so a bad configured filter never
	 * breaks activation or an update.
	 */
	private static Filter createFilterWithoutException(BundleContext bundleContext, String filterString) {
		try {
			return createFilter(bundleContext, filterString);
		} catch (InvalidSyntaxException e) {
			LOGGER.error("Cannot create filter from string: {}", filterString);
			return NONE;
		}
	}

	/**
	 * Validates that the syntax of the <code>String</code> representation of filter
	 * is correct.
	 *
	 * @param bundleContext
	 *            the bundle context that can be used for creating the filter. may
	 *            be null
	 * @param filterString
	 *            the filter to validate
	 * 
	 * @throws InvalidSyntaxException
	 *             when the syntax of the filter is bad
	 */
	public static void validateFilterSyntax(BundleContext bundleContext, String filterString)
			throws InvalidSyntaxException {
		// Normalising first makes null validate like the empty string, which is always accepted.
		String value = Configurable.STRING.convert(filterString, ""); 
		createFilter(bundleContext, value);
	}
	
	
	public static void saveFilterToConfiguration(ConfigurationAdmin configurationAdmin, String configurationPid, String filterPropertyKey, String newFilterString) throws IOException {
		// Looked up with a null location, so the configuration is not bound to any bundle.
		Configuration configuration = ConfigurationAdminOperationHandler.doPriviledged(configurationAdmin::getConfiguration,  configurationPid, (String) null);
		Dictionary<String, Object> properties = configuration.getProperties();
		// A configuration that was never updated has no properties yet, so a new dictionary is
		// started.
		if (properties == null) {
			properties = new Hashtable<>();
		}
		properties.put(filterPropertyKey, Configurable.STRING.convert(newFilterString, ""));
		configuration.update(properties);
	}
	
}
