package com.zalnoren.mbs.impl.services.da.hdm.util.async;

/**
 * The configuration of an Async Utility Configuration.
 */
public class AsyncUtilityConfiguration {

	/**
	 * The default retries number.
	 */
	private static final int DEFAULT_RETRIES = 3;

	/**
	 * The default retries timeout.
	 */
	private static final long DEFAULT_TIMEOUT = 500;

	/**
	 * The default limit.
	 */
	private static final int DEFAULT_LIMIT = 50;

	/**
	 * The retries number.
	 */
	private int retries;

	/**
	 * The retries timeout.
	 */
	private long timeout;

	/**
	 * The limit.
	 */
	private int limit;

	/**
	 * Default constructor.
	 */
	public AsyncUtilityConfiguration() {
		retries = DEFAULT_RETRIES;
		timeout = DEFAULT_TIMEOUT;
		limit = DEFAULT_LIMIT;
	}

	/**
	 * Constructor.
	 * 
	 * @param retries the retries number
	 * @param timeout the retries timeout
	 * @param limit the limit
	 */
	public AsyncUtilityConfiguration(int retries, long timeout, int limit) {
		// The values are stored without any range checks, and negative values are accepted as
		// given.
		this.retries = retries;
		this.timeout = timeout;
		this.limit = limit;
	}

	/**
	 * Returns the retries.
	 * 
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * Returns the timeout.
	 * 
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Returns the limit.
	 * 
	 * @return the limit
	 */
	public int getLimitRequests() {
		return limit;
	}
}
