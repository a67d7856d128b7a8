/*
 * Shared base for handlers triggered at sunrise or sunset plus an offset. activate and modified
 * read latitude and longitude from the configuration, range-check and store them, and set flags
 * telling subclasses whether the coordinates changed and are valid. The static helpers check the
 * event name, turn an offset string into milliseconds, compute the UTC instant of the sun event
 * for a date, and shift that instant by the offset.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core;

import com.welvera.domovea.system.datetime.util.Sunriset;

import com.zalnoren.mbs.services.automation.ParameterMetadata;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Abstract handler providing utils and handler for common behavior for
 * sun event handlers.
 *
 */
public abstract class SunPosition extends AbstractHandler {

	/**
	 * A single static calculator is used by getSunTime for every instance.
	 */
	public static final Sunriset calculator = new Sunriset();

	/**
	 * Accepts an optional sign, an optional hour part up to 12, then minutes and seconds of one or
	 * two digits. For example, "-01:30:00" and "5:07" both match.
	 */
	public static final String OFFSET_PATTERN = "[+-]?(0?\\d:|1[0-2]:)?[0-5]?\\d:[0-5]?\\d";

	public static final double LONGITUDE_MIN = -180.0;
	public static final double LONGITUDE_MAX = 180.0;
	public static final double LATITUDE_MIN = -90.0;
	public static final double LATITUDE_MAX = 90.0;

    private final static ParameterMetadata EVENT = ParameterMetadata
			.enumeration("event", new String[] { "sunrise", "sunset" }).name("Sun Event")
			.description("Defines sun event - sunrise or sunset.").required(true);
	static final ParameterMetadata OFFSET = ParameterMetadata.generic("offset", new String[] { String.class.getName() })
			.name("Time Offset")
			.description("Defines time offset, relative to sunset or sunrise. Format is '+/-HH:mm:ss'.")
			.context("time.offset").pattern(OFFSET_PATTERN);

	protected double latitude;
	protected double longitude;

	/**
	 * Starts true. Only validateCoordinates changes it, and that runs only when the coordinates
	 * change.
	 */
	protected boolean configurationIsValid = true;
	protected boolean configurationUpdated = false;

	public SunPosition() {
		inputs = new ArrayList<ParameterMetadata>();

		outputs = Collections.emptyList();

		inputs.add(EVENT);
		inputs.add(OFFSET);
	}

	protected void activate(final Map<String, Object> config) {
		modified(config);
	}

	protected void modified(final Map<String, Object> config) {
		// Missing latitude or longitude throws NullPointerException; a value that is neither a Double
		// nor the text of a number (as the configuration files give it) throws NumberFormatException.
		Double latitudeProp = Objects.requireNonNull(coordinate(config.get("latitude")),
				String.format(REQUIRED_INPUT_MISSING, "latitude"));
		Double longitudeProp = Objects.requireNonNull(coordinate(config.get("longitude")),
				String.format(REQUIRED_INPUT_MISSING, "longitude"));

		// Compares the unboxed values exactly. Because the fields start at 0.0, a first
		// configuration of (0, 0) counts as unchanged and skips validation.
		configurationUpdated = latitude != latitudeProp || longitude != longitudeProp;
		if (!configurationUpdated) {
			return;
		}

		// Out-of-range coordinates are still stored below; only configurationIsValid records that
		// they failed the check.
		validateCoordinates(latitudeProp, longitudeProp);

		// Assign new values
		latitude = latitudeProp;
		longitude = longitudeProp;
	}

	private static Double coordinate(final Object value) {
		// For example, "45.5" becomes 45.5, and an Integer 45 goes through toString to 45.0.
		return value == null || value instanceof Double ? (Double) value : Double.valueOf(value.toString());
	}

	private void validateCoordinates(final double latitude, final double longitude) {
		this.configurationIsValid = 
				coordinateIsInBounds(latitude, LATITUDE_MIN, LATITUDE_MAX) &&
				coordinateIsInBounds(longitude, LONGITUDE_MIN, LONGITUDE_MAX);
	}

	/**
	 * Both bounds are inclusive, so -90 and 180 pass.
	 */
	public static boolean coordinateIsInBounds(final double coordinate, final double min, final double max) {
		return (coordinate >= min) && (coordinate <= max);
	}

	/**
	 * Example: "01:30:00" becomes "PT01H30M00S", which is 5,400,000 ms, and "5:07" becomes
	 * "PT5M07S", which is 307,000 ms. Any other number of parts leaves just "PT", which
	 * Duration.parse rejects. That failure is reported as an invalid offset, with offsetProperty
	 * in the message.
	 */
	public static long parseOffsetTime(final String time, final String offsetProperty) {
		try {
			StringBuilder durationString = new StringBuilder("PT");
			String[] split = time.split(":");
			if (split.length == 3) {
				durationString.append(split[0]).append('H').append(split[1]).append('M').append(split[2]).append('S');
			} else if (split.length == 2) {
				durationString.append(split[0]).append('M').append(split[1]).append('S');
			}
			return Duration.parse(durationString.toString()).toMillis();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException(
					String.format(INPUT_IS_INVALID, "offset", offsetProperty), e);
		}
	}

	/**
	 * Any position other than "sunrise", including null, gives the sunset time. The calculator
	 * receives the longitude before the latitude.
	 */
	public static Instant getSunTime(final LocalDate date, final String position,
			final double latitude, final double longitude) {
		if ("sunrise".equals(position)) {
			return calculateTriggerTime(date, calculator.getSunriseUTCTime(date.getYear(), date.getMonthValue(),
					date.getDayOfMonth(), longitude, latitude));
		}
		return calculateTriggerTime(date, calculator.getSunsetUTCTime(date.getYear(), date.getMonthValue(),
				date.getDayOfMonth(), longitude, latitude));
	}

	/**
	 * Any sign other than '-' adds the offset. For example, an 18:00Z sunset with 5,400,000 ms and
	 * '-' gives 16:30Z.
	 */
	public static Instant aggregatingOffset(final Instant sunTime, final long offset, final char offsetSign) {
		if (offsetSign == '-') {
			return sunTime.minus(offset, ChronoUnit.MILLIS);
		} else {
			return sunTime.plus(offset, ChronoUnit.MILLIS);
		}
	}

	/**
	 * adjustment counts hours after UTC midnight of the date. For example, 6.25 becomes
	 * round(22500.0) = 22500 s, which is 06:15:00Z. Values above 24 or below 0 roll into the next
	 * or the previous day.
	 */
	private static Instant calculateTriggerTime(final LocalDate date, final Double adjustment) {
		return date.atStartOfDay()
				.plus(Math.round(adjustment * 3600), ChronoUnit.SECONDS)
				.toInstant(ZoneOffset.UTC);
	}

	/**
	 * Accepts only exact, case-sensitive "sunrise" or "sunset" and returns it unchanged. For
	 * example, "Sunrise" throws.
	 */
	public static String getSunPosition(final String position) {
		if (position == null) {
			throw new IllegalArgumentException(String.format(INPUT_IS_INVALID, "event", position));
		}
		switch (position) {
		case "sunrise":
		case "sunset":
			return position;
		default:
			throw new IllegalArgumentException(String.format(INPUT_IS_INVALID, "event", position));
		}
	}

}
