/*
 * Runs two system commands to set the time: date -u -s with the DateTime converted to UTC and
 * printed as YYYY-MM-dd HH:mm:ss, and hwclock -wu, which writes the system time to the hardware
 * clock kept in UTC; each returns the success flag from SysUtil.
 */
package com.hg.osgi.fwk.services.datetime.impl;

import com.hg.osgi.fwk.services.datetime.exception.SysUtilException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utility class to set the system clock (if we want to set from a user selected
 * timezone)
 * 
 */
public class SysClock {

	private static final String CMD_CLOCK = "hwclock";

	public boolean setSystemClock(final DateTime dateTime) throws SysUtilException {
		final DateTimeFormatter fmtHC = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss");
		final String[] cmd = new String[] { "date", "-u", "-s",
				fmtHC.print(dateTime.withZone(DateTimeZone.UTC)) };
		final SysUtil doCmd = new SysUtil();
		return doCmd.simpleExec(cmd, false);
	}

	public boolean synchronizeHardwareClock() throws SysUtilException {
		final String[] cmd = new String[] { CMD_CLOCK, "-wu" };
		final SysUtil doCmd = new SysUtil();
		return doCmd.simpleExec(cmd, false);
	}
}
