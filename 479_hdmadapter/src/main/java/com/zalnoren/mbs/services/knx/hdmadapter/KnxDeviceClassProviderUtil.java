/*
 * Helpers shared by the KNX device class providers for turning a property's string value into a
 * typed value, checking it against a datapoint type's numeric range, and keeping per-property
 * metadata keys in a configuration map in step with a datapoint type. Each property owns six
 * derived keys built from the suffix constants. getDatapointProperties lists them,
 * updateDatapointProperties fills them from DatapointTypeMetadata, and removeDatapointProperties
 * drops them. setProperty and unsetProperty keep a shadow copy under an underscore-prefixed key,
 * so a value taken out of the map can be put back later.
 */
package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.dpt.DatapointTypeMetadata;

import java.util.Map;

public final class KnxDeviceClassProviderUtil {
	
	public static final String DP_VALUE_NONE = "*None";
	/**
	 * Placeholder that updateDatapointProperties writes into all six metadata keys before
	 * overwriting those the metadata can fill.
	 */
	public static final String PROP_VALUE_NONE = "";
	
	public static final String SUFFIX_MIN_RAW = "_min_raw";
	public static final String SUFFIX_MAX_RAW = "_max_raw";
	public static final String SUFFIX_MIN_DISPLAY = "_min_display";
	public static final String SUFFIX_MAX_DISPLAY = "_max_display";
	public static final String SUFFIX_ENUM = "_enum";
	public static final String SUFFIX_UNIT = "_unit";
	
	/**
	 * The providers only look for the letter 'W' in these strings: FLAGS_READ_ONLY makes
	 * matchDatapoint require an enabled datapoint, and the other two require a write-enabled one.
	 */
	public static final String FLAGS_READ_ONLY = "CRT";
	public static final String FLAGS_WRITE_ONLY = "CWTU";
	public static final String FLAGS_READ_WRITE = "CRWTU";
	
	private KnxDeviceClassProviderUtil() {}
	
	/**
	 * Keeps the text before the first underscore, so "temp_min_raw" gives "dp_temp". An id without
	 * an underscore makes indexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getDatapointName(String propertyId) {
		return "dp_" + propertyId.substring(0, propertyId.indexOf('_'));
	}
	
	/**
	 * Without a type the string is returned untouched. With a type, the range check runs first and
	 * can throw IllegalArgumentException before any parsing happens.
	 */
	public static Object getDatapointPropertyValue(DatapointType datapointType, String propertyId, String propertyValue) {
		if (datapointType != null) {
			checkPropertyValueRange(datapointType, propertyValue);
			return parsePropertyValue(propertyValue, datapointType.getJavaClass());
		}
		
		return propertyValue;
	}
	
	/**
	 * The check runs only when the metadata gives both a minimum and a maximum, and both bounds
	 * are inclusive. The value is read with Double.valueOf even for integer types, so with range
	 * [0, 255] "255" passes, "256" throws IllegalArgumentException, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static void checkPropertyValueRange(DatapointType datapointType, String propertyValue) {
		DatapointTypeMetadata metadata = getRawMetadata(datapointType);
		if (metadata != null) {
			Number max = metadata.getMaxValue();
			Number min = metadata.getMinValue();
			if ((min != null) && (max != null)) {
				double propertyNumber = Double.valueOf(propertyValue).doubleValue();
				if ((propertyNumber < min.doubleValue()) || (propertyNumber > max.doubleValue())) {
					throw new IllegalArgumentException("Invalid value: " + propertyValue + " for range [ " + min + ", " + max + "].");
				}
			}
		}
	}
	
	/**
	 * Uses the type's own metadata when its Java class is Double or its minor number equals (byte)
	 * -1. Otherwise it uses the metadata of the type looked up by the major number alone.
	 */
	private static DatapointTypeMetadata getRawMetadata(DatapointType datapointType) {
		return (datapointType.getJavaClass() == Double.class || datapointType.getMinorNumber() == (byte) -1) ?
				DatapointTypeMetadata.getMetadata(datapointType) :
				DatapointTypeMetadata.getMetadata(DatapointType.getDatapointType(datapointType.getMajorNumber()));
	}
	
	/**
	 * Integer and Long go through decode, so "0x1F" and "#1F" give 31, and a leading zero makes
	 * "010" octal 8. Classes not listed here are parsed by the configtree object factory under
	 * that factory's type name for the class.
	 */
	public static Object parsePropertyValue(String propertyValue, Class<?> javaClass) {
		if (javaClass == String.class) {
			return propertyValue;
			
		} else if (javaClass == Boolean.class) {
			return (DPTUtility.booleanValue(propertyValue) ? Boolean.TRUE : Boolean.FALSE);
			
		} else if (javaClass == Integer.class) {
			return Integer.decode(propertyValue);
			
		} else if (javaClass == Long.class) {
			return Long.decode(propertyValue);
			
		} else if (javaClass == Double.class) {
			return Double.valueOf(propertyValue);
		}
		
		ObjectFactory objectFactory = ConfigUtils.getObjectFactory(javaClass);
		return objectFactory.parse(propertyValue, objectFactory.getTypeName(javaClass));
	}
	
	/**
	 * Key order is fixed as raw min, raw max, display min, display max, enum, unit; for example
	 * "level" gives "level_min_raw" first and "level_unit" last.
	 */
	public static String[] getDatapointProperties(String property) {
		String[] result = new String[6];
		int index = 0;
		
		result[index++] = property + SUFFIX_MIN_RAW;
		result[index++] = property + SUFFIX_MAX_RAW;
		result[index++] = property + SUFFIX_MIN_DISPLAY;
		result[index++] = property + SUFFIX_MAX_DISPLAY;
		result[index++] = property + SUFFIX_ENUM;
		result[index++] = property + SUFFIX_UNIT;
		
		return result;
	}
	
	/**
	 * Holds the first property's six keys at indexes 0 to 5 and the second's at 6 to 11, each in
	 * the single-property order.
	 */
	public static String[] getDatapointProperties(String property1, String property2) {
		String[] result = new String[12];
		int index = 0;
		
		result[index++] = property1 + SUFFIX_MIN_RAW;
		result[index++] = property1 + SUFFIX_MAX_RAW;
		result[index++] = property1 + SUFFIX_MIN_DISPLAY;
		result[index++] = property1 + SUFFIX_MAX_DISPLAY;
		result[index++] = property1 + SUFFIX_ENUM;
		result[index++] = property1 + SUFFIX_UNIT;
		
		result[index++] = property2 + SUFFIX_MIN_RAW;
		result[index++] = property2 + SUFFIX_MAX_RAW;
		result[index++] = property2 + SUFFIX_MIN_DISPLAY;
		result[index++] = property2 + SUFFIX_MAX_DISPLAY;
		result[index++] = property2 + SUFFIX_ENUM;
		result[index++] = property2 + SUFFIX_UNIT;
		
		return result;
	}
	
	/**
	 * Keys that are absent are simply skipped by Map.remove.
	 */
	public static void removeDatapointProperties(Map<String, Object> configuration, String property) {
		configuration.remove(property + SUFFIX_MIN_RAW);
		configuration.remove(property + SUFFIX_MAX_RAW);
		configuration.remove(property + SUFFIX_MIN_DISPLAY);
		configuration.remove(property + SUFFIX_MAX_DISPLAY);
		configuration.remove(property + SUFFIX_ENUM);
		configuration.remove(property + SUFFIX_UNIT);
	}
	
	/**
	 * Restores the value cached under "_" + property, or defValue if none is cached, and writes it
	 * to both keys. It returns true when the previous value was missing or different. For example,
	 * cache 5 and current 3 gives true, while cache 5 and current 5 gives false.
	 */
	public static boolean setProperty(Map<String, Object> configuration, String property, Object defValue) {
		String propertyCache = "_" + property;
		
		Object isSet;
		if ((isSet = configuration.get(propertyCache)) == null) {
			isSet = defValue;
		}
		
		Object value =
			configuration.put(property, isSet);
		
		configuration.put(propertyCache, isSet);
		
		return ((value == null) || !value.equals(isSet));
	}
	
	/**
	 * Moves a non-null value to "_" + property so a later setProperty brings it back. It returns
	 * false, and leaves any existing cache alone, when the property held nothing.
	 */
	public static boolean unsetProperty(Map<String, Object> configuration, String property) {
		Object isSet = configuration.get(property);
		configuration.remove(property);
		if (isSet != null) {
			String propertyCache = "_" + property;
			configuration.put(propertyCache, isSet);
		}
		
		return (isSet != null);
	}
	
	public static void updateDatapointProperties(Map<String, Object> configuration, String property, DatapointType dataPointType) {
		if (dataPointType == null) {
			removeDatapointProperties(configuration, property);
			
		} else {
			DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(dataPointType);
			
			// Resetting all six keys first means values left from an earlier type never survive a
			// type change.
			configuration.put(property + SUFFIX_MIN_RAW, PROP_VALUE_NONE);
			configuration.put(property + SUFFIX_MAX_RAW, PROP_VALUE_NONE);
			configuration.put(property + SUFFIX_MIN_DISPLAY, PROP_VALUE_NONE);
			configuration.put(property + SUFFIX_MAX_DISPLAY, PROP_VALUE_NONE);
			configuration.put(property + SUFFIX_ENUM, PROP_VALUE_NONE);
			configuration.put(property + SUFFIX_UNIT, PROP_VALUE_NONE);
			
			if (metadata != null) {
				Object value = null;
				boolean hasMinMax = false;
				if ((value = metadata.getMinValue()) != null) {
					configuration.put(property + SUFFIX_MIN_DISPLAY, value);
					hasMinMax = true;
				}
				
				if ((value = metadata.getMaxValue()) != null) {
					configuration.put(property + SUFFIX_MAX_DISPLAY, value);
					hasMinMax = true;
				}
				
				// Raw bounds are filled only when a display bound exists, and they come from
				// getRawMetadata, which may be the major type's metadata rather than this
				// subtype's.
				if (hasMinMax) {
					DatapointTypeMetadata metadata0 = getRawMetadata(dataPointType);
					if ((value = metadata0.getMinValue()) != null) {
						configuration.put(property + SUFFIX_MIN_RAW, value);
					}
					if ((value = metadata0.getMaxValue()) != null) {
						configuration.put(property + SUFFIX_MAX_RAW, value);
					}
				}
				
				if ((value = metadata.getUnit()) != null) {
					configuration.put(property + SUFFIX_UNIT, value);
				}
				
				if ((value = metadata.getEnumValues()) != null) {
					// Enum values are stored as their toString text, not as the object itself.
					configuration.put(property + SUFFIX_ENUM, value.toString());
				}
			}
		}
	}
}
