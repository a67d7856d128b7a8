/*
 * Assigns consecutive integer constants, each one more than the one before, across the outer class
 * and its three nested classes, so the values run 0 through 14 without gaps or repeats; each
 * nested class starts one past the last constant of the class before it.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;

public class L {
	public static final int CCAlarm = 0;
	public static final int getAlarmType = CCAlarm + 1;
	public static final int getCachedSupportedAlarmTypes = getAlarmType + 1;
	public static final int getCachedSupportedEvents = getCachedSupportedAlarmTypes + 1;
	public static final int getSupportedAlarmTypes = getCachedSupportedEvents + 1;
	public static final int getSupportedEvents = getSupportedAlarmTypes + 1;
	public static final int setAlarmType = getSupportedEvents + 1;
	public class AlarmReport {
		/**
		 * Chains from setAlarmType (6), so this is 7; inserting a constant earlier shifts every
		 * later value.
		 */
		public static final int AlarmReport = setAlarmType + 1;
		public static final int parseAlarmReport = AlarmReport + 1;
		public static final int toString = parseAlarmReport + 1;
	}

	public class SupportedEventsReport {
		/**
		 * Qualified with AlarmReport because a bare toString here would mean this class's own
		 * field, giving 10.
		 */
		public static final int SupportedEventsReport = AlarmReport.toString + 1;
		public static final int toString = SupportedEventsReport + 1;
	}

	public class SupportedAlarmTypesReport {
		public static final int SupportedAlarmTypesReport = SupportedEventsReport.toString + 1;
		public static final int parseBitmask = SupportedAlarmTypesReport + 1;
		public static final int toString = parseBitmask + 1;
	}

}
