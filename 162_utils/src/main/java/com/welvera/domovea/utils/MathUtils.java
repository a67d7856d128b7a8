package com.welvera.domovea.utils;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding helpers based on BigDecimal with HALF_UP rounding.
 */
public class MathUtils {

    //+++++++++++ STATIC METHODS +++++++++++

    /**
     * Private constructor to keep class not instantiable.
     */
    @CoverageIgnore(reason = "non-deterministic")
    private MathUtils() {
    }

    /**
     * Indicates if a double value delivers a precision superior to a reference.
     *
     * @param pValue
     *            raw value to test
     * @param referencePrecision
     *            absolute precision to compare
     * @return true if the precision of the value, expressed by its number of decimals, is superior to the reference
     *         precision
     */
    public static boolean isDoublePrecisionSuperiorTo(final double pValue, final int referencePrecision) {
        // A negative precision throws IllegalArgumentException from the rounding step.
        final double result = roundDoubleValue(pValue, referencePrecision);
        // Rounding changes the value only if it has more decimals than the reference; 1.234 at
        // precision 2 becomes 1.23, which differs, so the result is true.
        return !isEqual(result, pValue);
    }

    /**
     * Indicates if a float value delivers a precision superior to a reference.
     *
     * @param pValue
     *            raw value to test
     * @param referencePrecision
     *            absolute precision to compare
     * @return true if the precision of the value, expressed by its number of decimals, is superior to the reference
     *         precision
     */
    public static boolean isFloatPrecisionSuperiorTo(final float pValue, final int referencePrecision) {
        // The float is widened to double for BigDecimal.valueOf, so the decimal digits come from
        // that double's string form.
        final float result = roundFloatValue(pValue, referencePrecision);
        return !isEqual(result, pValue);
    }

    /**
     * Round a double value to the specified number of digits (Based on Java BigDecimal class).
     * <p>
     * Throws an {@link IllegalArgumentException} if the precision is negative.
     * </p>
     *
     * @param pValue
     *            value to round
     * @param pPrecision
     *            number of digits after the decimal point to keep
     *
     * @return a rounded double value with the number of digits precision after decimal point
     */
    public static double roundDoubleValue(final double pValue, final int pPrecision) {
        // valueOf uses Double.toString, so 0.1 becomes 0.1 instead of the exact binary expansion.
        final BigDecimal bigDecimalValue = BigDecimal.valueOf(pValue);
        // NaN or infinite input makes BigDecimal.valueOf throw NumberFormatException.
        return roundBigDecimalInternal(bigDecimalValue, pPrecision).doubleValue();
    }

    /**
     * Round a float value to the specified number of digits (Based on Java BigDecimal class).
     * <p>
     * Throws an {@link IllegalArgumentException} if the precision is negative.
     * </p>
     *
     * @param pValue
     *            value to round
     * @param pPrecision
     *            number of digits after the decimal point to keep
     *
     * @return a rounded float value with the number of digits precision after decimal point
     */
    public static float roundFloatValue(final float pValue, final int pPrecision) {
        // The float is widened to double, so its decimal digits may be longer than the float's own
        // string form.
        final BigDecimal bigDecimalValue = BigDecimal.valueOf(pValue);
        return roundBigDecimalInternal(bigDecimalValue, pPrecision).floatValue();
    }

    /**
     * @param pObject1
     *            Double value that compare
     * @param pObject2
     *            Double value to compare
     * @return True if the two object are null or are equal or if pObject1 equal pObject2, false otherwise or if one the
     *         object is null
     */
    public static boolean isEqual(final Double pObject1, final Double pObject2) {
        if (pObject1 == null) {
            return (pObject2 == null);
        } else {
            // Double.equals compares bit patterns, so NaN equals NaN but 0.0 does not equal -0.0.
            if (pObject1.equals(pObject2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param pObject1
     *            Float value that compare
     * @param pObject2
     *            Float value to compare
     * @return True if the two object are null or are equal or if pObject1 equal pObject2, false otherwise or if one the
     *         object is null
     */
    public static boolean isEqual(final Float pObject1, final Float pObject2) {
        if (pObject1 == null) {
            return (pObject2 == null);
        } else {
            // Float.equals has the same bit-pattern rules as Double.equals: NaN equals NaN, 0.0f
            // does not equal -0.0f.
            if (pObject1.equals(pObject2)) {
                return true;
            }
        }
        return false;
    }

    //+++++++++++ STATIC UTILS METHODS +++++++++++

    /**
     * Round a BigDecimal to the number of digit(s) after the decimal point as input parameter.
     *
     * @param pValue
     *            value to round
     * @param pExpectedScale
     *            new number of decimal
     *
     * @return a rounded BigDecimal value with the number of digits precision after decimal point or throw an exception
     *         in case of wrong input parameter
     */
    private static BigDecimal roundBigDecimalInternal(final BigDecimal pValue, final int pExpectedScale) {
        // A scale of zero is allowed and rounds to an integer; only negative values are rejected.
        if (pExpectedScale < 0) {
            throw new IllegalArgumentException("Precision must be a positive integer.");
        }
        // HALF_UP rounds 2.345 at scale 2 to 2.35.
        return pValue.setScale(pExpectedScale, RoundingMode.HALF_UP);
    }

}
