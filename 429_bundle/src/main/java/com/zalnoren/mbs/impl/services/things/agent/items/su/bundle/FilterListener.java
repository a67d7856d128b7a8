package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import org.osgi.framework.Filter;

/**
 * Filter listener declaration.
 * 
 * @see FilterHandler
 */
public interface FilterListener {

	/**
	 * This method is invoked when the filterString is changed - during
	 * updateFilter operation.
	 * 
	 * @param filterString
	 *            the changed filter definition string.
	 * @param filter
	 *            the new filter object.
	 */
	void filterUpdated(String filterString, Filter filter);

}
