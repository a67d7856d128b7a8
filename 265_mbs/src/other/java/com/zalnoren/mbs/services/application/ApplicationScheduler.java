/*
 * Sends each schedule request to one shared subclass instance, whose addScheduleSpecific does the
 * actual scheduling.
 */
package com.zalnoren.mbs.services.application;

import java.util.Map;

import org.osgi.service.application.ScheduledApplication;

/**
 * Aux class
 * 
 */
public abstract class ApplicationScheduler {
	/**
	 * addSchedule calls through this shared instance, so it must be set before any schedule
	 * request.
	 */
	private static ApplicationScheduler scheduledApplicationImpl;

	protected abstract ScheduledApplication addScheduleSpecific(
			String scheduleId, String pid, Map args, String topic,
			String eventFilter, boolean recurring) throws Exception;

	static ScheduledApplication addSchedule(String scheduleId, String pid,
			Map args, String topic, String eventFilter, boolean recurring)
			throws Exception {
		return scheduledApplicationImpl.addScheduleSpecific(scheduleId, pid, args, topic, eventFilter, recurring);
	}

}
