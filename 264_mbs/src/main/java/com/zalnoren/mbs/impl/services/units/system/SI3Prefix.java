/*
 * Holds SI prefix operations that scale all three values of a CompoundNumber, and maps each prefix
 * symbol to its operation. The multiplying prefixes are built from Multiply3Operation with the
 * UnitNumbers powers of ten, and each fractional prefix is the inverse of its counterpart, so
 * milli divides by the same constant that kilo multiplies by. getPrefixToOperationMap wraps a
 * fresh HashMap holding these shared instances on every call.
 */
package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SI3Prefix {

    // Operations related to the prefixes.
    public static final Operation OPER_DECA = new Multiply3Operation(
            UnitNumbers.INTEGER_10);

    public static final Operation OPER_HECTO = new Multiply3Operation(
            UnitNumbers.INTEGER_100);

    public static final Operation OPER_KILO = new Multiply3Operation(
            UnitNumbers.INTEGER_1000);

    public static final Operation OPER_MEGA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E6);

    public static final Operation OPER_GIGA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E9);

    public static final Operation OPER_TERA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E12);

    public static final Operation OPER_PETA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E15);

    public static final Operation OPER_EXA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E18);

    public static final Operation OPER_ZETTA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E21);

    public static final Operation OPER_YOTTA = new Multiply3Operation(
            UnitNumbers.INTEGER_1E24);

    /**
     * Must stay below OPER_DECA: static fields initialise in textual order, and calling inverse()
     * on a field not yet assigned would throw during class initialisation.
     */
    public static final Operation OPER_DECI = OPER_DECA.inverse();

    public static final Operation OPER_CENTI = OPER_HECTO.inverse();

    /**
     * Inverse of kilo, so it divides each of the three components by UnitNumbers.INTEGER_1000
     * through Divide3Operation.
     */
    public static final Operation OPER_MILLI = OPER_KILO.inverse();

    public static final Operation OPER_MICRO = OPER_MEGA.inverse();

    public static final Operation OPER_NANO = OPER_GIGA.inverse();

    public static final Operation OPER_PICO = OPER_TERA.inverse();

    public static final Operation OPER_FEMTO = OPER_PETA.inverse();

    public static final Operation OPER_ATTO = OPER_EXA.inverse();

    public static final Operation OPER_ZEPTO = OPER_ZETTA.inverse();

    public static final Operation OPER_YOCTO = OPER_YOTTA.inverse();

    /**
     * Private so the class is used only through its static members.
     */
    private SI3Prefix() {
    }

    /**
     * Returns {@link Map} with {@link String} keys equal to the prefix's symbol
     * and {@link Operation} values.
     * 
     * @return unmodifiable map with SI prefix's operations mapped to their
     *         symbols
     */
    public static Map<String, Operation> getPrefixToOperationMap() {
        // Capacity 20 with load factor 1 fits the twenty entries below without a resize.
        final Map<String, Operation> result =
                new HashMap<String, Operation>(20, 1F);

        // #0x3BC = 956
        // #0xB5 = 181
        result.put("a", OPER_ATTO); //$NON-NLS-1$
        result.put("c", OPER_CENTI); //$NON-NLS-1$
        // "da" and "d" are separate keys; lookup is by the whole string, so "da" never resolves to
        // deci.
        result.put("da", OPER_DECA); //$NON-NLS-1$
        result.put("d", OPER_DECI); //$NON-NLS-1$
        result.put("E", OPER_EXA); //$NON-NLS-1$
        result.put("f", OPER_FEMTO); //$NON-NLS-1$
        result.put("G", OPER_GIGA); //$NON-NLS-1$
        result.put("h", OPER_HECTO); //$NON-NLS-1$
        result.put("k", OPER_KILO); //$NON-NLS-1$
        // Keys are case-sensitive: "M" is mega while "m" below is milli, and likewise P/p, Y/y and
        // Z/z.
        result.put("M", OPER_MEGA); //$NON-NLS-1$
        result.put("\u00B5", OPER_MICRO); //$NON-NLS-1$
        result.put("m", OPER_MILLI); //$NON-NLS-1$
        result.put("n", OPER_NANO); //$NON-NLS-1$
        result.put("P", OPER_PETA); //$NON-NLS-1$
        result.put("p", OPER_PICO); //$NON-NLS-1$
        result.put("T", OPER_TERA); //$NON-NLS-1$
        result.put("y", OPER_YOCTO); //$NON-NLS-1$
        result.put("Y", OPER_YOTTA); //$NON-NLS-1$
        result.put("z", OPER_ZEPTO); //$NON-NLS-1$
        result.put("Z", OPER_ZETTA); //$NON-NLS-1$

        // Callers get a read-only view; put on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(result);
    }
}
