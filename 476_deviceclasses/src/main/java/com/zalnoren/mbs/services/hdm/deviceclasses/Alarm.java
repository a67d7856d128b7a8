package com.zalnoren.mbs.services.hdm.deviceclasses;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Alarm class represents an alarm. This class uses only the
 * alarm type and severity to compare alarms.
 * 
 * @see com.zalnoren.mbs.services.hdm.deviceclasses.AlarmSensor
 * @see com.zalnoren.mbs.services.hdm.deviceclasses.AlarmActuator
 * 
 */
@Deprecated
public class Alarm implements Comparable {
	/**
	 * The type of the alarm.
	 */
	private String type;

	/**
	 * The severity of the alarm.
	 */
	private String severity;

	/**
	 * Creates an Alarm instance by given alarm type and severity.
	 *
	 * @param type		  - the alarm type as String.
	 * @param severity	  - the severity of the alarm as String.
	 */
	public Alarm(String type, String severity) {
		this.type = type;
		this.severity = severity;
	}

	/**
	 * Returns the alarm type.
	 *
	 * @return {@link java.lang.String} object representing the alarm type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the severity of the alarm.
	 *
	 * @return {@link java.lang.String} object representing the severity of alarm.
	 */
	public String getSeverity() {
		return severity;
	}

	/** 
	 * Compares the specified object with this alarm for order. Returns a negative integer, 
	 * zero, or a positive integer as this alarm is less than, equal to, or greater 
	 * than the specified object.
	 *
	 * <p>Type and severity are compared as trimmed strings, ignoring case.</p>
	 *
	 * <p>1. If <code>obj</code> is an instance of <code>Alarm</code>, its type is compared
	 * first and, if equal, its severity. A null type or severity of <code>obj</code> is skipped.</p>
	 *
	 * <p>2. If <code>obj</code> is an instance of <code>String</code>, it is compared with the type only.</p>
	 *  
	 * <p>3. If <code>obj</code> is an instance of <code>Map</code>, the values of its "type" and
	 * "severity" keys (matched ignoring case) are compared in iteration order until a
	 * difference is found.</p>
	 *
	 * <p>4. In all the other cases, the object <code>obj</code> is considered greater than this one.</p>
	 *   
	 * @param obj - the Object to be compared.
	 * 
	 * @return a negative Integer, zero, or a positive Integer as this 
	 *		   object is less than, equal to, or greater than the specified object. 
	 */  
	 public int compareTo(Object obj) {
	    if (obj instanceof Alarm) {
		   Alarm a = (Alarm) obj;
		   // A null type on the other alarm skips the type step and a null severity skips the
		   // severity step, so Alarm(null, null) as the argument compares equal to every alarm.
		   return compareAlarmProperties(a.getType(), a.getSeverity());
	    } else if (obj instanceof String) {
		   // A String names only a type, so " FIRE " against Alarm("fire", "high") gives 0
		   // whatever the severity.
		   return compareAlarmProperties(obj, null);
	    } else if (obj instanceof Map) {
			return compareAlarmProperties((Map) obj);
		}

		// Any other class, including null, gives a negative result, meaning obj sorts after this
		// alarm.
		return -1;
	 }

	 /**
	  * Compares the properties of the current instance to the properties 
	  * defined in the Map.
	  *
 	  * @param alarmProperties - the properties of the alarm to be compared with the settings of this instance.
	  *
	  * @return -1, 0 and 1 depending of this instance is less, equal or
	  * 			greater then the instance defined by the alarm properties map.
	  */
	 private int compareAlarmProperties(Map alarmProperties) {
	 	int mask = 0;

		Set s = alarmProperties.entrySet();
		Iterator i = s.iterator();
		// The loop stops at the first nonzero difference, so when both keys are present the one
		// iterated first decides. Keys other than type and severity are ignored, and an empty map
		// compares equal.
		while (i.hasNext() && mask == 0) {
			Map.Entry e = (Map.Entry) i.next();
			String s1 = getStringValue(e.getKey());

			if ("type".equalsIgnoreCase(s1)) {
				mask = type.compareToIgnoreCase(getStringValue(e.getValue()));
			} else if ("severity".equalsIgnoreCase(s1)) {
				mask = severity.compareToIgnoreCase(getStringValue(e.getValue()));
			}
		}

		return mask;
	 }

	/** 
	 * Compares the type and the severity of the alarm with the the given Strings.
	 *
	 * @param aType - the type of the alarm to compare as String.
	 * @param aSeverity - the severity of the alarm to compare as String.
	 * @return -1, 0 or 1 depending if this alarm is less, equal or 
	 * 			 greater than the alarm, defined by the given parameters.
	 */
	 private int compareAlarmProperties(Object aType, Object aSeverity) {
		int mask = 0;
		String s1 = getStringValue(aType);
	
		// A null type skips the type step, and the result then rests on the severity alone.
		if (s1 != null) {
			mask = (type == null) ? -1 : type.compareToIgnoreCase(s1);
			if (mask != 0)
				return mask;
		}
		s1 = getStringValue(aSeverity);
		// A null severity counts as a match once the types agree or were skipped.
		if (s1 == null)
			return 0;
		mask = (severity == null) ? -1 : severity.compareToIgnoreCase(s1);
		return mask;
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
		// Values from the other side are trimmed here, so " fire " matches "fire". The fields of
		// this alarm are compared as stored.
		return obj.toString().trim();
	 }

	 /** 
	 * Returns true if and only if the object represents the same alarm as this Alarm object.
	 * 
	 * <p>1. If <code>obj</code> is an instance of <code>Alarm</code>, <code>String</code> or
	 * <code>Map</code>, the result is the same as <code>compareTo(obj) == 0</code>.</p>
	 *
	 * <p>2. In all the other cases the equals method returns false.</p>
	 *
	 * @param obj - the Alarm object with which to compare.
	 *     
	 * @return true if this Alarm object is the same as the obj argument; false 
	 *			 otherwise.
	 */  
	 public boolean equals(Object obj) {
		if (obj instanceof Alarm) {
			Alarm a = (Alarm) obj;
			return compareAlarmProperties(a.getType(), a.getSeverity()) == 0;
		} else if (obj instanceof String) {
			return compareAlarmProperties(obj, null) == 0;
		} else if (obj instanceof Map) {
			return compareAlarmProperties((Map) obj) == 0;
		}

		return false;
	}

	/**
	 * Returns hash code for the Alarm object. This method is defined to get 
	 * object of <code>Alarm</code> class to be mapped properly by 
	 * <code>HashMap</code> and similar classes.
	 *
	 * @return a hash code value for this alarm.
	 */
	public int hashCode() {
		int code = 0;
		// Only the type is hashed, ignoring case, because equals ignores case and treats a null
		// severity as a match. A null type adds nothing.
		String s = getStringValue(type);
		if (s != null) {
			for (int j = 0; j < s.length(); j++)
				code = 31 * code + Character.toLowerCase(Character.toUpperCase(s.charAt(j)));
		}
		return code;
	}
}
