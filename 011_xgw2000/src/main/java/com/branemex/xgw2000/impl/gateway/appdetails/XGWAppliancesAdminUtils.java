/*
 * Formats times for appliance displays. getTime turns an epoch-millisecond value into a clock time
 * with an h suffix. getRelativeTimeString turns a count of minutes into hours and minutes.
 * getApplicationVersion passes through the release version from GWUtils.
 */
package com.branemex.xgw2000.impl.gateway.appdetails;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XGWAppliancesAdminUtils {

	/**
	 * Shared; SimpleDateFormat is not thread-safe, so getTime synchronises on it.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

	public static String getTime(long time) {
		Date date = new Date();
		date.setTime(time);
		synchronized (dateFormat) {
			// For a time that reads 14:30 in the JVM's default zone, the result is "14:30h".
			return dateFormat.format(date) + 'h';
		}
	}

	public static String getRelativeTimeString(long min) {
		StringBuffer out = new StringBuffer(7);
		// The cast applies to min before the division. For min = 125, hr = 2 and mi = 5, which
		// gives "2:05h".
		int hr = (int) min / 60;
		out.append(hr).append(':');
		int mi = (int) (min % 60);
		if (mi < 10) {
			out.append('0');
		}
		out.append(mi).append('h');
		return out.toString();

	}
	
	public static String getApplicationVersion() {
		return GWUtils.getReleaseVersion();		
	}

}
