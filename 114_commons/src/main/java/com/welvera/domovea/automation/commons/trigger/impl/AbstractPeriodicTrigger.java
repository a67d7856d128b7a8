package com.welvera.domovea.automation.commons.trigger.impl;

import com.google.common.primitives.Doubles;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.DayOfWeek;
import com.welvera.domovea.automation.commons.enums.SunPosition;
import com.welvera.domovea.automation.commons.enums.TimeProgramMode;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.handler.core.enums.Rank;
import com.welvera.domovea.system.datetime.services.AstroCalculator;
import com.welvera.domovea.system.datetime.util.CalendarUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.users.beans.GPSCoordinates;
import com.welvera.domovea.users.settings.services.SettingsAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Base class for periodic triggers.
 * <p>
 * The <strong>{link TriggerDescriptor}</strong> have a property for
 * <code>time program mode</code>. Depending on its value, the corresponding
 * trigger is :
 * <ul>
 * <li>TIME : a trigger <strong>RepeatingTime</strong>.</li>
 * <li>EPHEMERIS : a trigger <strong>SunPosition</strong>.</li>
 * </ul>
 *
 */
public abstract class AbstractPeriodicTrigger extends AbstractTrigger {

	/** the rule uid for <strong>DayOfMonthCondition</strong> */
	private String dayOfMonthConditionUID;

	/**
	 * a regex to validate a gps coordinates (latitude, longitude)
	 * Example : 132345.677 -56.332
	 */
	private static final String REGEX_GPS_COORDINATES = "^(\\-?\\d+(\\.\\d+)?)$";
	
	/**
	 * Characters replaced in generated module UIDs. The dots in module type names such as
	 * "trigger.RepeatingTime" become dashes.
	 */
	private static final String REGEX_NAMING = "[.@_]";
	/**
	 * the string which is used for the replacement for all
	 * {@link #REGEX_NAMING} characters
	 */
	private static final String REPLACEMENT_NAMING = "-";

	/** the type of module corresponding to configuration */
	public static final String MODULE_TYPE_CORRESPONDING = "NoCorrespondingTrigger";

	/** the time program mode associated */
	private TimeProgramMode timeProgramMode;

	/** the offset */
	private String offset;

	/** the sun position */
	private SunPosition sunPosition;

	/** the longitude */
	private String longitude;

	/** the latitude */
	private String latitude;

	/** the time */
	private String time;

	/** the first date to search occurrences */
	protected String startDate;

	/** the last date to search occurrences */
	protected String endDate;

	/** the trigger uid for <strong>SunPosition</strong> */
	private String astroTriggerUID;

	/** the trigger uid for <strong>RepeatingTime</strong> */
	private String timeOfDayTriggerUID;

	/** the trigger uid for <strong>IntervalCondition</strong> */
	private String intervalConditionUID;

	/**
	 * default constructor
	 *
	 * @param descriptor
	 *            the {link TriggerDescriptor}
	 * @param triggerType
	 *            the type of trigger
	 * @param registry
	 *            The registry {@link AutomationRegistry}
	 * @param automationUID
	 *            The Domovea rule uid
	 *
	 * @throws IllegalArgumentException
	 *             if a property of the {link TriggerDescriptor} configuration
	 *             is missing or not correct.
	 */

	protected AbstractPeriodicTrigger(TriggerDescriptor descriptor, TriggerType triggerType, AutomationRegistry registry,
			String automationUID) {

		super(descriptor, triggerType, MODULE_TYPE_CORRESPONDING, registry, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();
		// A mode other than EPHEMERIS or TIME sets neither group of parameters. It then gives no
		// triggers and no scheduled dates.
		timeProgramMode = ConfigurationUtil.getEnumProperty(configuration, "timeProgramMode", TimeProgramMode.class,
				getClass());

		// Only the fields of the selected mode are filled. In EPHEMERIS mode time stays null, and
		// in TIME mode offset, sunPosition and the coordinates stay null. Methods of the other
		// mode must not run.
		if (timeProgramMode == TimeProgramMode.EPHEMERIS) {
			setEphemerisParameters(configuration);
		}

		if (timeProgramMode == TimeProgramMode.TIME) {
			setTimeParameters(configuration);
		}

		// startDate is required
		startDate = getDateProperty(configuration, "startDate");

		if (configuration.containsKey("endDate")) {
			if(configuration.get("endDate") != null)
				endDate = getDateProperty(configuration, "endDate");
		}

	}

	private final void setEphemerisParameters(Map<String, String> configuration) {
		offset = ConfigurationUtil.getTimeProperty(configuration, "offset", getClass());

		sunPosition = ConfigurationUtil.getEnumProperty(configuration, "sunPosition", SunPosition.class, getClass());

		longitude = getGpsCoordinatesProperty(configuration, "longitude");

		latitude = getGpsCoordinatesProperty(configuration, "latitude");
	}

	private final void setTimeParameters(Map<String, String> configuration) {
		time = ConfigurationUtil.getTimeProperty(configuration, "time", getClass());
	}

	/**
	 * Get the gps coordinates of the property <code>property</code> if it
	 * exists.
	 *
	 * @param configuration
	 *            the configuration.
	 * @param property
	 *            the property name.
	 * @throws IllegalArgumentException
	 *             if the property <code>property</code> is not added or it
	 *             is not correct.
	 *
	 * @return the gps coordinates of the property <code>property</code> if
	 *         it exists.
	 */

	private final String getGpsCoordinatesProperty(Map<String, String> configuration, String property) {

		String result;
		// if the gps coordinates is not defined
		// we try to get it first from the settings
		if (!configuration.containsKey(property)) {
			SettingsAdmin settings = registry.getSettingsAdmin();
			GPSCoordinates coordinates = settings != null ? settings.getGpsCoordinates() : null;
			Double value = null;
			if (coordinates != null) {
				if (property.equals("longitude")) {
					value = coordinates.getLongitude();
				} else if (property.equals("latitude")) {
					value = coordinates.getLatitude();
				}
			}

			// A missing settings service, missing coordinates or a property name other than
			// longitude or latitude all end in the same "not in configuration" error.
			if (value != null) {
				result = value.toString();
			}

			else {
				throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), property));
			}
		} else {

			// The pattern is anchored at both ends, so find() accepts only a whole signed decimal
			// such as "-56.332" or "7". Spaces, commas, exponents or two values fail.
			Pattern regexPattern = Pattern.compile(REGEX_GPS_COORDINATES);

			result = configuration.get(property);
			Matcher matcher = regexPattern.matcher(result);
			if (!matcher.find()) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(), property));
			}

		}

		return result;

	}

	private final String getDateProperty(Map<String, String> configuration, String property) {

		return getDate(configuration, getClass(), property);

	}

	/**
	 * Get the date of the property <code>property</code> if it exists.
	 *
	 * @param configuration
	 *            the configuration.
	 * @param clazz
	 *            the class
	 * @param property
	 *            the property name.
	 * @throws IllegalArgumentException
	 *             if the property <code>property</code> is not added or it
	 *             is not correct.
	 *
	 * @return the date of the property <code>property</code> if it exists.
	 */

	protected static final String getDate(Map<String, String> configuration, Class<?> clazz, String property) {

		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(clazz, property));
		}
	
		// A key present with a null value fails here on replace with a NullPointerException, not
		// an IllegalArgumentException. The constructor guards this only for endDate.
		String result = configuration.get(property);

		// Slashes are turned into dashes before parsing. The normalized string, not the raw one,
		// is stored, so "2020/01/31" is kept as "2020-01-31".
		result = result.replace("/", "-");
		try {
			// The parsed value is discarded. The call only checks that the string fits YYYY-MM-dd.
			DateTimeUtil.getDateTime("YYYY-MM-dd", result);
		} catch (IllegalArgumentException | UnsupportedOperationException ex) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(clazz, property),
					ex);
		}
		return result;

	}

	@Override
	public Map<Category, List<?>> getCorrespondingSmartHome() {

		List<Trigger> triggersConnector = new ArrayList<>();
		List<Action> actionsConnector = new ArrayList<>();

		List<Rule> rules = new ArrayList<>();
		if (ruleWrapper != null) {
			// When connectors are null, the rule is built with an empty action list and the
			// TRIGGER entry is empty.
			Map<Category, List<?>> connectors = ruleWrapper.getConnector(1, automationUID);
			if (connectors != null) {

				actionsConnector = connectors.containsKey(Category.ACTION_CONNECTOR)
						? (List<Action>) connectors.get(Category.ACTION_CONNECTOR) : new ArrayList<Action>();

				triggersConnector = connectors.containsKey(Category.TRIGGER_CONNECTOR)
						? (List<Trigger>) connectors.get(Category.TRIGGER_CONNECTOR) : new ArrayList<Trigger>();

			}

			// A single rule pairs the trigger of the selected mode with the interval condition and
			// the connector actions.
			Rule rule = ruleWrapper.createNewRule(getCorrespondingTriggers(), getCorrespondingConditions(),
					actionsConnector);
			rule.setTags(getTagsAssociated());

			rules.add(rule);

		}
		// Without a ruleWrapper both lists are empty, but both keys are still present.
		Map<Category, List<?>> result = new EnumMap<>(Category.class);
		result.put(Category.TRIGGER, triggersConnector);

		result.put(Category.RULE, rules);

		return result;
	}

	/**
	 * Get tags associated to this rule.
	 *
	 *
	 * @return a set of tags.
	 */
	protected abstract Set<String> getTagsAssociated();
	
	

	/**
	 * Get the list of <strong>Trigger</strong> corresponding to this trigger
	 * descriptor. <br>
	 * If the <code>time program mode</code> is <strong>EPHEMERIS</strong> we
	 * add the concrete trigger
	 * <strong>SunPosition</strong>.<br>
	 * If the <code>time program mode</code> is <strong>TIME</strong> we add the
	 * concrete trigger <strong>RepeatingTime</strong>.<br>
	 *
	 *
	 * @return the list of <strong>Trigger</strong> corresponding to this trigger
	 *         descriptor
	 */
	private List<Trigger> getCorrespondingTriggers() {
		List<Trigger> triggers = new ArrayList<>();
		if (timeProgramMode == TimeProgramMode.EPHEMERIS) {
			triggers.add(getSunPosition());
		}
		if (timeProgramMode == TimeProgramMode.TIME) {
			triggers.add(getRepeatingTimeTrigger());
		}
		return triggers;
	}

	/**
	 * the repeating time trigger
	 */
	private Trigger getRepeatingTimeTrigger() {
		return new Trigger(getUniqueRepeatingTimeTriggerUID(), "trigger.RepeatingTime",
				getConfigurationRepeatingTimeTrigger());
	}

	/**
	 * the sun position trigger
	 */
	private Trigger getSunPosition() {
		return new Trigger(getUniqueSunPositionUID(), "trigger.SunPosition", getConfigurationSunPosition());
	}

	/**
	 * Get the list of <strong>Condition</strong> corresponding to this trigger
	 * descriptor. <br>
	 * 
	 *
	 * @return the list of <strong>Condition</strong> corresponding to this
	 *         trigger descriptor
	 */
	protected List<Condition> getCorrespondingConditions() {
		List<Condition> conditions = new ArrayList<>();
		conditions.add(new Condition(getUniqueIntervalConditionUID(), "domovea.IntervalCondition",
				getConfigurationIntervalCondition(), null));

		return conditions;
	}

	/**
	 * Get the configuration of the concrete condition
	 * <strong>IntervalCondition</strong>
	 * 
	 * @return the configuration of the concrete
	 *         <strong>IntervalCondition</strong>
	 */
	private Configuration getConfigurationIntervalCondition() {
		Map<String, Object> newConfiguration = new HashMap<>();

		newConfiguration.put("startDate", startDate);
		newConfiguration.put("endDate", endDate);

		return super.getConfiguration(newConfiguration);
	}

	

	/**
	 * Build the map of property for <strong>RepeatingTime</strong>
	 * 
	 * @return the configuration of the concrete
	 *         <strong>RepeatingTime</strong> trigger
	 */
	private Configuration getConfigurationRepeatingTimeTrigger() {
		Map<String, Object> newConfiguration = new HashMap<>();

		LocalTime localTime = DateTimeUtil.getIsoLocalTime(time);
		
		newConfiguration.put("frequency","daily");
		
		Collection<Integer> hours = new ArrayList<>();
		hours.add(localTime.getHourOfDay());
		newConfiguration.put("hours", hours);
		
		Collection<Integer> minutes = new ArrayList<>();
		minutes.add(localTime.getMinuteOfHour());
		newConfiguration.put("minutes", minutes);
		
		Collection<Integer> seconds = new ArrayList<>();
		seconds.add(localTime.getSecondOfMinute());
		newConfiguration.put("seconds", seconds);
		
		return super.getConfiguration(newConfiguration);

	}

	/**
	 * Build the map of property for <strong>SunPosition</strong>
	 * 
	 * @return the configuration of the concrete <strong>SunPosition</strong> trigger
	 */
	private Configuration getConfigurationSunPosition() {
		Map<String, Object> newConfiguration = new HashMap<>();

		newConfiguration.put("offset", getOffset());
		newConfiguration.put("event", getSunEvent());
		newConfiguration.put("longitude", longitude);
		newConfiguration.put("latitude", latitude);

		return super.getConfiguration(newConfiguration);

	}

	/**
	 * calculate the offset
	 * 
	 * @return the offset
	 */
	private String getOffset() {
		String result;
		switch (sunPosition) {
		case BEFORE_SUNRISE:
		case BEFORE_SUNSET:
			// BEFORE_* positions send the offset with a leading minus. Example: "00:30:00" becomes
			// "-00:30:00".
			result = "-" + offset;
			break;
		case AFTER_SUNRISE:
		case AFTER_SUNSET:
			result = offset;
			break;
		default:
			throw new UnsupportedOperationException(
					ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), sunPosition.toString()));
		}

		return result;
	}

	/**
	 * Calculate the sun event
	 * 
	 * @return the sun event
	 */
	private String getSunEvent() {
		String result;
		switch (sunPosition) {
		case BEFORE_SUNRISE:
		case AFTER_SUNRISE:
			result = "sunrise";
			break;
		case BEFORE_SUNSET:
		case AFTER_SUNSET:
			result = "sunset";
			break;
		default:
			throw new UnsupportedOperationException(
					ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), sunPosition.toString()));
		}

		return result;
	}

	/**
	 * Get the trigger uid for <strong>RepeatingTime</strong>, created on the
	 * first call.
	 *
	 * @return the trigger uid for <strong>RepeatingTime</strong>
	 */
	private synchronized String getUniqueRepeatingTimeTriggerUID() {
		// The UID is built once and then reused, so every Trigger built for this instance keeps
		// the same UID. The synchronized keyword keeps two threads from each creating one.
		if (timeOfDayTriggerUID == null) {
			timeOfDayTriggerUID = getUniqueTriggerUID("trigger.RepeatingTime");
		}
		return timeOfDayTriggerUID;
	}

	/**
	 * Get the trigger uid for <strong>SunPosition</strong>, created on the
	 * first call.
	 *
	 * @return the trigger uid for <strong>SunPosition</strong>
	 */
	private synchronized String getUniqueSunPositionUID() {
		if (astroTriggerUID == null) {
			astroTriggerUID = getUniqueTriggerUID("trigger.SunPosition");
		}
		return astroTriggerUID;
	}

	/**
	 * Get a unique rule uid for given <code>moduleTypeUID</code>.<br>
	 * The replacement is done on the string <code>uid + moduleTypeUID</code>:
	 * all occurrences of REGEX_NAMING are replaced with REPLACEMENT_NAMING
	 * 
	 * @param moduleTypeUID
	 *            the type of module
	 * 
	 * @return a new Rule UID
	 */
	protected synchronized String getUniqueTriggerUID(String moduleTypeUID) {
		// Example: a base UID ending in "x.y" plus "trigger.SunPosition" becomes
		// "x-ytrigger-SunPosition".
		String result = getUniqueTriggerUID() + moduleTypeUID;
		result = result.replaceAll(REGEX_NAMING, REPLACEMENT_NAMING);

		return result;
	}

	/**
	 * Get the condition uid for <strong>IntervalCondition</strong>, created on
	 * the first call.
	 * 
	 * @return the condition uid for <strong>IntervalCondition</strong>
	 */
	private synchronized String getUniqueIntervalConditionUID() {
		if (intervalConditionUID == null) {
			intervalConditionUID = getUniqueTriggerUID("domovea.IntervalCondition");
		}
		return intervalConditionUID;
	}

	/**
	 * Get the integer value represented by <code>property</code>. This value
	 * must be in line with <code>pattern</code>.
	 *
	 * @param configuration
	 *            the configuration.
	 * @param property
	 *            the property name.
	 * @param pattern
	 *            the regex used to validate the value.
	 *
	 * @throws IllegalArgumentException
	 *             if the property is not added or it is not correct.
	 *
	 *
	 * @return the integer value represented by <code>property</code>
	 */
	protected final int getIntProperty(Map<String, String> configuration, String property, String pattern) {
		if (!configuration.containsKey(property)) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), property));
		}

		// find() matches anywhere unless the caller anchors the pattern. Integer.parseInt then
		// throws NumberFormatException for text the regex accepted but that is not a plain int.
		Pattern regexPattern = Pattern.compile(pattern);

		String valueDay = configuration.get(property);
		Matcher matcher = regexPattern.matcher(valueDay);
		if (!matcher.find()) {
			throw new IllegalArgumentException(
					ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(), property));
		}

		int result = Integer.parseInt(valueDay);

		return result;

	}

	/**
	 * Convert an instance of {link
	 * com.welvera.domovea.automation.commons.enums.Rank} to an instance of
	 * {@link Rank}.
	 *
	 * @param rank
	 *            the rank to convert.
	 *
	 * @return the {@link Rank} associated to <code>rank</code>
	 *
	 * @throws UnsupportedOperationException
	 *             if the {link com.welvera.domovea.automation.commons.enums.Rank}
	 *             elt is not supported.
	 */
	protected final Rank getRank(com.welvera.domovea.automation.commons.enums.Rank rank) {

		Rank result;
		switch (rank) {

		case FIRST:
			result = Rank.FIRST;
			break;
		case SECOND:
			result = Rank.SECOND;
			break;
		case THIRD:
			result = Rank.THIRD;
			break;
		case FOURTH:
			result = Rank.FOURTH;
			break;
		case LAST:
			result = Rank.LAST;
			break;

		default:
			throw new UnsupportedOperationException(
					ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), rank));
		}

		return result;
	}

	/**
	 * calculate the date corresponding to the string <code>value</code>
	 * 
	 * @param pattern
	 *            the date pattern
	 * @param value
	 *            the date as string
	 * 
	 * @return the {@link DateTime} corresponding to <code>value</code>
	 */
	protected final DateTime getDateTime(String pattern, String value) {
		String strDateTime = value.replace("/", "-");

		DateTime result = null;
		try {
			// The time is forced to midnight, so only the date part of the value is kept.
			result = DateTimeUtil.getDateTime(pattern, strDateTime).withTime(0, 0, 0, 0);
		} catch (IllegalArgumentException | UnsupportedOperationException ex) {
			throw new IllegalArgumentException("value is not correct.", ex);
		}

		return result;
	}

	/**
	 * Get the absolute value of a day of month
	 * 
	 * @param year
	 *            a year value
	 * @param month
	 *            a month value
	 * @param rank
	 *            a rank in {@link Rank} value
	 * @param dayOfWeek
	 *            a {@link DayOfWeek} value
	 * 
	 * @return the corresponding value as absolute day in month
	 */
	protected int getDayOfMonth(int year, int month, com.welvera.domovea.automation.commons.enums.Rank rank,
			DayOfWeek dayOfWeek) {
		int result;

		if (rank == null) {
			throw new IllegalArgumentException(getClass() + " : the rank is null.");
		}

		if (dayOfWeek == null) {
			throw new IllegalArgumentException(getClass() + " : the dayOfWeek is null.");
		}

		if (rank == com.welvera.domovea.automation.commons.enums.Rank.LAST) {

			// month is 1-based here and is passed 0-based to CalendarUtil. Example: March (3) is
			// passed as 2.
			result = CalendarUtil.getLastDayOfWeek(year, month - 1, dayOfWeek.getValueCalendar());
		} else {
			// rank.getValue() gives the ordinal of the weekday within the month, such as the
			// second Monday.
			result = CalendarUtil.getRankDayOfWeek(year, month - 1, dayOfWeek.getValueCalendar(), rank.getValue());
		}

		return result;
	}

	@Override
	public List<ScheduledDateDescriptor> getScheduledDates(DateTime begin, DateTime end) {

		List<ScheduledDateDescriptor> build = buildScheduledDates(begin, end);

		return associateTime(build);
	}

	/**
	 * associate a time to scheduled dates according to the time program mode
	 * 
	 * @param scheduledDates
	 *            a list of scheduled dates
	 * 
	 * @return a list of scheduled dates with time, empty if the time program
	 *         mode is neither EPHEMERIS nor TIME
	 */
	private List<ScheduledDateDescriptor> associateTime(List<ScheduledDateDescriptor> scheduledDates) {

		List<ScheduledDateDescriptor> result = new ArrayList<>();

		if (timeProgramMode == TimeProgramMode.EPHEMERIS) {
			result = associateTimeForTimeProgramModeEphemeris(scheduledDates);
		} else if (timeProgramMode == TimeProgramMode.TIME) {
			result = associateTimeForTimeProgramModeTime(scheduledDates);
		}

		return result;

	}

	/**
	 * Associate the sunrise/sunset time to scheduled dates when
	 * {@link TimeProgramMode#EPHEMERIS} is used
	 * 
	 * @param scheduledDates
	 *            a list of scheduled dates to update
	 * 
	 * @return the updated scheduled dates
	 */
	private List<ScheduledDateDescriptor> associateTimeForTimeProgramModeEphemeris(List<ScheduledDateDescriptor> scheduledDates) {

		List<ScheduledDateDescriptor> result = new ArrayList<>();
		Double longitudeValue = Doubles.tryParse(longitude);
		Double latitudeValue = Doubles.tryParse(latitude);

		AstroCalculator calculator = registry.getAstroCalculator();

		// The null check runs after tryParse, so longitude and latitude are checked, not the
		// parsed values. When the calculator is missing, the result is an empty list, not dates
		// without a time.
		if (calculator != null && longitude != null && latitude != null) {

			// The offset is read as a time of day, so its hour, minute and second parts become a
			// duration. Example: "01:15:00" shifts the sun time by 1 h 15 min.
			LocalTime offsetTime = DateTimeUtil.getIsoLocalTime(offset);

			result.addAll(associateTimeForTimeProgramModeEphemeris(scheduledDates, offsetTime, calculator,
					longitudeValue, latitudeValue));
		}

		return result;
	}

	/**
	 * Set on each scheduled date the sunrise/sunset time, shifted by the offset
	 */
	private List<ScheduledDateDescriptor> associateTimeForTimeProgramModeEphemeris(
			List<ScheduledDateDescriptor> scheduledDates, LocalTime offsetTime, AstroCalculator calculator,
			Double longitudeValue, Double latitudeValue) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();

		for (ScheduledDateDescriptor scheduledDateDescriptor : scheduledDates) {

			Double utcSunTime = null;
			DateTime buildDate = scheduledDateDescriptor.getDateTimeAsObject();
			int year = buildDate.getYear();
			int month = buildDate.getMonthOfYear();
			int day = buildDate.getDayOfMonth();

			// utcSunTime stays null if sunPosition matches no branch. The Math.round below would
			// then fail on unboxing.
			if (sunPosition == SunPosition.AFTER_SUNRISE || sunPosition == SunPosition.BEFORE_SUNRISE) {
				utcSunTime = calculator.getSunriseUTCTime(year, month, day, longitudeValue, latitudeValue);

			} else if (sunPosition == SunPosition.AFTER_SUNSET || sunPosition == SunPosition.BEFORE_SUNSET) {
				utcSunTime = calculator.getSunsetUTCTime(year, month, day, longitudeValue, latitudeValue);
			}

			// Rounds the fractional UTC hour to two decimals before splitting it into hour and
			// minute. Example: 6.4567 becomes 6.46, giving hour 6 and minute round(0.46 * 60) =
			// 28.
			Double roundOff = (double) Math.round(utcSunTime * 100) / 100;
			int hour = roundOff.intValue();
			// Minute is rounded, not truncated, so a fraction near the next hour can give 60,
			// which new LocalTime(hour, 60) rejects.
			int minute = (int) Math.round((roundOff - hour) * 60);

			// BEFORE_* positions subtract the offset and AFTER_* positions add it. This matches
			// the sign that getOffset puts in the trigger configuration.
			int multiplicatorOffset = sunPosition == SunPosition.BEFORE_SUNSET
					|| sunPosition == SunPosition.BEFORE_SUNRISE ? -1 : 1;

			LocalTime timeUTC = new LocalTime(hour, minute);
			// Moves the UTC time on the scheduled date into the default zone of the JVM. Only the
			// hour and minute of the result are used below, so its date part does not matter.
			DateTime timeWithDateTimeZone = new DateTime(year, month, day, timeUTC.getHourOfDay(),
					timeUTC.getMinuteOfHour(), DateTimeZone.UTC).withZone(DateTimeZone.getDefault());

			// The offset is applied after the date is fixed, so a large offset can move the result
			// onto the previous or next day. Example: sunset at 21:30 with AFTER_SUNSET and offset
			// 03:00 lands at 00:30 the next day.
			DateTime dateTime = buildDate.withHourOfDay(timeWithDateTimeZone.getHourOfDay())
					.withMinuteOfHour(timeWithDateTimeZone.getMinuteOfHour()).withSecondOfMinute(0)
					.withMillisOfSecond(0)

					.plusHours(offsetTime.getHourOfDay() * multiplicatorOffset)
					.plusMinutes(offsetTime.getMinuteOfHour() * multiplicatorOffset)
					.plusSeconds(offsetTime.getSecondOfMinute() * multiplicatorOffset);

			result.add(new ScheduledDateDescriptor(dateTime, scheduledDateDescriptor.getTriggerDescriptor()));

		}
		return result;
	}

	private List<ScheduledDateDescriptor> associateTimeForTimeProgramModeTime(List<ScheduledDateDescriptor> scheduledDates) {

		List<ScheduledDateDescriptor> result = new ArrayList<>();
		LocalTime localTime = DateTimeUtil.getIsoLocalTime(time);

		for (ScheduledDateDescriptor scheduledDateDescriptor : scheduledDates) {

			// Milliseconds are kept from the stored date, unlike the ephemeris path, which zeroes
			// them.
			DateTime dateTime = scheduledDateDescriptor.getDateTimeAsObject()
					.withHourOfDay(localTime.getHourOfDay()).withMinuteOfHour(localTime.getMinuteOfHour())
					.withSecondOfMinute(localTime.getSecondOfMinute());

			result.add(new ScheduledDateDescriptor(dateTime, scheduledDateDescriptor.getTriggerDescriptor()));

		}

		return result;

	}

	/**
	 * build a list of scheduled dates inside a period
	 * 
	 * @param begin
	 *            the begin date of period
	 * @param end
	 *            the end date of period
	 * @return a list of scheduled dates inside the period (begin,end)
	 */
	protected abstract List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin, DateTime end);

	protected DateTime getEndDate(DateTime end) {

		DateTime result = end;
		DateTime dateEnd = endDate != null ? getDateTime("YYYY-MM-dd", endDate) : null;

		if (dateEnd != null) {
			// Only a configured end date earlier than the requested end narrows the window. The
			// result is always truncated to midnight.
			if (DateTimeUtil.daysBetween(dateEnd, end) > 0) {
				result = dateEnd;
			}
		}

		return result.withTime(0, 0, 0, 0);

	}

	/**
	 * create a map used as default parameters for a repeating time condition
	 * 
	 * @return map used as default parameters for a repeating time condition
	 */
	protected Map<String, Object> getInitMapConfigurationRepeatingTimeCondition() {
		Map<String, Object> result = new HashMap<>();

		// Every second of every minute is listed, so a condition starting from this map matches at
		// any time until the caller narrows it.
		result.put("frequency", "minutely");
		result.put("seconds", getAllSecondValues());

		return result;

	}

	/**
	 * Get all second values
	 * 
	 * @return a set containing all values from 0 to 59 included
	 */
	private Set<Integer> getAllSecondValues() {
		Set<Integer> result = new TreeSet<>();
		for (int value = 0; value < 60; value++) {
			result.add(value);
		}

		return result;
	}

	@Override
	public boolean hasGpsCoordinates() {
		// Only EPHEMERIS uses coordinates, so only that mode reports them.
		return timeProgramMode == TimeProgramMode.EPHEMERIS;
	}

	@Override
	public List<ScheduledDateDescriptor> getNextScheduledDates(int numberOccurrences) {

		// Builds one extra occurrence because the filter below drops dates that are not strictly
		// after now. An occurrence earlier today is then replaced by the next one, and limit trims
		// the list back to numberOccurrences.
		List<ScheduledDateDescriptor> build = buildScheduledDates(numberOccurrences + 1);
		build = associateTime(build);

		DateTime now = DateTimeUtil.getNow();

		// Keeps only dates strictly after now. A date equal to now is excluded.
		return build.stream().filter(item -> now.compareTo(item.getDateTimeAsObject()) < 0).limit(numberOccurrences)
				.collect(Collectors.toList());
	}

	/**
	 * build a list of scheduled dates
	 * 
	 * @param numberOccurrences
	 *            the number of occurrences to build
	 * 
	 * @return a list of scheduled dates
	 */
	protected abstract List<ScheduledDateDescriptor> buildScheduledDates(int numberOccurrences);

	/**
	 * Get the unique condition uid for <strong>DayOfMonthCondition</strong>
	 * 
	 * @return the condition uid for corresponding property
	 */
	private synchronized String getUniqueDayOfMonthConditionUID() {
		if (dayOfMonthConditionUID == null) {
			dayOfMonthConditionUID = getUniqueTriggerUID("domovea.DayOfMonthCondition");
		}
		return dayOfMonthConditionUID;
	}

	/**
	 * Build the map of property for <strong>DayOfMonthCondition</strong>
	 * 
	 * 
	 * @return the configuration of the concrete <strong>DayOfMonthCondition</strong>
	 */
	private Configuration getConfigurationDayOfMonthCondition(int dayOfMonth) {
		Map<String, Object> newConfiguration = new HashMap<>();

		newConfiguration.put("dayOfMonth", dayOfMonth);

		return super.getConfiguration(newConfiguration);

	}

	/**
	 * Get an instance of {@link Condition} based on <strong>DayOfMonthCondition</strong>
	 * 
	 * @return a new instance of {@link Condition}
	 */
protected Condition getDayOfMonthCondition(int dayOfMonth){
		
		
		// The UID is shared across calls, so two conditions built with different days carry the
		// same UID.
		Condition result = new Condition(getUniqueDayOfMonthConditionUID(), "domovea.DayOfMonthCondition",
				
				getConfigurationDayOfMonthCondition(dayOfMonth), null);

		return result;
	}


}
