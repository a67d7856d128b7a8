/*
 * Holds shared numeric constants, using the smallest boxed type that can hold each value: Integer
 * up to 1e9, Long from 1e10 to 1e18, BigInteger from 1e21 upward, and Double or BigDecimal for
 * fractional values. Calculator methods accept any Number; when two operands differ in class,
 * compare and equals fall back to compareInternal and equalsInternal instead of the operands' own
 * compareTo or equals. The class is final and has a private constructor, so only its static
 * members are used.
 */
package com.zalnoren.mbs.impl.services.units;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Constant values with types of Number.
 */
public final class UnitNumbers {

    // Integral values
    public static final int INT_0 = 0;
    /**
     * Plain int primitives, for use where no Number object is needed.
     */
    public static final int INT_3 = 3;
    public static final int INT_8 = 8;
    public static final int INT_16 = 16;
    public static final int INT_255 = 255;

    // Integral values as Integer
    public static final Integer INTEGER_MINUS_32 = new Integer(-32);
    public static final Integer INTEGER_MINUS_30 = new Integer(-30);

    public static final Integer INTEGER_0 = new Integer(0);
    public static final Integer INTEGER_1 = new Integer(1);
    public static final Integer INTEGER_2 = new Integer(2);
    public static final Integer INTEGER_3 = new Integer(3);
    public static final Integer INTEGER_4 = new Integer(4);
    public static final Integer INTEGER_5 = new Integer(5);
    public static final Integer INTEGER_6 = new Integer(6);
    public static final Integer INTEGER_7 = new Integer(7);
    public static final Integer INTEGER_8 = new Integer(8);
    public static final Integer INTEGER_9 = new Integer(9);

    public static final Integer INTEGER_10 = new Integer(10);
    public static final Integer INTEGER_11 = new Integer(11);
    public static final Integer INTEGER_12 = new Integer(12);
    public static final Integer INTEGER_24 = new Integer(24);
    public static final Integer INTEGER_30 = new Integer(30);
    public static final Integer INTEGER_37 = new Integer(37);
    public static final Integer INTEGER_60 = new Integer(60);
    public static final Integer INTEGER_66 = new Integer(66);
    public static final Integer INTEGER_100 = new Integer(100);
    public static final Integer INTEGER_180 = new Integer(180);
    public static final Integer INTEGER_250 = new Integer(250);
    /**
     * Built from INT_255 so that the primitive and the boxed value cannot drift apart.
     */
    public static final Integer INTEGER_255 = new Integer(UnitNumbers.INT_255);
    public static final Integer INTEGER_360 = new Integer(360);
    public static final Integer INTEGER_480 = new Integer(480);
    /**
     * Each new Integer is a distinct object, so these constants must be compared with equals or
     * Calculator.compare rather than ==.
     */
    public static final Integer INTEGER_1000 = new Integer(1_000);
    public static final Integer INTEGER_1200 = new Integer(1_200);
    public static final Integer INTEGER_1852 = new Integer(1_852);
    public static final Integer INTEGER_1853 = new Integer(1_853);
    public static final Integer INTEGER_1920 = new Integer(1_920);
    public static final Integer INTEGER_3600 = new Integer(3_600);
    public static final Integer INTEGER_3937 = new Integer(3_937);
    public static final Integer INTEGER_4356 = new Integer(4_356);
    public static final Integer INTEGER_5280 = new Integer(5_280);
    public static final Integer INTEGER_7680 = new Integer(7_680);
    public static final Integer INTEGER_1E4 = new Integer(10_000);
    public static final Integer INTEGER_15360 = new Integer(15_360);
    public static final Integer INTEGER_43560 = new Integer(43_560);
    public static final Integer INTEGER_61440 = new Integer(61_440);
    public static final Integer INTEGER_1E5 = new Integer(100_000);
    public static final Integer INTEGER_1E6 = new Integer(1_000_000);
    public static final Integer INTEGER_144E4 = new Integer(1_440_000);
    public static final Integer INTEGER_1E7 = new Integer(10_000_000);
    public static final Integer INTEGER_15499969 = new Integer(15_499_969);
    public static final Integer INTEGER_27878400 = new Integer(27_878_400);
    public static final Integer INTEGER_1E8 = new Integer(100_000_000);
    /**
     * 1e9 is the largest power of ten below Integer.MAX_VALUE (2,147,483,647), so 1e10 and the
     * values after it are Longs.
     */
    public static final Integer INTEGER_1E9 = new Integer(1_000_000_000);

    // Integral values as Long
    public static final Long INTEGER_1E10 = new Long(10_000_000_000L);
    /**
     * Comparing a Long with an Integer through Calculator.equals goes to equalsInternal, because
     * their classes differ; DoubleCalculator, for example, then compares both as doubles.
     */
    public static final Long INTEGER_37E9 = new Long(37_000_000_000L);
    public static final Long INTEGER_1E12 = new Long(1_000_000_000_000L);
    public static final Long INTEGER_1E15 = new Long(1_000_000_000_000_000L);
    /**
     * 1e18 still fits below Long.MAX_VALUE, which is about 9.22e18; 1e21 does not, so the values
     * after this are BigIntegers.
     */
    public static final Long INTEGER_1E18 = new Long(1_000_000_000_000_000_000L);

    // Integral values as BigInteger
    public static final BigInteger INTEGER_1E21 = new BigInteger("1000000000000000000000");
    /**
     * Built from decimal strings because no long literal can hold these values.
     */
    public static final BigInteger INTEGER_1E24 = new BigInteger("1000000000000000000000000");
    public static final BigInteger INTEGER_1E28 = new BigInteger("10000000000000000000000000000");

    // Decimal numbers as Double
    public static final Double DECIMAL_PI = new Double(Math.PI);

    // Decimal numbers as BigDecimal
    public static final BigDecimal DECIMAL_GRAVITY = new BigDecimal("9.80665");
    /**
     * Built from a string, so the value is exactly 25.4; new BigDecimal(25.4) would carry the
     * binary rounding error of the double.
     */
    public static final BigDecimal DECIMAL_25_4 = new BigDecimal("25.4");

    // Integral values as BigDecimal
    public static final BigDecimal DECIMAL_MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);
    /**
     * BigDecimal.valueOf(long) gives exact integers with scale 0; for example, DECIMAL_MAX_INT is
     * 2147483647.
     */
    public static final BigDecimal DECIMAL_MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal DECIMAL_MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
    public static final BigDecimal DECIMAL_MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    // Built from the string form of the double, so the value keeps the short
    // decimal representation instead of the exact binary expansion.
    public static final BigDecimal DECIMAL_MIN_DOUBLE = new BigDecimal(Double.toString(-Double.MAX_VALUE));
    /**
     * Double.toString(Double.MAX_VALUE) is "1.7976931348623157E308", so this BigDecimal has 17
     * significant digits and a scale of -292.
     */
    public static final BigDecimal DECIMAL_MAX_DOUBLE = new BigDecimal(Double.toString(Double.MAX_VALUE));

    /**
     * Private, so the class cannot be instantiated.
     */
    private UnitNumbers() {
        // Prevents instantiation.
    }
}
