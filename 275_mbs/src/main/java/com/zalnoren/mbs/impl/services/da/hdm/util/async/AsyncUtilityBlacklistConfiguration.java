package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import org.osgi.framework.Filter;

/**
 * The configuration of an Async Utility Blacklist Devices Configuration.
 */
public class AsyncUtilityBlacklistConfiguration {

	/**
	 * The filter.
	 */
	private Filter filter;

	/**
	 * Sets the goToSleep operation blacklist devices Filter.
	 * 
	 * @param filter the filter
	 */
	public void setGoToSleepFilter(Filter filter) {
		// This is set only while holding the factory's map lock, but it is read without any
		// synchronization.
		this.filter = filter;
	}

	/**
	 * Returns the goToSleep operation blacklist devices Filter.
	 * 
	 * @return the filter
	 */
	public Filter getGoToSleepFilter() {
		return filter;
	}
}
