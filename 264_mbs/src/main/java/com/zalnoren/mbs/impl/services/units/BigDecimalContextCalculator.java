package com.zalnoren.mbs.impl.services.units;

import java.math.MathContext;
import java.math.RoundingMode;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * {@code Calculator} implementation that uses BigDecimal with precision to obtain
 * calculations.
 */
final class BigDecimalContextCalculator extends BigDecimalBaseCalculator {
    // Property to set the precision for BigDecimal calculations.
    private static final String PROP_PRECISION = "mbs.units.precision";

    // The math context (precision and rounding mode).
    private static MathContext MATH_CONTEXT;

    static {
        // The context is fixed at class load and depends on BigDecimalBaseCalculator.ROUNDING_MODE
        // already being resolved.
        if (System.getSecurityManager() == null) {
            MATH_CONTEXT = getMathContext();
        } else {
            MATH_CONTEXT = AccessController
                    .doPrivileged(new PrivilegedAction<MathContext>() {
                        public MathContext run() {
                            return getMathContext();
                        }
                    });
        }
    }

    /**
     * @see Calculator#divide(Number, Number)
     */
    public Number divide(Number firstNumber, Number secondNumber) {
        // The quotient is rounded to the context's significant digits, not to fractional digits.
        // With precision 17, 1/3 gives 0.33333333333333333.
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).divide(
                Util.toBigDecimal(secondNumber), MATH_CONTEXT));
    }

    /**
     * @see Calculator#multiply(Number, Number)
     */
    public Number multiply(Number firstNumber, Number secondNumber) {
        // Unlike the scale calculator, multiply, add, subtract and negate also round to the
        // context precision here.
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).multiply(
                Util.toBigDecimal(secondNumber), MATH_CONTEXT));
    }

    /**
     * @see Calculator#add(Number, Number)
     */
    public Number add(Number firstNumber, Number secondNumber) {
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).add(
                Util.toBigDecimal(secondNumber), MATH_CONTEXT));
    }

    /**
     * @see Calculator#subtract(Number, Number)
     */
    public Number subtract(Number firstNumber, Number secondNumber) {
        return Util.stripTrailingZeros(Util.toBigDecimal(firstNumber).subtract(
                Util.toBigDecimal(secondNumber), MATH_CONTEXT));
    }

    /**
     * @see Calculator#negate(Number)
     */
    public Number negate(Number number) {
        return Util.stripTrailingZeros(Util.toBigDecimal(number).negate(MATH_CONTEXT));
    }

    /*
     * Returns a math context with the precision from the "mbs.units.precision"
     * property and the configured rounding mode.
     */
    private static MathContext getMathContext() {
        // The precision defaults to 17 significant digits. RoundingMode.valueOf maps the legacy
        // int constant held in ROUNDING_MODE to the enum.
        return new MathContext(Integer.getInteger(PROP_PRECISION, 17).intValue(),
                RoundingMode.valueOf(ROUNDING_MODE));
    }
}
