package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Contains the time period and the number of retries between them.
 */
@ConsumerType
public interface ConfigurationRetry {
	
	/**
	 * Sentinel for getCount meaning retries never stop; any other count is finite.
	 */
	public static final int INFINITE_COUNT = -1;
	
	public int getCount();
	
	public long getInterval();
	
	/**
	 * Tells whether retrying may resume after the count is used up.
	 */
	public boolean shouldResume();

}
