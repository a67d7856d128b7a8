package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import org.osgi.framework.Filter;

/**
 * Listener interface for filter changed.
 */
public interface FilterListener {

	/**
	 * Perform appropriate actions when the filter has been updated.
	 * 
	 * @param filterString
	 *            the new filter string
	 * @param filter
	 *            the actual filter object
	 */
	void filterUpdated(String filterString, Filter filter);
}
