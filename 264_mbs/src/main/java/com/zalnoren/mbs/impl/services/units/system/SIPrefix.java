/*
 * Defines the SI prefix symbols, a scalar MultiplyOperation for each power-of-ten prefix, and
 * their inverses for the fractional prefixes, then exposes them as a symbol-to-operation map. The
 * map keys reuse the String constants, so a symbol and its operation stay paired in one place.
 * getPrefixToOperationMap builds a new HashMap on each call but always fills it with the same
 * static Operation instances.
 */
package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static SI prefixes for quick reference and map of all SI prefixes with their
 * string representation.
 * 
 */
public final class SIPrefix {

    // String representations of the prefixes.
    public static final String DECA = "da"; //$NON-NLS-1$
    public static final String HECTO = "h"; //$NON-NLS-1$
    public static final String KILO = "k"; //$NON-NLS-1$
    /**
     * Several symbols differ only by case ("M"/"m", "P"/"p", "Y"/"y", "Z"/"z"), so any lookup that
     * changed the case of its input would confuse mega with milli.
     */
    public static final String MEGA = "M"; //$NON-NLS-1$
    public static final String GIGA = "G"; //$NON-NLS-1$
    public static final String TERA = "T"; //$NON-NLS-1$
    public static final String PETA = "P"; //$NON-NLS-1$
    public static final String EXA = "E"; //$NON-NLS-1$
    public static final String ZETTA = "Z"; //$NON-NLS-1$
    public static final String YOTTA = "Y"; //$NON-NLS-1$
    public static final String DECI = "d"; //$NON-NLS-1$
    public static final String CENTI = "c"; //$NON-NLS-1$
    public static final String MILLI = "m"; //$NON-NLS-1$
    /**
     * Written as a Unicode escape so the symbol is one non-ASCII character regardless of the
     * source file encoding.
     */
    public static final String MICRO = "\u00B5"; //$NON-NLS-1$
    public static final String NANO = "n"; //$NON-NLS-1$
    public static final String PICO = "p"; //$NON-NLS-1$
    public static final String FEMTO = "f"; //$NON-NLS-1$
    public static final String ATTO = "a"; //$NON-NLS-1$
    public static final String ZEPTO = "z"; //$NON-NLS-1$
    public static final String YOCTO = "y"; //$NON-NLS-1$

    // Operations related to the prefixes.
    public static final Operation OPER_DECA = new MultiplyOperation(
            UnitNumbers.INTEGER_10);

    public static final Operation OPER_HECTO = new MultiplyOperation(
            UnitNumbers.INTEGER_100);

    /**
     * The multiplier is UnitNumbers.INTEGER_1000, so applying this operation to 5 multiplies it by
     * that constant.
     */
    public static final Operation OPER_KILO = new MultiplyOperation(
            UnitNumbers.INTEGER_1000);

    public static final Operation OPER_MEGA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E6);

    public static final Operation OPER_GIGA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E9);

    public static final Operation OPER_TERA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E12);

    public static final Operation OPER_PETA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E15);

    public static final Operation OPER_EXA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E18);

    public static final Operation OPER_ZETTA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E21);

    public static final Operation OPER_YOTTA = new MultiplyOperation(
            UnitNumbers.INTEGER_1E24);

    /**
     * The fractional prefixes must be declared after their multiplying counterparts, because
     * static fields initialise top to bottom and inverse() on a field still null would fail class
     * initialisation.
     */
    public static final Operation OPER_DECI = OPER_DECA.inverse();

    public static final Operation OPER_CENTI = OPER_HECTO.inverse();

    /**
     * Obtained from OPER_KILO.inverse(), so milli undoes exactly the factor kilo applies.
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
     * Private so no instance is created; all members are static.
     */
    private SIPrefix() {
    }

    /**
     * Returns {@link Map} with {@link String} keys equal to the prefix's symbol
     * and {@link Operation} values.
     * 
     * @return an unmodifiable map with SI prefix's operations mapped to their
     * symbols
     */
    public static Map<String, Operation> getPrefixToOperationMap() {
        // Initial capacity 20 and load factor 1 hold the twenty entries below without rehashing.
        final Map<String, Operation> result = new HashMap<String, Operation>(20, 1F);
        
        //#0x3BC = 956
        //#0xB5 = 181

        result.put(ATTO, OPER_ATTO);
        result.put(CENTI, OPER_CENTI);
        result.put(DECA, OPER_DECA);
        result.put(DECI, OPER_DECI);
        result.put(EXA, OPER_EXA);
        result.put(FEMTO, OPER_FEMTO);
        result.put(GIGA, OPER_GIGA);
        result.put(HECTO, OPER_HECTO);
        result.put(KILO, OPER_KILO);
        result.put(MEGA, OPER_MEGA);
        // Keyed by the single escaped character in MICRO; a look-alike character or a Latin letter
        // in its place finds no entry.
        result.put(MICRO, OPER_MICRO);
        result.put(MILLI, OPER_MILLI);
        result.put(NANO, OPER_NANO);
        result.put(PETA, OPER_PETA);
        result.put(PICO, OPER_PICO);
        result.put(TERA, OPER_TERA);
        result.put(YOCTO, OPER_YOCTO);
        result.put(YOTTA, OPER_YOTTA);
        result.put(ZEPTO, OPER_ZEPTO);
        result.put(ZETTA, OPER_ZETTA);

        // The unmodifiable wrapper lets callers read but not add or replace prefixes; mutators
        // throw UnsupportedOperationException.
        return Collections.unmodifiableMap(result);
    }
}
