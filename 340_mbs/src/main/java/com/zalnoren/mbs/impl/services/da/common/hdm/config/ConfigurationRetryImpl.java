/*
 * Holds the retry settings of a configuration as plain mutable fields, set to defaults on
 * construction and changed through setters; no value is checked, so any count or interval is
 * stored as given.
 */
package com.zalnoren.mbs.impl.services.da.common.hdm.config;

import com.zalnoren.mbs.services.hdm.config.ConfigurationRetry;

/**
 * Implementation of <code>ConfigurationRetry</code>.
 * 
 * @see com.zalnoren.mbs.services.hdm.config.ConfigurationRetry
 */
public class ConfigurationRetryImpl implements ConfigurationRetry {
	
	private int     retries;
	private long    interval;
	private boolean isApplyAll;

	public ConfigurationRetryImpl() {
		setDefaultValues();
	}

	/**
	 * Package-private, so only classes in this package can restore the defaults: 2 retries,
	 * interval 60000, apply-all false.
	 */
	void setDefaultValues() {		
		retries  = 2;
		interval = 60000;
		isApplyAll = false;
	}
	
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
