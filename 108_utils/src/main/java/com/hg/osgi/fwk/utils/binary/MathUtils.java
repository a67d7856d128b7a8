package com.hg.osgi.fwk.utils.binary;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class contains utils for doing operation between double or float object. This class aim to do relative comparison by
 * rounding the number before and apply the operation. It will be relative to the required precision. Equals can't be tested
 * directly with double because of precision issue. For example: "0.1+0.2" is equal to "0.30000000000000004".
 *
 */
public class MathUtils {

    /**
     * Private constructor to prevent instancing.
     */
    @CoverageIgnore(reason = CoverageIgnore.NON_DETERMINISTIC)
    private MathUtils() {
    }

    /**
     * Required to compare double. After numbers (double/float) aren't equals because after precision point.
     * 
     * @param value
     *            The value to compare
     * @param precision
     *            The number of number after the point to check. Precision has to be an integer >= 0
     * @return true if the precision point of the value are superior compare to the string given in input. Ex: 12.3456 is superior
     *         to 12.345 if the precision is equal to 3.
     */

    public static boolean isDoublePrecisionSuperiorTo(double value, int precision) {
        // If rounding to the precision changes the value, then the value has more decimals than
        // the precision allows.
        double result = roundDoubleValue(value, precision);
        // This compares through Double.equals, so -0.0 and 0.0 count as different and NaN equals
        // NaN.
        return !isEqual(result, value);
    }

    /**
     * Required to compare float. After numbers (double/float) aren't equals because after precision point.
     * 
     * @param value
     *            The value to compare
     * @param precision
     *            The number of number after the point to check. Precision has to be an integer >= 0
     * @return true if the precision point of the value are superior compare to the string given in input. Ex: 12.3456 is superior
     *         to 12.345 if the precision is equal to 3.
     */
    public static boolean isFloatPrecisionSuperiorTo(float value, int precision) {
        // For 12.3456f with precision 3, rounding gives 12.346f, which differs, so the result is
        // true.
        float result = roundFloatValue(value, precision);
        return !isEqual(result, value);
    }

    /**
     * Round the double values.
     * 
     * @param value
     *            The value to round
     * @param precision
     *            The number of number after the point to check. Precision has to be an integer >= 0
     * @return the double value round
     */
    public static double roundDoubleValue(double value, int precision) {
        // Create the big decimal with the double value compare to BigDecimal(double) do not gives precise result.
        final BigDecimal bigDecimalValue = BigDecimal.valueOf(value);
        // BigDecimal.valueOf uses the shortest decimal string of the double, so 0.1 rounds as 0.1
        // and not as its binary expansion.
        return roundBigDecimalInternal(bigDecimalValue, precision).doubleValue();
    }

    /**
     * Round the float values.
     * 
     * @param value
     *            The value to round
     * @param precision
     *            The number of number after the point to check. Precision has to be an integer >= 0
     * @return the float value round
     */
    public static float roundFloatValue(float value, int precision) {
        // Create the big decimal with the float value compare to BigDecimal(float) do not gives precise result.
        final BigDecimal bigDecimalValue = BigDecimal.valueOf(value);
        // The float widens to double before valueOf, so its decimal expansion may carry extra
        // digits; the rounding to the given scale then removes them.
        return roundBigDecimalInternal(bigDecimalValue, precision).floatValue();
    }

    /**
     * Check if two double instances are equals compare to "equals" that couldn't check if precision is equals or not.
     * 
     * @param a
     *            A double instance
     * @param b
     *            A double instance
     * @return true if the two double instances represent the same value.
     */
    public static boolean isEqual(Double a, Double b) {
        // Two nulls are equal; a null and a non-null are not.
        if (a == null) {
            return b == null;
        } else {
            // Double.equals compares exact bit patterns; no tolerance is applied.
            if (a.equals(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if two float instances are equals compare to "equals" that couldn't check if precision is equals or not.
     * 
     * @param a
     *            A float instance
     * @param b
     *            A float instance
     * @return true if the two float instances represent the same value.
     */
    public static boolean isEqual(Float a, Float b) {
        // Float.equals has the same exact-bit behaviour as the double version.
        if (a == null) {
            return b == null;
        } else {
            if (a.equals(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Round the big decimal value.
     * 
     * @param value
     *            The value to round
     * @param places
     *            The number of number after the point to check. Precision has to be an integer >= 0
     * @return the big decimal value round
     */
    private static BigDecimal roundBigDecimalInternal(BigDecimal value, int places) {
        // Zero places is allowed and rounds to a whole number.
        if (places < 0) {
            throw new IllegalArgumentException("Precision must be a positive integer.");
        }
        // HALF_UP rounds a tie away from zero, so 2.5 gives 3 and -2.5 gives -3.
        return value.setScale(places, RoundingMode.HALF_UP);
    }
}
