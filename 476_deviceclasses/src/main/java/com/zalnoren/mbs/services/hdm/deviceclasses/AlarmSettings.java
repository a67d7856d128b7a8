package com.zalnoren.mbs.services.hdm.deviceclasses;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to represent alarm settings. 
 * The alarmMask property specifies alarm types, which could be represented
 * as bit mask. The duration property is used to indicate how long in milliseconds 
 * the alarm should be triggered. Alarm duration could be set to unlimited (UNLIMITED_DURATION), 
 * default (DEFAULT_DURATION) or finite (any value bigger than 0). The alarm mode identifies 
 * pre-defined alarm pattern. For details on audible and visual alarm level, 
 * refer to the properties descriptions.
 */
@Deprecated
public class AlarmSettings implements Comparable {

	/**
	 * Alarm Mask value representing no alarm
	 */
	public static final int NO_ALARM = 0;

	/**
	 * Alarm Mask value representing audible alarm
	 */
	public static final int AUDIBLE_ALARM = 1;

	/**
	 * Alarm Mask value representing visual alarm
	 */
	public static final int VISUAL_ALARM = 2;

	/**
	 * Alarm Mode representing burglar alarm
	 */
	public static final int MODE_BURGLAR = 1;
    
	/**
	 * Constant of value representing fire
	 */
	public static final int MODE_FIRE = 2;
    
	/**
	 * Constant of value representing flood
	 */
	public static final int MODE_FLOOD = 3;
    
	/**
	 * Constant of value representing smoke
	 */
	public static final int MODE_SMOKE = 4;
    
	/**
	 * Constant of value representing CO2
	 */
	public static final int MODE_CO2 = 5;
    
	/**
	 * Constant of value representing gas
	 */
	public static final int MODE_GAS = 6;
    
	/**
	 * Constant of value representing an alarm triggered for any emergency
	 * but not for a specific event
	 */
	public static final int MODE_EMERGENCY = 100;
    
	/**
	 * Identifies an unlimited in duration alarm
	 */
	public static final long UNLIMITED_DURATION = -1;

	/**
	 * Identifies alarm with default duration
	 */
	public static final long DEFAULT_DURATION = -2;

	/**
	 * Constant of value representing low audible or visual alarm level
	 */
	public static final int LEVEL_LOW = 10;

	/**
	 * Constant of value representing a medium audible or visual alarm level
	 */
	public static final int LEVEL_MEDIUM = 50;

	/**
	 * Constant of value representing a high audible or visual alarm level
	 */
	public static final int LEVEL_HIGH = 80;

	/**
	 * Constant of value representing very high audible or visual alarm level
	 */
	public static final int LEVEL_VERY_HIGH = 100;


	/**
	 * Alarm type<br/>
	 * possible values:
	 * <code>NO_ALARM</code> - represents no alarm<br/>
	 * <code>AUDIBLE_ALARM</code> - represents audible alarm<br/>
	 * <code>VISUAL_ALARM</code> - represents visual alarm<br/>
	 */
	private int alarmMask;

	/**
	 * Alarm duration <br/>
	 * possible values:
	 * <code>DEFAULT_DURATION</code> - specifies implementation specific alarm duration<br/>
	 * <code>UNLIMITED_DURATION</code> - specifies that alarm is triggered until canceled<br/>
	 * a number of milliseconds - specifies for how long in milliseconds alarm should be triggered<br/>
	 */
	private long duration;

	/**
	 * Alarm mode<br/>
	 * possible values:
	 * <code>MODE_BURGLAR</code> - represents burglar alarm<br/>
	 * <code>MODE_FIRE</code> - represents fire alarm<br/>
	 * <code>MODE_SMOKE</code> - represents smoke alarm<br/>
	 * <code>MODE_FLOOD</code> - represents flood alarm<br/>
	 * <code>MODE_CO2</code> - represents CO2 alarm<br/>
	 * <code>MODE_GAS</code> - represents gas alarm<br/>
	 * <code>MODE_EMERGENCY</code> - represents emergency alarm<br/>
	 */
	private int alarmMode;

	/**
	 * Audible alarm level <br/>
	 * possible values:
	 * <code>LEVEL_LOW</code> - specifies low audible alarm level<br/>
	 * <code>LEVEL_MEDIUM</code> - specifies medium audible alarm level<br/>
	 * <code>LEVEL_HIGH</code> - specifies high audible alarm level<br/>
	 * <code>LEVEL_VERY_HIGH</code> - specifies very high audible alarm level<br/>
	 */
	private int audibleAlarmLevel;

	/**
	 * Visual alarm level <br/>
	 * possible values:
	 * <code>LEVEL_LOW</code> - specifies low visual alarm level<br/>
	 * <code>LEVEL_MEDIUM</code> - specifies medium visual alarm level<br/>
	 * <code>LEVEL_HIGH</code> - specifies high visual alarm level<br/>
	 * <code>LEVEL_VERY_HIGH</code> - specifies very high visual alarm level<br/>
	 */
	private int visualAlarmLevel;

	/**
	 * Default constructor
	 */
	public AlarmSettings() {
	}

	/**
	 * Creates an AlarmSettings instance by given parameters.
	 *
	 * @param alarmMask - the type of alarm
	 * @param alarmMode - the type of emergency action
	 * @param duration - duration of the alarm
	 * @param audibleAlarmLevel - audible alarm level
	 * @param visualAlarmLevel - visual alarm level
	 */
	public AlarmSettings(int alarmMask, int alarmMode, long duration, int audibleAlarmLevel,
								 int visualAlarmLevel) {
		this.alarmMask = alarmMask;
		this.alarmMode = alarmMode;
		this.duration = duration;
		this.audibleAlarmLevel = audibleAlarmLevel;
		this.visualAlarmLevel = visualAlarmLevel;
	}

	/**
	 * Returns the alarm mask. The value represents the type of the alarm.
	 *
	 * @return the alarm mask.
	 */
	public int getAlarmMask() {
		return alarmMask;
	}

	/**
	 * The duration of the alarm.
	 *
	 * @return the duration as long value.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Returns the alarm mode. The value represents the type of emergency event, 
	 * like fire, burglary, flooding and etc.
	 *
	 * @return the alarm mode.
	 */
	public int getAlarmMode() {
		return alarmMode;
	}

	/**
	 * Returns the level of the audible alarm.
	 *
	 * @return the level of the audible alarm.
	 */
	public int getAudibleAlarmLevel() {
		return audibleAlarmLevel;
	}

	/**
	 * Returns the level of the visual alarm.
	 * 
	 * @return  the level of the visual alarm.
	 */
	public int getVisualAlarmLevel() {
		return visualAlarmLevel;
	}

	/**
	 * Sets the new value for the alarm mask, representing the type of the alarm.
	 *
	 * @param alarmMask  - new value for the alarm mask.
	 */
	public void setAlarmMask(int alarmMask) {
		this.alarmMask = alarmMask;
	}

	/**
	 * Sets the new value for the alarm mode, indicating the type of the emergency
	 * event.
	 *
	 * @param alarmMode  - new value for the alarm mode.
	 */
	public void setAlarmMode(int alarmMode) {
		this.alarmMode = alarmMode;
	}

	/**
	 * Sets the new value of the duration of the alarm.
	 *
	 * @param duration  - the new value of the duration represented as long value.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Sets the new value of the audible alarm level. 
	 *
	 * @param audibleAlarmLevel  - new value for the level of the audible alarm.
	 */
	public void setAudibleAlarmLevel(int audibleAlarmLevel) {
		this.audibleAlarmLevel = audibleAlarmLevel;
	}

	/**
	 * Sets the new value of the visual alarm level.
	 *
	 * @param visualAlarmLevel  - new value for the visual alarm level.
	 */
	public void setVisualAlarmLevel(int visualAlarmLevel) {
		this.visualAlarmLevel = visualAlarmLevel;
	}

	/** 
	 * Compares this object with the specified object for order.  Returns a negative integer, 
	 * zero, or a positive integer as these settings are less than, equal to, or greater 
	 * than the specified object.
	 *
	 * <p>1. If <code>obj</code> is an instance of <code>AlarmSettings</code>, the alarm masks
	 * are compared first. If they are equal and not <code>NO_ALARM</code>, the audible alarm
	 * levels are compared when the mask of <code>obj</code> contains <code>AUDIBLE_ALARM</code>,
	 * the visual alarm levels when it contains <code>VISUAL_ALARM</code>, then the durations
	 * and at last the alarm modes.</p>
	 *
	 * <p>2. If <code>obj</code> is an instance of <code>String</code>, it is compared as an
	 * alarm mask when it holds an integer, otherwise as a duration.</p>
	 *
	 * <p>3. If <code>obj</code> is an instance of <code>Integer</code>, it is compared as an
	 * alarm mask; if it is an instance of <code>Long</code>, it is compared as a duration.</p>
	 *
	 * <p>4. If <code>obj</code> is an instance of <code>Map</code>, the values of its
	 * "alarmMask", "audibleAlarmLevel", "visualAlarmLevel", "duration" and "alarmMode" keys
	 * (matched ignoring case) are compared in iteration order until a difference is found.
	 * When the alarm mask of this instance is <code>NO_ALARM</code>, the result of the
	 * mask comparison is returned at once.</p>
	 *
	 * <p>5. In all the other cases the number 1 is returned.</p>
	 *   
	 * @param obj - the Object to be compared.
	 * 
	 * @return a negative Integer, zero, or a positive Integer as this 
	 *		   object is less than, equal to, or greater than the specified object. 
	 */  
	public int compareTo(Object obj) {
		if (obj instanceof AlarmSettings) {
			return compareAlarmSettings((AlarmSettings) obj);
		} else if (obj instanceof String) {
			return compareStringObject(obj);
		} else if (obj instanceof Integer) {
			return compareMaskObject(obj);
	 	} else if (obj instanceof Long) {
			return compareDurationObject(obj);
		} else if (obj instanceof Map) {
			return compareSettingsProperties((Map) obj);
		}

		// Any other class, including null, ranks these settings above obj.
		return 1;
	}

	/**
	 * Compares two instances of AlarmSettings.
	 * @param a - the new instance of AlarmSettings to be compared with the current one.
	 *
	 * @return -1, 0 or 1 depending if the current instance of AlarmSettings is less, 
	 *  equal to or greater then the AlarmSettings instance to be compared. 
	 */
	private int compareAlarmSettings(AlarmSettings a) {
		int aSettings = a.getAlarmMask();
		int mask = compareMask(aSettings);

		// Different masks settle the order. Two NO_ALARM settings are equal regardless of their
		// levels, duration and mode.
		if (mask != 0 || alarmMask == NO_ALARM)
			return mask;

		// compare the settings of active alarms
		if ((aSettings & AUDIBLE_ALARM) == AUDIBLE_ALARM) {
			mask = compareIntValues(audibleAlarmLevel, a.getAudibleAlarmLevel());

			if (mask != 0)
				return mask;
		}

		if ((aSettings & VISUAL_ALARM) == VISUAL_ALARM) {
			mask = compareIntValues(visualAlarmLevel, a.getVisualAlarmLevel());
			if (mask != 0)
				return mask;
		}

		// Duration is compared before mode, and the mode decides only when the durations are
		// equal.
		mask = compareDuration(a.getDuration());

		if (mask == 0) {
			int m = a.getAlarmMode();

			if (alarmMode < m)
				return -1;
			if (alarmMode > m)
				return 1;
			return 0;
		}

		return mask;
	}

	/**
	 * Compares the current instance with a String, which holds either an alarm mask
	 * or, if it is not an integer, a duration.
	 * @param obj - the String instance which contains the alarm mask or the duration.
	 *
	 * @return -1, 0 or 1 depending if the current instance of AlarmSettings is less,
	 * equal to or greater then the AlarmSettings instance to be compared.
	 */
	private int compareStringObject(Object obj) {
		Integer i;

		try {
			// Any string that parses as an int is taken as a mask, so "2" and even "5000" are
			// compared with alarmMask. Only a numeric string outside int range, such as
			// "5000000000", reaches the duration comparison. Any other text gives -1 there.
			i = new Integer(getStringValue(obj));
			return compareMaskObject(i);
		} catch (NumberFormatException ex) {
			return compareDurationObject(obj);
		}
	}

	/**
	 * Compares the properties of the current instance to the properties defined in the Map.
	 *
	 * @param settingsProperties - the properties of the AlarmSettings instance to be compared with the settings of this instance.
	 *
	 * @return -1, 0 and 1 depending of this instance is less, equal or
	 * 			greater then the instance, defined by the settings properties map.
	 */
	private int compareSettingsProperties(Map settingsProperties) {
		int mask = 0;

		Set s = settingsProperties.entrySet();
		Iterator i = s.iterator();
		// The loop stops at the first nonzero difference, so the map's iteration order sets the
		// priority of its keys. Unknown keys are skipped, and an empty map compares equal.
		while (i.hasNext() && mask == 0) {
			Map.Entry e = (Map.Entry) i.next();
			String s1 = getStringValue(e.getKey());

			if ("alarmMask".equalsIgnoreCase(s1)) {
				mask = compareMaskObject(e.getValue());

				// When this mask is NO_ALARM, the mask result is final even if it is 0, and later
				// keys are not looked at. Keys iterated before alarmMask may already have been
				// compared and found equal.
				if (alarmMask == NO_ALARM)
					return mask;
			} else if ("audibleAlarmLevel".equalsIgnoreCase(s1)) {
				mask = compareInteger(audibleAlarmLevel, e.getValue());
			} else if ("visualAlarmLevel".equalsIgnoreCase(s1)) {
				mask = compareInteger(visualAlarmLevel, e.getValue());
			} else if ("duration".equalsIgnoreCase(s1)) {
				mask = compareDurationObject(e.getValue());
			} else if ("alarmMode".equalsIgnoreCase(s1)) {
				mask = compareInteger(alarmMode, e.getValue());
			}
		}

		return mask;
	}

	/**
	 * Compares the Object representing the mask to the current instance.
	 * The mask Object is represented as a Number or as a String.
	 *
	 * @param obj - an Object that holds the value for the mask to be compared.
	 *
	 * @return -1, 0 or 1 depending if the current instance of AlarmSettings is less,
	 * equal to or greater then the AlarmSettings instance to be compared.
	 */
	private int compareMaskObject(Object obj) {
		// A null value counts as equal, so a key mapped to null does not affect the result.
		if (obj == null)
			return 0;

		int mask;
		// intValue truncates, so a Double 2.7 is taken as mask 2.
		if (obj instanceof Number)
			mask = ((Number)obj).intValue();
		else if (obj instanceof String) {
			try {
				mask = new Integer(getStringValue(obj)).intValue();
			} catch (NumberFormatException ex) {
				// Text that is not an int, and any type other than Number or String, counts as
				// this mask being less.
				return -1;
			}
		} else
			return -1;

		return compareMask(mask);
	}

	/**
	 * Compares the alarm mask of the AlarmSettings instance with the current mask value.
	 *
	 * @param aMask - the mask value of the AlarmSettings instance to be compared with the current one.
	 *
	 * @return -1, 0 or 1 depending if the current AlarmSettings instance is less, equal or
	 * 		greater then the alarm mask, defined by the argument.
	 */
	private int compareMask(int aMask) {
		if (aMask == alarmMask)
				return 0;

		// Every nonzero mask ranks above NO_ALARM.
		if (aMask == 0)
				return 1;

		// The resulting order is NO_ALARM 0 < VISUAL 2 < AUDIBLE 1 < 3 < higher masks. Audible
		// alone outranks visual alone, and visual alone is below every other active mask.
		switch (alarmMask) {
			case NO_ALARM:
				return -1;
			case (AUDIBLE_ALARM):
				return (aMask == VISUAL_ALARM) ? 1 : -1;
			case (VISUAL_ALARM):
				return -1;
		}

		// Masks above 2 rank by numeric value, so 3 against 1 gives 1.
		return (alarmMask > aMask) ? 1 : -1;
	}

	/**
	 * Compares the given integer value with the Object representing an integer value.
	 *
	 * @param level - the level value to be compared with the current one.
	 * @param obj - an Object that holds the value to be compared with the given one.
	 *
	 * @return -1, 0 or 1 depending if the given value is less, equal or greater then the value, defined by the Object.
	 */
	private static int compareInteger(int level, Object obj) {
		// As with masks, null compares equal, and text that is not an int or a value of another
		// type gives -1.
		if (obj == null)
			return 0;

		int aSettings;

		if (obj instanceof Number)
			aSettings = ((Number)obj).intValue();
		else if (obj instanceof String) {
			try {
				aSettings = new Integer(getStringValue(obj)).intValue();
			} catch (NumberFormatException ex) {
				return -1;
			}
		} else
			return -1;

		return compareIntValues(level, aSettings);
	}

	/**
	 * Compares the two integer values.
	 *
	 * @param level - the first integer value, which will be compared with the second one.
	 * @param aSettings - the second integer value, which will be compared with the first one.
	 *
	 * @return -1, 0 or 1 depending if the first value is less, equal or greater then the second.
	 */
	private static int compareIntValues(int level, int aSettings) {
		if (level < aSettings) {
			return -1;
		}

		if (level > aSettings)
			return 1;
		return 0;
	}

	/**
	 * Compares the Object representing the duration of the alarm to the current alarm duration.
	 * The duration of the alarm Object is represented as a Number or as a String.
	 *
	 * @param obj - an Object that holds the duration of the alarm.
	 *
	 * @return -1, 0 or 1 depending if the current AlarmSettings' duration is less,
	 * equal to or greater then the duration of the AlarmSettings instance to be compared.
	 */
	private int compareDurationObject(Object obj) {
		long aDuration;

		if (obj == null)
			return 0;

		if (obj instanceof Number) {
			// longValue truncates a fractional value, so 1500.9 becomes 1500 ms.
			aDuration = ((Number)obj).longValue();
		} else if (obj instanceof String) {
			try {
				aDuration = new Long(getStringValue(obj)).longValue();
			} catch (NumberFormatException ex) {
				return -1;
			}
		} else
			return -1;

		return compareDuration(aDuration);
	}

	/**
	 * Compares the given duration of an alarm with the current alarm duration.
	 *
	 * @param aDuration - the duration value to be compared with the current alarm duration.
	 *
	 * @return -1, 0 or 1 depending if the current alarm duration is less, equal or
	 * 		greater then the duration, defined by the argument.
	 */
	private int compareDuration(long aDuration) {
		// The order of these checks gives DEFAULT_DURATION < any finite duration <
		// UNLIMITED_DURATION. The special values of this instance are tested before those of the
		// argument, so UNLIMITED against DEFAULT gives 1 and the reverse gives -1.
		if (aDuration == duration)
			return 0;

		if (duration == UNLIMITED_DURATION)
			return 1;

		if (duration == DEFAULT_DURATION)
			return -1;

		if (aDuration == UNLIMITED_DURATION)
			return -1;

		if (aDuration == DEFAULT_DURATION)
			return 1;

		// Finite durations compare by milliseconds, so 5000 against 2000 gives 1.
		return (duration > aDuration) ? 1 : -1;
	}

	/**
	 * Returns String representation for the given object.
	 *
	 * @param obj - the object to get String representation for.
	 *
	 * @return the String representation for the specified object.
	 */
	private static String getStringValue(Object obj) {
		if (obj == null)
				return null;

		// Trimming lets " 2 " parse as 2, because new Integer and new Long reject surrounding
		// spaces.
		return obj.toString().trim();
	}

	 /** 
	 * Returns true if and only if the object represents the same settings as this
	 * AlarmSettings object.
	 * 
	 * <p>1. If <code>obj</code> is an instance of <code>AlarmSettings</code>, <code>String</code>,
	 * <code>Integer</code>, <code>Long</code> or <code>Map</code>, the result is the same as
	 * <code>compareTo(obj) == 0</code>.</p>
	 *
	 * <p>2. In all the other cases the equals method returns false.</p>
	 *
	 * @param obj - the object with which to compare.
	 *     
	 * @return true if this AlarmSettings object is the same as the obj argument; false 
	 *			 otherwise.
	 */  
	public boolean equals(Object obj) {
		// Equality follows compareTo for the same accepted types, so any two settings with mask
		// NO_ALARM are equal.
		if (obj instanceof AlarmSettings) {
			return compareAlarmSettings((AlarmSettings) obj) == 0;
		} else if (obj instanceof String) {
			return compareStringObject(obj) == 0;
		} else if (obj instanceof Integer) {
			return compareMaskObject(obj) == 0;
	 	} else if (obj instanceof Long) {
				return compareDurationObject(obj) == 0;
		} else if (obj instanceof Map) {
			return compareSettingsProperties((Map) obj) == 0;
		}

		return false;
	}
}
