package com.zalnoren.mbs.impl.services.automation.handler.core.time;

import com.welvera.domovea.system.datetime.util.Sunriset;

import com.zalnoren.mbs.services.automation.handler.SunPositionConstants;
import com.zalnoren.util.timer.Timer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.osgi.framework.BundleContext;

/**
 * Content implementation of the trigger and {@link Condition} type "sunrise"/"sunset".
 * The implementation calculates the time of the sunrise/sunset and registers
 * the Rule instance for time based execution.
 * If Module is condition type the implementation handles the conditional logic.
 */
public class SunPosition extends SystemTimeDependent<Module> implements SunPositionConstants {
	/**
	 * Pattern "H:m:s" accepts one- or two-digit fields, so both "1:5:0" and "01:05:00" parse; an
	 * offset must name all three fields.
	 */
	private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("H:m:s");

	private final double latitude;
	private final double longitude;
	/**
	 * Offset magnitude in milliseconds of a day (0 to 86,399,999); the direction is kept
	 * separately in offsetSign.
	 */
	private final long   offset;
	private char		 offsetSign;

	private String		 operator;
	private final String position;
	private final Sunriset calculator;

	public SunPosition(Module module, String ruleUID, BundleContext context,
		Timer timer, Sunriset calculator) {
		super(module, ruleUID, context, timer);
		this.calculator = calculator;

		Number latitudeProp = (Number) module.getConfiguration().get(
			"latitude");
		if (latitudeProp == null) {
			throw new IllegalArgumentException(String.format("Required property %s missing.",
				"latitude"));
		}
		latitude = latitudeProp.doubleValue();

		Number longitudeProp = (Number) module.getConfiguration().get(
			"longitude");
		if (longitudeProp == null) {
			throw new IllegalArgumentException(String.format("Required property %s missing.",
				"longitude"));
		}
		longitude = longitudeProp.doubleValue();

		String positionProp = (String) module.getConfiguration().get("event");
		if (positionProp == null) {
			throw new IllegalArgumentException(String.format("Required property %s missing.", "event"));
		}
		position = getSunPosition(positionProp);

		String offsetProperty = (String) module.getConfiguration().get("offset");
		if (Objects.isNull(offsetProperty)) {
			offset = 0;
		} else {
			// An empty "offset" string makes charAt(0) throw StringIndexOutOfBoundsException
			// rather than IllegalArgumentException.
			offsetSign = offsetProperty.charAt(0);
			if ((offsetSign == '-') || (offsetSign == '+')) {
				// Sign set
				offset = parseOffsetTime(offsetProperty.substring(1), offsetProperty).getLong(ChronoField.MILLI_OF_DAY);
			} else {
				// No sign presented --> add '+' sign
				offsetSign = '+';
				// With no leading sign the whole string is parsed, so "1:30:0" means +90 minutes,
				// i.e. 5,400,000 ms.
				offset = parseOffsetTime(offsetProperty, offsetProperty).getLong(ChronoField.MILLI_OF_DAY);
			}
		}

		// Only condition modules need "operation"; triggers leave operator null and must not reach
		// isSatisfied.
		if (module instanceof Condition) {
			String operation = (String) module.getConfiguration().get("operation");
			if (Objects.isNull(operation)) {
				throw new IllegalArgumentException(String.format("Required property %s missing.", "operation"));
			}
			operator = getOperator(operation);
			if (Objects.isNull(operator)) {
				throw new IllegalArgumentException(String.format("Property %s has invalid value %s.", "operation", operator));
			}
		}
	}

	/**
	 * Creates a {@link LocalTime} from 'offset' configuration property string.
	 *
	 * @param time String
	 * @param offsetProperty String
	 * @return LocalTime instance
	 */
	LocalTime parseOffsetTime(String time, String offsetProperty) {
		try {
			// Failures are rethrown with the full original property, sign included, so the message
			// shows what the user configured.
			return LocalTime.parse(time, timeFormatter);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException(String.format("Property %s has invalid value %s.", "offset", offsetProperty), e);
		}
	}

	@Override
	protected void startTimer(LocalDateTime base) {
		// The sun time is computed for the base date as a UTC instant and then expressed in the
		// system zone, because the timer works on local date-times.
		nextTriggerTime = LocalDateTime.ofInstant(calculateTriggerTime(base.toLocalDate()), ZoneId.systemDefault());
		// The timer is started relative to now, while nextTriggerTime already holds the computed
		// event.
		super.startTimer(LocalDateTime.now());
	}

	/**
	 * Calculates the sun position (sunrise/sunset) UTC based Instant. In fact trigger time is always in UTC time zone.
	 *
	 * @param base the relative object
	 * @return the trigger time
	 */
	private Instant calculateTriggerTime(LocalDate base) {
		return aggregatingOffset(getSunTime(base, position));
	}

	/**
	 * Calculates the sunrise/sunset
	 * @param date A target date on which the sun event should be searched.
	 * @param sunPosition Selected sun position either 'sunrise' or 'sunset'
	 *
	 * @return Instant calculated associated to time zone UTC.
	 */
	private Instant getSunTime(LocalDate date, String sunPosition) {

		// The calculator returns the event time in decimal UTC hours.
		double utcSunTime = 0d;

		switch (sunPosition) {
			case "sunrise":
				utcSunTime = calculator.getSunriseUTCTime(
					date.getYear(),
					date.getMonthValue(),
					date.getDayOfMonth(),
					longitude,
					latitude);
				break;
			case "sunset":
			// Unreachable in practice, since getSunPosition admits only "sunrise" and "sunset".
			default:
				utcSunTime = calculator.getSunsetUTCTime(
					date.getYear(),
					date.getMonthValue(),
					date.getDayOfMonth(),
					longitude,
					latitude);
				break;
		}

		return calculateTriggerTime(date, utcSunTime);
	}

	/**
	 * Calculates the UTC instant of the provided date and decimal time.
	 *
	 * @param date Date at which position the sun-time should be calculated.
	 * @param timeAsDecimal UTC time of the sun event in decimal hours
	 * @return Instant representing the requested sun event time.
	 */
	private static Instant calculateTriggerTime(LocalDate date, double timeAsDecimal) {
		// Splits decimal hours into h:m:s; for example 6.7525 gives 6 h, 2709 s of remainder, 45
		// min and 9 s, so 06:45:09.
		int hours = (int) timeAsDecimal;
		double decimal = (timeAsDecimal - hours) * 60 * 60;
		int minutes = (int) Math.floor(decimal / 60);
		// Rounding happens only on seconds, so minutes come from floor and never exceed 59 for
		// inputs with a fractional part below 1.
		int seconds = (int) Math.round(decimal - (minutes * 60));
		// Rounding may yield 60 seconds; cap it so LocalTime accepts the value
		seconds = Math.min(59, seconds);
		// LocalTime.of throws DateTimeException if hours fall outside 0 to 23, for example when
		// the calculator reports a value of 24 or more, or a negative value.
		Instant result = LocalTime.of(hours, minutes, seconds).atDate(date).toInstant(ZoneOffset.UTC);
		return result;
	}

	/**
	 * Add or subtract the configured offset on base time.
	 *
	 * @param sunTime Instant representing sunrise/sunset determined by calculation
	 * @return Instant on sunrise/sunset time or adjusted by configured offset value
	 */
	private Instant aggregatingOffset(Instant sunTime) {

		Instant result;
		switch (offsetSign) {
			case '-':
				result = sunTime.minus(offset, ChronoUnit.MILLIS);
				break;
			case '+':
				result = sunTime.plus(offset, ChronoUnit.MILLIS);
				break;
			// offsetSign stays '\0' when no offset is configured, and in that case offset is 0, so
			// adding leaves the sun time unchanged.
			default:
				result = sunTime.plus(offset, ChronoUnit.MILLIS);
		}
		return result;
	}

	/**
	 * Verify the parsed operator (String) configuration property.
	 * 
	 * @param operation String
	 * @return Return "operator" set within the configuration if the value is valid and parsable to String.
	 * @throws IllegalArgumentException if provided operator value is invalid. Accepts "before" or "after"
	 */
	private static String getOperator(String operation) {

		switch (operation) {
			case "before":
			case "after":
				return operation;
			default:
				throw new IllegalArgumentException(String.format("Property %s has invalid value %s.", "operation", operation));
		}
	}

	/**
	 * Verify the parsed sunPosition configuration property.
	 * 
	 * @param position String
	 * @return Input String value if the provided property is valid and parsable to String
	 * @throws IllegalArgumentException if provided property is invalid. Accepts "sunrise" or "sunset"
	 */
	private static String getSunPosition(String position) {

		switch (position) {
			case "sunrise":
			case "sunset":
				return position;
			default:
				throw new IllegalArgumentException(
					String.format("Property %s has invalid value %s.", "event", position));
		}
	}

	public boolean isSatisfied(Map<String, Object> context) {

		// The context must carry "timestamp" as a Long in epoch milliseconds; if it is missing,
		// unboxing throws a NullPointerException.
		long now = (Long) context.get("timestamp");
		// The evaluation date is taken in the system zone, and the sun times for that date are
		// computed as UTC instants.
		LocalDate date = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();

		long next;
		long prev;

		switch (position) {
			case "sunrise":
				switch (operator) {
					case "before":
						next = aggregatingOffset(getSunTime(date, "sunrise")).toEpochMilli();
						// The window for "before sunrise" runs from the most recent sunset that
						// does not lie after the offset sunrise, up to that sunrise.
						prev = calcCorrectPreviosSunset(next, 1);
						// Both window ends are inclusive, so a timestamp equal to the adjusted
						// event counts as satisfied.
						return (prev <= now && now <= next);
					case "after":
					default:
						prev = aggregatingOffset(getSunTime(date, "sunrise")).toEpochMilli();
						// The other end of each window uses LocalDate.now() and carries no offset,
						// unlike the configured event that the offset is applied to.
						next = getSunTime(LocalDate.now(), "sunset").toEpochMilli();
						return (prev <= now && now <= next);
				}
			case "sunset":
			default:
				switch (operator) {
					case "before":
						prev = getSunTime(LocalDate.now().minusDays(1), "sunrise").toEpochMilli();
						next = aggregatingOffset(getSunTime(date, "sunset")).toEpochMilli();
						return (prev <= now && now <= next);
					case "after":
					default:
						prev = aggregatingOffset(getSunTime(date, "sunset")).toEpochMilli();
						next = getSunTime(LocalDate.now().plusDays(1), "sunrise").toEpochMilli();
						return (prev <= now && now <= next);
				}
		}
	}
	
	/**
	 * Steps back one day at a time from today until the sunset is no later than the given sunrise;
	 * each step adds one recursion level.
	 */
	private long calcCorrectPreviosSunset(long sunrise, int days){
		long prevSunset = getSunTime(LocalDate.now().minusDays(days), "sunset").toEpochMilli();
			if(prevSunset > sunrise){
				days++;
				return calcCorrectPreviosSunset(sunrise, days);
			};
			return prevSunset;
	}
}
