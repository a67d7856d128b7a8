/*
 * Calculator.prepareCalculator picks this calculator when the number type property is not
 * "BigDecimal". Every operand is read through doubleValue and every result is a new Double, so
 * BigDecimal or BigInteger inputs lose any precision that a double cannot hold.
 */
package com.zalnoren.mbs.impl.services.units;

/**
 * {@code Calculator} implementation that uses double for its calculations.
 */
final class DoubleCalculator extends Calculator {

    /**
     * @see Calculator#divide(Number, Number)
     */
    public Number divide(Number firstNumber, Number secondNumber) {
        // Division by zero does not throw; IEEE rules apply, so 1/0 gives Infinity and 0/0 gives
        // NaN.
        return new Double(firstNumber.doubleValue() / secondNumber.doubleValue());
    }

    /**
     * @see Calculator#multiply(Number, Number)
     */
    public Number multiply(Number firstNumber, Number secondNumber) {
        return new Double(firstNumber.doubleValue() * secondNumber.doubleValue());
    }

    /**
     * @see Calculator#add(Number, Number)
     */
    public Number add(Number firstNumber, Number secondNumber) {
        return new Double(firstNumber.doubleValue() + secondNumber.doubleValue());
    }

    /**
     * @see Calculator#subtract(Number, Number)
     */
    public Number subtract(Number firstNumber, Number secondNumber) {
        return new Double(firstNumber.doubleValue() - secondNumber.doubleValue());
    }

    /**
     * @see Calculator#negate(Number)
     */
    public Number negate(Number number) {
        return new Double(-number.doubleValue());
    }

    /**
     * @see Calculator#isNegative(Number)
     */
    public boolean isNegative(Number number) {
        // Double.compare ranks -0.0 below 0.0, so isNegative(-0.0) is true; NaN ranks above 0.0
        // and so is not negative.
        return (Double.compare(number.doubleValue(), 0.0D) < 0);
    }

    /**
     * @see Calculator#isZero(Number)
     */
    public boolean isZero(Number number) {
        // For the same reason, isZero(-0.0) and isZero(NaN) are both false.
        return (Double.compare(number.doubleValue(), 0.0D) == 0);
    }

    /**
     * @see Calculator#floor(Number)
     */
    public Number floor(Number number) {
        return new Double(Math.floor(number.doubleValue()));
    }

    protected int compareInternal(Number firstNumber, Number secondNumber) {
        return Double.compare(firstNumber.doubleValue(), secondNumber.doubleValue());
    }

    protected boolean equalsInternal(Number firstNumber, Number secondNumber) {
        // Under Double.compare, NaN equals NaN, unlike the == operator.
        return (Double.compare(firstNumber.doubleValue(), secondNumber.doubleValue()) == 0);
    }

}
