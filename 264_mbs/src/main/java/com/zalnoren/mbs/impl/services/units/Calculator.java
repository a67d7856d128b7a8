package com.zalnoren.mbs.impl.services.units;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Provides operation on numbers. This calculator is used by the units services.
 */
public abstract class Calculator {

    /**
     * Chosen once at class load from Activator.NUMBER_TYPE, so loading this class also initialises
     * Activator first.
     */
    public static Calculator INSTANCE;

    private static final String PROP_USE_PRECISION = "mbs.units.use.precision";

    /* Initialize parameters as privileged. */
    static {
        // Without a security manager the calculator is prepared directly; with one, inside
        // doPrivileged so the property reads use this bundle's permissions.
        if (null == System.getSecurityManager()) {
            INSTANCE = prepareCalculator();
        } else {
            INSTANCE = AccessController.doPrivileged(new PrivilegedAction<Calculator>() {
                public Calculator run() {
                    return prepareCalculator();
                }
            });
        }
    }

    /**
     * Divides two numbers.
     * 
     * @param firstNumber the divided number.
     * @param secondNumber the divisor.
     * 
     * @return the quotient.
     */
    public abstract Number divide(Number firstNumber, Number secondNumber);

    /**
     * Multiplies two numbers.
     * 
     * @param firstNumber the multiplicand.
     * @param secondNumber the multiplier.
     * 
     * @return the product of the two numbers.
     */
    public abstract Number multiply(Number firstNumber, Number secondNumber);

    /**
     * Adds two numbers.
     * 
     * @param firstNumber a number to add.
     * @param secondNumber the other number to add.
     * 
     * @return the sum of the two numbers.
     */
    public abstract Number add(Number firstNumber, Number secondNumber);

    /**
     * Subtracts two numbers.
     * 
     * @param firstNumber the minuend.
     * @param secondNumber the subtrahend.
     * 
     * @return the difference between the two numbers.
     */
    public abstract Number subtract(Number firstNumber, Number secondNumber);

    /**
     * Negates a number(-number).
     * 
     * @param number the number to negate.
     * 
     * @return the negated number.
     */
    public abstract Number negate(Number number);

    /**
     * Tests whether the number is negative.
     * 
     * @param number the numbers to test.
     * 
     * @return <code>true</code> if the number is negative; <code>false</code> - in
     * the other case.
     */
    public abstract boolean isNegative(Number number);

    /**
     * Tests whether the number is zero.
     * 
     * @param number the number to test.
     * 
     * @return <code>true</code> if the number is zero; <code>false</code> - in the
     * other case.
     */
    public abstract boolean isZero(Number number);

    /**
     * Gets the closest value that is less than or equal to this argument.
     * 
     * @param number the number to floor.
     * 
     * @return the floored number.
     */
    public abstract Number floor(Number number);

    /**
     * Compares the numbers and returns a negative integer, 0, or a positive integer
     * as the first value is less than, equal to, or greater than the second.
     * 
     * @param firstNumber the first number to be compared.
     * @param secondNumber the second number to be compared.
     * 
     * @return a negative integer, 0, or a positive integer as the first value is
     * less than, equal to, or greater than the second.
     */
    protected abstract int compareInternal(Number firstNumber, Number secondNumber);

    /**
     * Compares the numbers for equality.
     * 
     * @return <code>true</code> if the numbers are equal; <code>false</code> - in
     * the other case.
     */
    protected abstract boolean equalsInternal(Number firstNumber, Number secondNumber);

    /**
     * Gets the greater of two numbers
     * 
     * @param firstNumber a number
     * @param secondNumber the other number
     * 
     * @return the greater of first and second. If both are equal returns the second.
     */
    public Number max(Number firstNumber, Number secondNumber) {
        // For example, with 3 and 5 it returns 5; on a tie it returns secondNumber.
        return (compare(firstNumber, secondNumber) > 0 ? firstNumber : secondNumber);
    }

    /**
     * Gets the least of two numbers.
     * 
     * @param firstNumber a number
     * @param secondNumber another number
     * 
     * @return the least of first and second. If both are equal returns the first.
     */
    public Number min(Number firstNumber, Number secondNumber) {
        // On a tie it returns firstNumber.
        return (compare(firstNumber, secondNumber) > 0 ? secondNumber : firstNumber);
    }

    /**
     * Compares the numbers and returns a negative integer, 0, or a positive integer
     * as the first value is less than, equal to, or greater than the second.
     * 
     * @param firstNumber the first number to be compared.
     * @param secondNumber the second number to be compared.
     * 
     * @return a negative integer, 0, or a positive integer as the first value is
     * less than, equal to, or greater than the second.
     */
    public int compare(Number firstNumber, Number secondNumber) {

        // If we use BigDecimal to perform calculations, we have to use
        // the compareTo of the BigDecimal, because of the BigDecimal slightly
        // different implementation of equals.
        if (firstNumber instanceof Comparable && areSameClass(firstNumber, secondNumber)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> firstComparable = (Comparable<Object>) firstNumber;
            return firstComparable.compareTo(secondNumber);
        }
        return compareInternal(firstNumber, secondNumber);
    }

    /**
     * Compares the numbers for equality.
     * 
     * @return <code>true</code> if the numbers are equal; <code>false</code> - in
     * the other case.
     */
    public boolean equals(Number firstNumber, Number secondNumber) {
        // For BigDecimal, compareTo is used instead of equals, so 2.0 and 2.00 count as equal even
        // though their scales differ.
        if (areSameClass(firstNumber, secondNumber)) {
            if (firstNumber instanceof BigDecimal) {
                return 0 == ((BigDecimal) firstNumber).compareTo((BigDecimal) secondNumber);
            }
            return firstNumber.equals(secondNumber);
        }
        // Values of different classes are compared numerically by the concrete calculator.
        return equalsInternal(firstNumber, secondNumber);
    }

    /**
     * Computes the log of a number, given the new base.
     * 
     * @param base the base to calculate log with.
     * @param number the variable number.
     * 
     * @return the value of the log.
     */
    public static Number log(Number base, Number number) {
        double baseDouble = base.doubleValue();
        Double result = null;

        // An exact base 10 or base e uses the dedicated Math function. Every other base uses
        // change of base, so base 1 gives infinity or NaN.
        if (10.0 == baseDouble) {
            result = new Double(Math.log10(number.doubleValue())); // faster
        } else if (0 == Double.compare(Math.E, baseDouble)) {
            result = new Double(Math.log(number.doubleValue())); // faster
        }

        // Change of base: log_b(a) = log(a) / log(b)
        if (null == result) {
            result = new Double(Math.log(number.doubleValue()) / Math.log(baseDouble));
        }

        return result;
    }

    /**
     * Compute exponential function.
     * 
     * @param base the base to compute exp.
     * @param power the power.
     * 
     * @return the result of the exponential function
     */
    public static Number exp(Number base, Number power) {
        // The result is always a Double, even in BigDecimal mode, so precision is limited to
        // double.
        return new Double(Math.pow(base.doubleValue(), power.doubleValue()));
    }

    /*
     * Prepares the calculator.
     * 
     * @return a new calculator instance
     */
    private static Calculator prepareCalculator() {
        // Create new instance (Calculator with BigDecimal)
        // or DoubleCalculator depending on configuration
        if (Activator.PROP_NUMBER_TYPE_BIG_DECIMAL.equals(Activator.NUMBER_TYPE)) {
            // When the property is explicitly "false", or any text other than "true", the scale
            // calculator is used. When it is unset, the precision calculator is tried first.
            String useContext = System.getProperty(PROP_USE_PRECISION);
            if (null != useContext) {
                if (Boolean.valueOf(useContext).booleanValue()) {
                    try {
                        return getBigDecimalContextCalculator();
                    } catch (Throwable t) {
                        // This fallback is logged as an error because precision was explicitly
                        // requested.
                        Activator.error("Cannot use BigDecimal with precision, switch to scale instead.", t);
                    }
                }

                return new BigDecimalCalculator();
            }

            try {
                return getBigDecimalContextCalculator();
            } catch (Throwable t) {
                if (Activator.isDebugOn) {
                    Activator.debug("Cannot load BigDecimalContextCalculator, witch to scale instead.", t);
                }

                return new BigDecimalCalculator();
            }
        } else {
            // Any number type other than exactly "BigDecimal" selects double arithmetic, including
            // an unset property.
            return new DoubleCalculator();
        }
    }

    // BigDecimalContextCalculator has precision instead of scale; it is loaded
    // reflectively so that a failure can fall back to the scale calculator.
    private static Calculator getBigDecimalContextCalculator() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        // Loading by name lets any failure, including a missing class, be caught by the callers
        // and fall back to the scale calculator.
        Class<?> calcClass = Class
                .forName("com.zalnoren.mbs.impl.services.units.BigDecimalContextCalculator");
        return (Calculator) calcClass.newInstance();
    }

    /**
     * Both arguments must be non-null, otherwise getClass throws NullPointerException.
     */
    private static boolean areSameClass(Number firstNumber, Number secondNumber) {
        return firstNumber.getClass().equals(secondNumber.getClass());
    }

}
