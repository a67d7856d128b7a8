/*
 * Gives each of 15 names a distinct int, 0 through 14, in character-code order of the names. The
 * numbers are distinct only within this class: getCommandClass is 5 here but 8 in the
 * AssociationGroupInfo table.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.AlarmInfo;

public class L {
	public static final int AlarmInfo = 0;
	public static final int fillCache = 1;
	public static final int getAlarmType = 2;
	public static final int getCachedSupportedAlarmTypes = 3;
	public static final int getCachedSupportedEvents = 4;
	public static final int getCommandClass = 5;
	public static final int getSupportedAlarmTypes = 6;
	public static final int getSupportedEvents = 7;
	public static final int readByteArray = 8;
	public static final int resetFailCounter = 9;
	/**
	 * restore takes 10, after resetFailCounter at 9, because the fourth characters compare as 'e'
	 * before 'o'.
	 */
	public static final int restore = 10;
	public static final int setAlarmType = 11;
	public static final int store = 12;
	public static final int toString = 13;
	public static final int writeByteArray = 14;
}
