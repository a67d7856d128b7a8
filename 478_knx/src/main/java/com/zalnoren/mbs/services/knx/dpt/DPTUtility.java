package com.zalnoren.mbs.services.knx.dpt;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/**
 * Utility class. It contains methods for constructing DPT using DatapointType
 * and transforming values between raw and processed values.
 * 
 */
public final class DPTUtility {

	/**
	 * Private constructor so no instances of this class are created.
	 */
	private DPTUtility() {

	}

	/**
	 * Constructs a DPT using the specified datapoint type. If the datapoint type
	 * doesn't have its own DPT implementation a generic DPT will be constructed
	 * based only on the major type of the <code>datapointType</code><br>
	 * 
	 * @param datapointType Use this datapoint type to construct the dpt. This is
	 *        required.
	 * @return A concrete dpt, or null if none can be constructed
	 */
	public static DPT constructDPT(DatapointType datapointType) {
		try {
			// The first try uses both the major and the minor number. Any failure falls back to a
			// generic DPT built from the major number only, and null is returned if that fails
			// too.
			return Creator.createDPT(datapointType.getMajorNumber(), datapointType
					.getMinorNumber());
		}
		catch(Exception e) {
			/*
			 * Unable to construct a DPT using both major and minor number of the given
			 * datapoint type -> try create a DPT with only the major number
			 */
			try {
				return Creator.createDPT(datapointType.getMajorNumber());
			}
			catch(Exception e1) {
				return null;
			}
		}
	}

	/**
	 * Returns the min value of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static Number getMinValue(DatapointType datapointType) {
		DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(
				datapointType);
		// Every metadata accessor returns null when no metadata exists for the type.
		return metadata != null ? metadata.getMinValue() : null;
	}

	/**
	 * Returns the max value of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static Number getMaxValue(DatapointType datapointType) {
		DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(
				datapointType);
		return metadata != null ? metadata.getMaxValue() : null;
	}

	/**
	 * Returns the unit of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static String getUnit(DatapointType datapointType) {
		DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(
				datapointType);
		return metadata != null ? metadata.getUnit() : null;
	}

	/**
	 * Returns the supported values of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static Map<String, String> getValues(DatapointType datapointType) {
		DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(
				datapointType);
		return metadata != null ? metadata.getEnumValues() : null;
	}

	/**
	 * Returns the description of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static String getDescription(DatapointType datapointType) {
		DatapointTypeMetadata metadata = DatapointTypeMetadata.getMetadata(
				datapointType);
		return metadata != null ? metadata.getDescription() : null;
	}

	/**
	 * Returns the metadata of the <code>datapointType</code>
	 * 
	 * @param datapointType the datapoint type that represents the majorType and
	 *        minorType
	 */
	public static DatapointTypeMetadata getMetadata(DatapointType datapointType) {
		return DatapointTypeMetadata.getMetadata(datapointType);
	}

	/**
	 * 
	 * @param dpt
	 * @return true if the dpt is a signed number
	 */
	public static boolean isSigned(DatapointType dpt) {
		int major = dpt.getMajorNumber();
		// The signed majors are listed here by hand. A new signed major type has to be added to
		// this list, or it is treated as unsigned.
		return (major == 6) || (major == 8) || (major == 9) || (major == 13)
				|| (major == 14) || (major == 29);
	}

	/**
	 * Compares the specified <code>value1</code> and <code>value2</code> in a
	 * way similar to the {@link Object#equals(Object)} method. The difference is
	 * that this method performs additional type checks and enables comparison
	 * between objects that are created from mixed set of classes, such as
	 * <code>Long</code> to <code>double</code>, <code>String</code> to
	 * <code>Double</code>, <code>Boolean</code> to <code>String</code>, etc. In
	 * addition, if the first object is <code>byte[]</code> and the second is a
	 * <code>Number</code>, this method checks if the first object will return
	 * an array of size 1 and that the there is an element in the array that is
	 * equal to the second <code>Number</code> object
	 * 
	 * @param value1
	 *            an <code>Object</code>
	 * @param value2
	 *            the second <code>Object</code> to compare for equality
	 * @return true if the <code>value1</code> equals the <code>value2</code>
	 *         in the way described above, false otherwise
	 */
	public static boolean equals(Object value1, Object value2) {
		if (value1 == null) {
			return (value2 == null);
		}
		else if (value2 == null) {
			return false;
		}
		// Plain equals is tried first. The cross-type rules below apply only when it fails.
		if (value1.equals(value2)) {
			return true;
		}

		// Handle Boolean values
		// Is the first value a Boolean
		if (value1 instanceof Boolean) {
			// First value is Boolean, but the second not
			if (!(value2 instanceof Boolean)) {
				// Get if the first value is true/false and compare it to the result
				// that will be taken after the second value string is checked for
				// boolean value
				return (((Boolean)value1).booleanValue() == booleanValue(value2
						.toString()));
			}
		}
		// The first value is not boolean
		else {
			// Check if the second is Boolean and the first is not
			if (value2 instanceof Boolean) {
				// Get if the second value is true/false and compare it to the result
				// that will be taken after the first value string is checked for
				// boolean value
				return (((Boolean)value2).booleanValue() == booleanValue(value1
						.toString()));
			}
		}
		// Handle Number values
		if ((value1 instanceof Number) && (value2 instanceof Number)) {
			// Numbers are compared as doubles if either one is floating point or a BigDecimal, and
			// as longs otherwise. So Integer 5 equals Long 5, and 5 equals 5.0.
			return areNumbersEqual((Number)value1, (Number)value2);
		}
		else if ((value1 instanceof Number) && (value2 instanceof String)) {
			return areNumberAndStringEqual((Number)value1, (String)value2);
		}
		else if ((value2 instanceof Number) && (value1 instanceof String)) {
			return areNumberAndStringEqual((Number)value2, (String)value1);
		}
		//handle byte[].
		if (value1 instanceof byte[]) {
			byte[] byteValue1 = (byte[])value1;
			if (value2 instanceof byte[]) {
				return Arrays.equals(byteValue1, (byte[])value2);
			}
			else if (value2 instanceof Number) {
				// A byte array only matches a number when it has exactly one element. The number
				// is narrowed with byteValue, so 256 matches the array {0}.
				return byteValue1.length == 1
						&& byteValue1[0] == ((Number)value2).byteValue();
			}
			else if (value2 instanceof String) {
				double doubleValor2 = doubleValue((String)value2);
				// NaN means the string could not be parsed. Returning early makes the result false
				// in that case.
				if (Double.isNaN(doubleValor2)) {
					return false;
				}
				// The byte is compared as signed, so the string "200" never matches the array
				// {(byte)200}, which holds -56.
				return byteValue1.length == 1 && byteValue1[0] == doubleValor2;
			}
		}
		//if value2 is byte[] and value1 is a number or a string.
		if (value2 instanceof byte[]) {
			byte[] byteValue2 = (byte[])value2;
			if (value1 instanceof Number) {
				return byteValue2.length == 1
						&& byteValue2[0] == ((Number)value1).byteValue();
			}
			else if (value1 instanceof String) {
				double doubleValue1 = doubleValue((String)value1);
				if (Double.isNaN(doubleValue1)) {
					return false;
				}
				return byteValue2.length == 1 && byteValue2[0] == doubleValue1;
			}
		}
		//other types comparison is currently not handled.
		return false;
	}

	/**
	 * @param double1
	 * @param double2
	 * @return true if the two <code>double</code> values are equal, false
	 *         otherwise
	 */
	private static boolean areDoublesEqual(final double double1, final double double2) {
		// The second test makes NaN equal NaN. It also keeps 0.0 equal to -0.0 through the first
		// test.
		return (double1 == double2)
				|| (Double.doubleToLongBits(double1) == Double.doubleToLongBits(double2));
	}

	/**
	 * @param number1 the first <code>Number</code> to compare
	 * @param number2 the second <code>Number</code> to compare
	 * @return true if the first and the second <code>Number</code> are equal,
	 *         false otherwise
	 */
	private static boolean areNumbersEqual(final Number number1, final Number number2) {
		if (isDoubleNumber(number1) || isDoubleNumber(number2)) {
			return areDoublesEqual(number1.doubleValue(), number2.doubleValue());
		}
		return (number1.longValue() == number2.longValue());
	}

	private static boolean isDoubleNumber(Object object) {
		return (object instanceof Double) || (object instanceof Float)
				|| (object instanceof BigDecimal);
	}

	private static boolean areNumberAndStringEqual(Number numberObject,
			String stringObject) {
		if (isDoubleNumber(numberObject)) {
			// An unparseable string turns into NaN, so it can only be equal to a NaN number.
			return areDoublesEqual(numberObject.doubleValue(), doubleValue(
					stringObject));
		}
		try {
			// longValue throws on strings that do not parse, and that is reported as not equal.
			return (numberObject.longValue() == longValue(stringObject));
		}
		catch (Exception e) {
			/*
			 * Occurs when longValue throws exception - the string cannot be transformed
			 * correctly in long
			 */
			return false;
		}

	}

	/**
	 * This method tries to create "processed" value object from raw value object.
	 * The raw value is converted when the provided raw data block is line shaped,
	 * i.e.
	 * 
	 * <pre>
	 * rawVal = (rawMax - rawMin) * a + rawMin
	 * value = (max - min) * a + min
	 * </pre>
	 * 
	 * So<br>
	 * 
	 * <pre>
	 * value = (rawVal - rawMin) * (max - min) / (rawMax - rawMin) + min
	 * </pre>
	 * 
	 * If test fails it just returns the raw value.
	 * 
	 * @param rawVal the raw value to convert
	 * @param rawMinVal the raw value minimum allowed
	 * @param rawMaxVal the raw value maximum allowed
	 * @param minVal the processed minimum allowed
	 * @param maxVal the processed maximum allowed
	 * @return the processed value
	 */
	public static Number fromRawValue(final Number rawVal, final Number rawMinVal,
			final Number rawMaxVal, final Number minVal, final Number maxVal) {
		double rmin = rawMinVal.doubleValue();
		double rmax = rawMaxVal.doubleValue();
		double min = minVal.doubleValue();
		double max = maxVal.doubleValue();
		// The limits are also checked as floats, so double limits beyond the float range (they
		// become infinite) leave the value unconverted.
		if (isLimitValueInvalid(rmin) || isLimitValueInvalid(min)
				|| isLimitValueInvalid(rmax) || isLimitValueInvalid(max)
				|| isLimitValueInvalid(rawMinVal.floatValue())
				|| isLimitValueInvalid(minVal.floatValue())
				|| isLimitValueInvalid(rawMaxVal.floatValue())
				|| isLimitValueInvalid(maxVal.floatValue())) {
			return rawVal; // invalid values can not be changed.
		}
		else if (rmin <= -Float.MAX_VALUE || min <= -Float.MAX_VALUE
				|| rmax >= Float.MAX_VALUE || max >= Float.MAX_VALUE) {
			return rawVal; //min/max values cannot be changed.
		}
		BigDecimal v = toBigDecimal(rawVal);
		BigDecimal rmin1 = toBigDecimal(rawMinVal);
		BigDecimal rmax1 = toBigDecimal(rawMaxVal);
		// Raw values outside the raw range are clamped to the processed limits. The caller's own
		// limit object is returned, not a Double.
		if (v.compareTo(rmin1) < 0) {
			return minVal;
		}
		else if (v.compareTo(rmax1) > 0) {
			return maxVal;
		}

		BigDecimal min1 = toBigDecimal(minVal);
		BigDecimal max1 = toBigDecimal(maxVal);

		//now try to transform it into processed value

		BigDecimal rdiff = rmax1.subtract(rmin1);
		BigDecimal diff = max1.subtract(min1);
		// With equal spans the mapping is a pure offset, so it needs no division.
		if (rdiff.equals(diff)) {
			v = v.subtract(rmin1).add(min1);
		}
		else {
			// The result is rounded to 34 decimal digits, half-even. For example, with raw 0..255
			// and processed 0..100, a raw value of 51 gives 20.0. If the spans differ and the raw
			// span is zero, this divides by zero.
			v = v.subtract(rmin1).multiply(diff).divide(rdiff, 34, BigDecimal.ROUND_HALF_EVEN)
					.add(min1);
		}
		// Rounding can drift slightly past the limits, so the result is clamped again.
		if (v.compareTo(min1) < 0) {
			return minVal;
		}
		else if (v.compareTo(max1) > 0) {
			return maxVal;
		}
		// In-range results always come back as a Double, whatever the input type was.
		return new Double(v.doubleValue());
	}

	/**
	 * This method is the reverse to
	 * {@link #fromRawValue(Number, Number, Number, Number, Number)} method. A
	 * linear relation model is used. This means:
	 * 
	 * <pre>
	 * value = (max - min) * a + min
	 * rawVal = (rawMax - rawMin) * a + rawMin
	 * So
	 * rawVal = (value - min) * (rawMax - rawMin) / (max - min) + rawMin
	 * </pre>
	 * 
	 * @param val the value to transform
	 * @param rawMinVal the raw value minimum allowed
	 * @param rawMaxVal the raw value maximum allowed
	 * @param minVal the processed minimum allowed
	 * @param maxVal the processed maximum allowed
	 * @return the resulting raw value (if this can not be achieved correctly -
	 *         then return the given value)
	 */
	public static Number toRawValue(final Number val, final Number rawMinVal,
			final Number rawMaxVal, final Number minVal, final Number maxVal) {
		double rmin = rawMinVal.doubleValue();
		double rmax = rawMaxVal.doubleValue();
		double min = minVal.doubleValue();
		double max = maxVal.doubleValue();
		if (isLimitValueInvalid(rmin) || isLimitValueInvalid(min)
				|| isLimitValueInvalid(rmax) || isLimitValueInvalid(max)
				|| isLimitValueInvalid(rawMinVal.floatValue())
				|| isLimitValueInvalid(minVal.floatValue())
				|| isLimitValueInvalid(rawMaxVal.floatValue())
				|| isLimitValueInvalid(maxVal.floatValue())) {
			return val; // invalid values can not be changed.
		}
		else if (rmin <= -Float.MAX_VALUE || min <= -Float.MAX_VALUE
				|| rmax >= Float.MAX_VALUE || max >= Float.MAX_VALUE) {
			return val; //min/max values cannot be changed.
		}
		BigDecimal v = toBigDecimal(val);
		BigDecimal min1 = toBigDecimal(minVal);
		BigDecimal max1 = toBigDecimal(maxVal);
		// Values outside the processed range are clamped to the caller's raw limit objects.
		if (v.compareTo(min1) < 0) {
			return rawMinVal;
		}
		else if (v.compareTo(max1) > 0) {
			return rawMaxVal;
		}

		//now transform it to raw value

		BigDecimal rmin1 = toBigDecimal(rawMinVal);
		BigDecimal rmax1 = toBigDecimal(rawMaxVal);
		BigDecimal rdiff = rmax1.subtract(rmin1);
		BigDecimal diff = max1.subtract(min1);
		if (rdiff.equals(diff)) {
			v = v.subtract(min1).add(rmin1);
		}
		else {
			// For example, with processed 0..100 and raw 0..255, the value 20 gives 51.0. A zero
			// processed span with a different raw span divides by zero.
			v = v.subtract(min1).multiply(rdiff).divide(diff, 34, BigDecimal.ROUND_HALF_EVEN)
					.add(rmin1);
		}

		if (v.compareTo(rmin1) < 0) {
			return rawMinVal;
		}
		else if (v.compareTo(rmax1) > 0) {
			return rawMaxVal;
		}
		return new Double(v.doubleValue());
	}

	/**
	 * Create a {@link BigDecimal} object from the provided {@link Number} object.
	 * 
	 * @param number the instance to transform
	 * @return the result transformed into a BigDecimal
	 */
	private static BigDecimal toBigDecimal(final Number number) {
		// The number's string form is used, so a Double 0.1 becomes exactly 0.1 rather than its
		// binary expansion.
		return (number instanceof BigDecimal) ? (BigDecimal)number : new BigDecimal(
				number.toString());
	}

	private static boolean isLimitValueInvalid(double limitValue) {
		return Double.isInfinite(limitValue) || Double.isNaN(limitValue);
	}

	private static boolean isLimitValueInvalid(float limitValue) {
		return Float.isInfinite(limitValue) || Float.isNaN(limitValue);
	}

	public static boolean booleanValue(String v) {
		if (v == null)
			return false;
		v = v.trim();
		if (v.length() == 0)
			return false;
		// Only "true" or "yes" (in any case), or a nonzero integer, are true. Everything else,
		// including "on" and "1.0", is false.
		if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v))
			return true;
		try {
			int x = Integer.parseInt(v);
			return (x != 0);
		}
		catch (Exception e) {
			// ignore
		}

		return false;
	}

	public static long longValue(String v) {
		// treat null like 0
		if (v == null) {
			return 0;
		}
		v = v.trim();
		// treat empty string like 0
		if (v.length() == 0) {
			return 0;
		}
		try {
			// If the parsed String represents hexadecimal number the exception will be
			// thrown from the parseLong method.
			return Long.parseLong(v);
		}
		catch (Exception e) {
			try {
				// Check if there is a prefixes which indicate hex value or octal value.
				return Long.decode(v);
			}
			catch (Exception ex) {
				// This is the only failure path. Null and blank strings quietly give 0 instead.
				throw new IllegalArgumentException("Cannot parse string as long number: "
						+ v);
			}
		}
	}

	public static double doubleValue(String v) {
		// treat null like 0
		if (v == null)
			return 0;
		v = v.trim();
		// treat empty string like 0
		if (v.length() == 0)
			return 0;
		try {
			// If the parsed String represents hexadecimal number the exception will be
			// thrown from the parseDouble method.
			return Double.parseDouble(v);
		}
		catch (Exception e) {
			try {
				// Check if there is a prefixes which indicate hex value or octal value.
				return Long.decode(v).doubleValue();
			}
			catch (Exception ex) {
				// if all numeric tries failed, treat it as NaN. It will not match none of
				// the expected numerals, so false will be returned.
				return Double.NaN;
			}
		}
	}

	/**
	 * Returns the <code>valueObject</code> string representation.
	 * 
	 * @param valueObject the object to convert to string
	 * @return the specified object's string representation
	 */
	public static String toString(Object valueObject) {
		// Null becomes the string "null".
		return String.valueOf(valueObject);
	}

}
