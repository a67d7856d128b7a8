package com.zalnoren.mbs.impl.services.rest.pagination;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Hand-written holder for the paging configuration; each missing or unconvertible property falls
 * back to its static default.
 */
public class CollectionPageServiceConfigurationImpl implements ManagedService, CollectionPageServiceConfiguration {

	/** Maximum age of Page Accessor in seconds. */
	private long maxAccessorAge;

	/** The default value for the Maximum age of Page Accessor. */
	private static long maxAccessorAgeDefault = 20 * 60; // 20 minutes.

	/** Maximum count of cached Page Accessors. */
	private int maxCachedAccessors;

	/** The default value for the Maximum count of cached Page Accessors. */
	private static int maxCachedAccessorsDefault = 10;

	/** Refresh the age of a Page Accessor when it is looked up through the service. */
	private boolean refreshOnGet;

	/** The default value for the Refresh the age of a Page Accessor on GET operation. */
	private static boolean refreshOnGetDefault = true;
	
	/** Remove the REST Page Accessor if last page of the stored snapshot of elements has been read. */
	private boolean removePageAccessorOnLastReadPage;

	/* The default value for the Remove the REST Page Accessor after reading the last page. */
	private static boolean removePageAccessorOnLastReadPageDefault = true;
	
	
	public void updated(Dictionary properties) throws ConfigurationException {

		// All values are converted first and assigned afterwards, so a conversion that throws
		// leaves the previous values in place.
		if (properties != null) {
			
			Object _maxAccessorAge = Configurable.get("maxAccessorAge", properties, false);
			// The key names must match the methods of the configuration interface and the
			// registration properties set in the Activator.
			long __maxAccessorAge = Configurable.LONG.convert(_maxAccessorAge, new Long(maxAccessorAgeDefault)).longValue();

			Object _maxCachedAccessors = Configurable.get("maxCachedAccessors", properties, false);
			int __maxCachedAccessors = Configurable.INTEGER.convert(_maxCachedAccessors, new Integer(maxCachedAccessorsDefault)).intValue();
			
			Object _refreshOnGet = Configurable.get("refreshOnGet", properties, false);
			boolean __refreshOnGet = Configurable.BOOLEAN.convert(_refreshOnGet, new Boolean(refreshOnGetDefault)).booleanValue();
			
			Object _removePageAccessorOnLastReadPage = Configurable.get("removePageAccessorOnLastReadPage", properties, false);
			boolean __removePageAccessorOnLastReadPage = Configurable.BOOLEAN.convert(_removePageAccessorOnLastReadPage, 
																					new Boolean(removePageAccessorOnLastReadPageDefault)).booleanValue();
			
			maxAccessorAge = __maxAccessorAge;
			maxCachedAccessors = __maxCachedAccessors;
			refreshOnGet = __refreshOnGet;
			removePageAccessorOnLastReadPage = __removePageAccessorOnLastReadPage;
			
		} else {
			// Set the default values of the configuration parameters.
			maxAccessorAge = maxAccessorAgeDefault;
			// A null dictionary means there is no configuration, and defaults are 1200 seconds, 10
			// accessors, and true for both flags.
			maxCachedAccessors = maxCachedAccessorsDefault;
			refreshOnGet = refreshOnGetDefault;
			removePageAccessorOnLastReadPage = removePageAccessorOnLastReadPageDefault;
		}
	}
	
	public long maxAccessorAge() {
		return this.maxAccessorAge;
	}

	public int maxCachedAccessors() {
		return this.maxCachedAccessors;
	}

	public boolean refreshOnGet() {
		return this.refreshOnGet;
	}

	public boolean removePageAccessorOnLastReadPage() {
		return this.removePageAccessorOnLastReadPage;
	}
}
