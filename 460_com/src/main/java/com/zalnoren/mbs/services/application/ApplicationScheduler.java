/*
 * Sends every schedule request to one static scheduler instance, whose subclass creates the
 * ScheduledApplication in addScheduleSpecific.
 */
package com.zalnoren.mbs.services.application;

import java.util.Map;

import org.osgi.service.application.ScheduledApplication;

public abstract class ApplicationScheduler {
	private static ApplicationScheduler scheduledApplicationImpl;
	
	protected abstract ScheduledApplication addScheduleSpecific(String scheduleId, String appDescriptorPid, Map args, String topic, String eventFilter, boolean recurring) throws Exception;
	
	/**
	 * ApplicationDescriptor.schedule calls this package-private method, which passes all arguments
	 * through unchanged and lets subclass exceptions propagate.
	 */
	static ScheduledApplication addSchedule(String scheduleId, String pid, Map args, String topic, String eventFilter, boolean recurring) throws Exception {
		return scheduledApplicationImpl.addScheduleSpecific(scheduleId, pid, args, topic, eventFilter, recurring);
	}	
}
