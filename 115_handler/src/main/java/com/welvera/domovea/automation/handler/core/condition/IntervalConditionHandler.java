/*
 * Condition that holds when the current moment lies inside a configured window. Start and end each
 * come from an optional date string and an optional time string. A date, with or without a time,
 * becomes an absolute epoch-millisecond bound, while a time alone becomes a daily time-of-day
 * bound kept as a Calendar. The constructor parses the four keys once; isSatisfied checks the
 * daily bounds first, then the absolute ones, and skips any bound left unset.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.type.condition.IntervalConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;

public class IntervalConditionHandler extends AbstractConditionHandler implements IntervalConditionConstants {

	/**
	 * Marks an absolute bound that was not configured.
	 */
	private static final long NOT_SPECIFIED = -1;
	private long startTime;
	private long endTime;
	/**
	 * Set only when a time is given without a date; only hour, minute and second are read from it.
	 */
	private Calendar calendarStartTime;
	private Calendar calendarEndTime;

	public IntervalConditionHandler(Condition module) {
		super(module);
		this.startTime = NOT_SPECIFIED;
		this.endTime = NOT_SPECIFIED;
		this.calendarStartTime = null;
		this.calendarEndTime = null;
		verifyConfigurationModule(module.getConfiguration());
	}

	final void verifyConfigurationModule(Configuration configuration) {
		// Start and end write separate fields, so their order does not change the result.
		verifyStartProperties(configuration);
		verifyEndProperties(configuration);
	}

	private final void verifyStartProperties(Configuration configuration) {
		Calendar calendarDate = null;
		Calendar calendarTime = null;

		// A missing key leaves the date part null. A non-String value fails the cast with
		// ClassCastException instead of the wrapped IllegalArgumentException.
		if (configuration.get("startDate") != null) {
			try {
				String sStartDate = ((String) configuration.get("startDate"));
				// The ISO form is tried first, then the day/abbreviated-month/year form. A failure
				// of both is rethrown with a message naming the key and with the parse error as
				// cause.
				calendarDate = parse(sStartDate, "yyyy-MM-dd", "dd/MMM/yyyy");
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "startDate"),
						ex);
			}
		}

		if (configuration.get("startTime") != null) {
			try {
				String sStartTime = ((String) configuration.get("startTime"));
				// Seconds are optional: HH:mm is tried when HH:mm:ss fails.
				calendarTime = parse(sStartTime, "HH:mm:ss", "HH:mm");
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "startTime"),
						ex);
			}
		}

		// The parts that were present decide whether the bound is absolute or daily; with neither
		// part, no bound is set.
		parseStartTime(calendarDate, calendarTime);
	}

	private final void verifyEndProperties(Configuration configuration) {
		Calendar calendarDate = null;
		Calendar calendarTime = null;

		if (configuration.get("endDate") != null) {
			try {
				String sStartDate = ((String) configuration.get("endDate"));
				calendarDate = parse(sStartDate, "yyyy-MM-dd", "dd/MMM/yyyy");
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "endDate"), ex);
			}
		}

		if (configuration.get("endTime") != null) {
			try {
				String sStartTime = ((String) configuration.get("endTime"));
				calendarTime = parse(sStartTime, "HH:mm:ss", "HH:mm");
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "endTime"), ex);
			}
		}

		parseEndTime(calendarDate, calendarTime);
	}

	/**
	 * Return true when the current time is within the configured bounds;
	 * bounds that are not specified are ignored
	 */
	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		// getCalendar is package-private and non-final, so a subclass can supply the moment being
		// tested.
		Calendar c = getCalendar();
		//Verify current time of day is between start time and end time
		if (!verifyStartTime(c)) {
			return false;
		}
		if (!verifyEndTime(c)) {
			return false;
		}

		//check date between start time and end time
		long time = c.getTime().getTime();

		// Both absolute bounds are inclusive. Example: startDate alone sets startTime to 00:00:00
		// of that day, and endDate alone sets endTime to 23:59:59, so the whole end day is
		// included.
		return (startTime == NOT_SPECIFIED || time >= startTime) && (endTime == NOT_SPECIFIED || time <= endTime);
	}

	Calendar getCalendar() {
		return Calendar.getInstance();
	}

	private boolean verifyStartTime(Calendar c) {
		boolean result = true;
		if (calendarStartTime != null) {
			// Field-by-field comparison: an earlier hour fails, an equal hour with an earlier
			// minute fails, and equal hour and minute with an earlier second fails. For start
			// 08:30:00, 08:29:59 fails on the minute test and 08:30:00 passes.
			if (c.get(Calendar.HOUR_OF_DAY) < calendarStartTime.get(Calendar.HOUR_OF_DAY)) {
				result = false;
			}
			if (c.get(Calendar.HOUR_OF_DAY) == calendarStartTime.get(Calendar.HOUR_OF_DAY)
					&& c.get(Calendar.MINUTE) < calendarStartTime.get(Calendar.MINUTE)) {
				result = false;
			}
			if (c.get(Calendar.HOUR_OF_DAY) == calendarStartTime.get(Calendar.HOUR_OF_DAY)
					&& c.get(Calendar.MINUTE) == calendarStartTime.get(Calendar.MINUTE)
					&& c.get(Calendar.SECOND) < calendarStartTime.get(Calendar.SECOND)) {
				result = false;
			}
		}
		return result;
	}

	private boolean verifyEndTime(Calendar c) {
		boolean result = true;
		if (calendarEndTime != null) {
			// Mirror of verifyStartTime with later-than tests, so a time equal to the end time
			// still passes.
			if (c.get(Calendar.HOUR_OF_DAY) > calendarEndTime.get(Calendar.HOUR_OF_DAY)) {
				result = false;
			}
			if (c.get(Calendar.HOUR_OF_DAY) == calendarEndTime.get(Calendar.HOUR_OF_DAY)
					&& c.get(Calendar.MINUTE) > calendarEndTime.get(Calendar.MINUTE)) {
				result = false;
			}
			if (c.get(Calendar.HOUR_OF_DAY) == calendarEndTime.get(Calendar.HOUR_OF_DAY)
					&& c.get(Calendar.MINUTE) == calendarEndTime.get(Calendar.MINUTE)
					&& c.get(Calendar.SECOND) > calendarEndTime.get(Calendar.SECOND)) {
				result = false;
			}
		}
		return result;
	}

	private void parseStartTime(Calendar calendarDate, Calendar calendarTime) {
		if (calendarDate != null){
			if (calendarTime != null) {
				startTime = getCalendar(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
						calendarDate.get(Calendar.DAY_OF_MONTH), calendarTime.get(Calendar.HOUR_OF_DAY),
						calendarTime.get(Calendar.MINUTE), calendarTime.get(Calendar.SECOND));
			} else {
				startTime = getCalendar(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
						calendarDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			}
		}
		else
		{
			if (calendarTime != null) {
				// Time without date: kept as a daily bound, and startTime stays NOT_SPECIFIED.
				calendarStartTime = calendarTime;
			}
		}
	}

	private void parseEndTime(Calendar calendarDate, Calendar calendarTime) {
		if (calendarDate != null){
			if (calendarTime != null) {
				endTime = getCalendar(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
						calendarDate.get(Calendar.DAY_OF_MONTH), calendarTime.get(Calendar.HOUR_OF_DAY),
						calendarTime.get(Calendar.MINUTE), calendarTime.get(Calendar.SECOND));
			} else {
				// Date without time: the bound ends at 23:59:59 so the whole day lies inside.
				endTime = getCalendar(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
						calendarDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			}
		}
		else
		{
			if (calendarTime != null) {
				// Time without date: kept as a daily bound, and endTime stays NOT_SPECIFIED.
				calendarEndTime = calendarTime;
			}
		}
	}

	private long getCalendar(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// Uses the default time zone. Milliseconds are cleared because Calendar.getInstance
		// carries the current ones and this set(...) call leaves them untouched.
		c.set(year, month, dayOfMonth, hourOfDay, minute, second);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();
	}

	private String getMessageDateTimeNotSupportedFormats(String sDate, String format1, String format2) {
		return String.format("Date or time: %s are not in supported formats: %s nor %s ", sDate, format1, format2);
	}

	private Calendar parse(String sDate, String format1, String format2) {
		//If null or empty, exit
		if ((sDate == null) || (sDate.trim().length() <= 0)) {
			return null;
		}

		String sDateTrim = sDate.trim();
		Date d = null;

		//Try both formats
		try {
			// A new SimpleDateFormat is created per call because instances are not thread-safe;
			// the MMM pattern matches month abbreviations of the default locale.
			d = new SimpleDateFormat(format1).parse(sDateTrim);
		} catch (ParseException e) {
			try {
				d = new SimpleDateFormat(format2).parse(sDateTrim);
			} catch (ParseException ex) {
				throw new IllegalArgumentException(getMessageDateTimeNotSupportedFormats(sDateTrim, format1, format2));
			}
		}

		if (d == null) {
			throw new IllegalArgumentException(getMessageDateTimeNotSupportedFormats(sDateTrim, format1, format2));
		}

		Calendar c = Calendar.getInstance();
		// For a time-only string the date fields fall on the epoch day; later code reads only the
		// time fields.
		c.setTime(d);
		return c;
	}

}
