/*
 * Holds the retry settings for a configuration: a retry count, an interval and an apply-all flag.
 * The configuration serializer writes and reads them in that order.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

// IMPL 9 
public class ConfigurationRetryImpl9 implements ConfigurationRetry9 {
	
	private int retries = 2;
	
	/**
	 * Defaults to 60 * 1000 = 60000, with the retry count at 2 and the flag at false.
	 */
	private long interval = 60 * 1000;
	
	private boolean isApplyAll = false;
	
	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getRetries() {
		return retries;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public long getInterval() {
		return interval;
	}
	
	public void setApplyAll(boolean isApplyAll) {
		this.isApplyAll = isApplyAll;
	}
	
	public boolean isApplyAll() {
		return isApplyAll;
	}
}
