/*
 * Reads the BigDecimal rounding mode once, when the class loads, from the
 * "mbs.units.rounding.mode" system property, and keeps it in ROUNDING_MODE for subclasses:
 * BigDecimalCalculator passes it to divide, and BigDecimalContextCalculator builds its MathContext
 * from it. The sign tests, floor and comparisons are shared here, and each converts its operands
 * with Util.toBigDecimal before working on them. Subclasses supply only the arithmetic.
 */
package com.zalnoren.mbs.impl.services.units;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <code>Calculator</code> implementation that uses BigDecimal for its calculations.
 */
abstract class BigDecimalBaseCalculator extends Calculator {
    // Property to declare the rounding mode of big decimals
    private static final String PROP_ROUNDING_MODE = "mbs.units.rounding.mode";

    /**
     * Holds one of the legacy BigDecimal.ROUND_* int codes, so it can be passed straight to divide
     * or turned into a RoundingMode with RoundingMode.valueOf(int).
     */
    static final int ROUNDING_MODE;

    private static final String ROUNDING_MODE_UP = "up";
    private static final String ROUNDING_MODE_DOWN = "down";
    private static final String ROUNDING_MODE_CEILING = "ceiling";
    private static final String ROUNDING_MODE_FLOOR = "floor";
    private static final String ROUNDING_MODE_HALF_UP = "half_up";
    private static final String ROUNDING_MODE_HALF_DOWN = "half_down";
    private static final String ROUNDING_MODE_HALF_EVEN = "half_even";
    private static final String ROUNDING_MODE_UNNECESSARY = "unnecessary";

    static {
        String roundingMode;
        // With a security manager installed, the property is read inside doPrivileged, so only
        // this code's own permissions are checked, not those of its callers.
        if (System.getSecurityManager() == null) {
            roundingMode = getRoundingMode();
        } else {
            roundingMode = AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    return getRoundingMode();
                }
            });
        }

        // Matching is exact and case-sensitive, and both null and unknown values fall back to
        // ROUND_HALF_UP; for example "HALF_EVEN" in capitals matches nothing and gives half-up.
        // "unnecessary" makes any division that needs rounding throw ArithmeticException.
        ROUNDING_MODE = null == roundingMode ? BigDecimal.ROUND_HALF_UP
                : ROUNDING_MODE_UP.equals(roundingMode) ? BigDecimal.ROUND_UP
                        : ROUNDING_MODE_DOWN.equals(roundingMode) ? BigDecimal.ROUND_DOWN
                                : ROUNDING_MODE_CEILING.equals(roundingMode)
                                        ? BigDecimal.ROUND_CEILING : ROUNDING_MODE_FLOOR
                                        .equals(roundingMode) ? BigDecimal.ROUND_FLOOR
                                        : ROUNDING_MODE_HALF_UP.equals(roundingMode)
                                                ? BigDecimal.ROUND_HALF_UP
                                                : ROUNDING_MODE_HALF_DOWN.equals(roundingMode)
                                                        ? BigDecimal.ROUND_HALF_DOWN
                                                        : ROUNDING_MODE_HALF_EVEN
                                                                .equals(roundingMode)
                                                                        ? BigDecimal.ROUND_HALF_EVEN
                                                                        : ROUNDING_MODE_UNNECESSARY
                                                                                .equals(roundingMode)
                                                                                        ? BigDecimal.ROUND_UNNECESSARY
                                                                                        : BigDecimal.ROUND_HALF_UP;
    }

    /**
     * @see Calculator#isNegative(Number)
     */
    public boolean isNegative(Number number) {
        // BigDecimal.signum returns only -1, 0 or 1, so testing for exactly -1 is enough.
        return (-1 == signum(number));
    }

    /**
     * @see Calculator#isZero(Number)
     */
    public boolean isZero(Number number) {
        // The signum test ignores scale, so 0.00 counts as zero, whereas
        // BigDecimal.equals(BigDecimal.ZERO) would not.
        return (0 == signum(number));
    }

    /**
     * @see Calculator#floor(Number)
     */
    public Number floor(Number number) {
        // Always rounds toward negative infinity, whatever ROUNDING_MODE is: -2.5 becomes -3 and
        // 2.5 becomes 2, each with scale 0.
        return Util.toBigDecimal(number).setScale(0, BigDecimal.ROUND_FLOOR);
    }

    /**
     * Calculator.compare falls back to this when the operands are of different classes or are not
     * Comparable; after conversion, Integer 2 and Double 2.0 compare as equal.
     */
    protected int compareInternal(Number firstNumber, Number secondNumber) {
        BigDecimal bigValue = Util.toBigDecimal(firstNumber);
        BigDecimal otherBigValue = Util.toBigDecimal(secondNumber);
        return bigValue.compareTo(otherBigValue);
    }

    /**
     * Equality is based on compareTo, so 2.0 and 2.00 are equal here even though BigDecimal.equals
     * tells them apart by scale.
     */
    protected boolean equalsInternal(Number firstNumber, Number secondNumber) {
        return (0 == compareInternal(firstNumber, secondNumber));
    }

    /**
     * Returns 0 if number is zero; and -1 if it is less than zero, and 1 if it is
     * greater than zero.
     * 
     * @return -1, 0 or 1 as the number is negative, zero or positive.
     */
    private static int signum(Number number) {
        return Util.toBigDecimal(number).signum();
    }

    /*
     * Returns the value of the "mbs.units.rounding.mode" property. @return the
     * value of the "mbs.units.rounding.mode" property
     */
    private static String getRoundingMode() {
        return System.getProperty(PROP_ROUNDING_MODE);
    }
}
