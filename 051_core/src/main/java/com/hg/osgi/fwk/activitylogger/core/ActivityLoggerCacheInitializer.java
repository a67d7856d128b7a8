/*
 * Runnable that reloads the cache manager from the database, letting activation run that load on a
 * pool thread.
 */
package com.hg.osgi.fwk.activitylogger.core;

public class ActivityLoggerCacheInitializer implements Runnable {

	private ActivityLoggerCacheManager activityLoggerCacheManager;

	public ActivityLoggerCacheInitializer(ActivityLoggerCacheManager activityLoggerCacheManager) {
		this.activityLoggerCacheManager = activityLoggerCacheManager;
	}

	public void run() {
		activityLoggerCacheManager.initCacheFromDatabase();
	}

}
