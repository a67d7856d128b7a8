package com.zalnoren.mbs.impl.services.units;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * {@code Calculator} implementation that uses BigDecimal with a scale to obtain its
 * calculations.
 */
final class BigDecimalCalculator extends BigDecimalBaseCalculator {
    // Property to set the scale for division in BigDecimal calculations.
    private static final String PROP_DIVIDE_SCALE = "mbs.units.divide.scale";

    // The scale (number of digits).
    private static int SCALE;

    static {
        // SCALE is read once from mbs.units.divide.scale at class load and defaults to 18
        // fractional digits.
        if (System.getSecurityManager() == null) {
            SCALE = getDivideScale();
        } else {
            SCALE = AccessController.doPrivileged(new PrivilegedAction<Integer>() {
                public Integer run() {
                    return getDivideScale();
                }
            }).intValue();
        }
    }

    /**
     * @see Calculator#divide(Number, Number)
     */
    public Number divide(Number firstNumber, Number secondNumber) {
        // Every quotient is rounded to SCALE fractional digits using ROUNDING_MODE. A zero divisor
        // throws ArithmeticException, as does an inexact result under "unnecessary". For example,
        // 1/3 at scale 18 gives 0.333333333333333333.
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).divide(
                Util.toBigDecimal(secondNumber), SCALE, ROUNDING_MODE));
    }

    /**
     * @see Calculator#multiply(Number, Number)
     */
    public Number multiply(Number firstNumber, Number secondNumber) {
        // Multiply, add, subtract and negate are exact; only divide rounds.
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).multiply(
                Util.toBigDecimal(secondNumber)));
    }

    /**
     * @see Calculator#add(Number, Number)
     */
    public Number add(Number firstNumber, Number secondNumber) {
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).add(
                Util.toBigDecimal(secondNumber)));
    }

    /**
     * @see Calculator#subtract(Number, Number)
     */
    public Number subtract(Number firstNumber, Number secondNumber) {
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).subtract(
                Util.toBigDecimal(secondNumber)));
    }

    /**
     * @see Calculator#negate(Number)
     */
    public Number negate(Number number) {
        return Util.stripTrailingZeros(Util.toBigDecimal(number).negate());
    }

    /*
     * Returns the Integer value of the "mbs.units.divide.scale" property. @return
     * the value of the "mbs.units.divide.scale" property
     */
    private static Integer getDivideScale() {
        // Integer.getInteger returns the default 18 when the property is unset or not a valid
        // integer.
        return Integer.getInteger(PROP_DIVIDE_SCALE, 18);
    }
}
