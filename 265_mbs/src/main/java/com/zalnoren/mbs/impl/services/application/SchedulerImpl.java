/*
 * Connects ApplicationScheduler to ScheduledApplicationImpl by passing each schedule request
 * unchanged to addSchedule, which checks argument types, generates or rejects duplicate ids and
 * registers the schedule as a service.
 */
package com.zalnoren.mbs.impl.services.application;

import com.zalnoren.mbs.services.application.ApplicationScheduler;

import java.util.Map;

import org.osgi.service.application.ScheduledApplication;

public class SchedulerImpl extends ApplicationScheduler{
    protected ScheduledApplication addScheduleSpecific(String scheduleId, String pid, Map arguments, String topic, String eventFilter, boolean recurring) throws Exception {
    	// Throws RuntimeException while ScheduledApplicationImpl.staticBC is null, so calls only
    	// work once that context has been set.
    	return ScheduledApplicationImpl.addSchedule(scheduleId, pid, arguments, topic, eventFilter, recurring);
    }
}
