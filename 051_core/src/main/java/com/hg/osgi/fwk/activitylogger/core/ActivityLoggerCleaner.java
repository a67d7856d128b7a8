/*
 * Timer listener that trims surplus activity rows from the database when the clean event fires,
 * ignoring other timer event ids.
 */
package com.hg.osgi.fwk.activitylogger.core;

import com.zalnoren.util.timer.TimerListener;

public class ActivityLoggerCleaner implements TimerListener {

	private ActivityLoggerCacheManager cacheManager;

	public ActivityLoggerCleaner(ActivityLoggerCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void timer(int timerEventType) {
		if (timerEventType == ActivityLoggerAdminImpl.CLEAN_EVENT_ID) {
			cacheManager.cleanSurplus();
		}
	}
}
