package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static information prefixes for quick reference and map of all information
 * prefixes with their string representation.
 * 
 */
public final class InformationPrefix {

    // String representations of the prefixes.
    public static final String KIBI = "Ki"; //$NON-NLS-1$
    public static final String MEBI = "Mi"; //$NON-NLS-1$
    public static final String GIBI = "Gi"; //$NON-NLS-1$
    public static final String TEBI = "Ti"; //$NON-NLS-1$
    public static final String PEBI = "Pi"; //$NON-NLS-1$
    public static final String EXBI = "Ei"; //$NON-NLS-1$
    public static final String ZEBI = "Zi"; //$NON-NLS-1$
    public static final String YOBI = "Yi"; //$NON-NLS-1$
    /**
     * These decimal-looking symbols map to binary factors below, so "K" means 1024 here, not 1000.
     */
    public static final String KILO = "K"; //$NON-NLS-1$
    public static final String MEGA = "M"; //$NON-NLS-1$
    public static final String GIGA = "G"; //$NON-NLS-1$

    // Operations related to the prefixes.
    public static final Operation OPER_KIBI = new MultiplyOperation(
            new Integer(1024));
    public static final Operation OPER_MEBI = new MultiplyOperation(
            new Integer(1048576));
    public static final Operation OPER_GIBI = new MultiplyOperation(
            new Integer(1073741824));
    /**
     * From Ti upward the factor no longer fits in an Integer; 2^40 = 1099511627776 needs a Long.
     */
    public static final Operation OPER_TEBI =
            new MultiplyOperation(new Long(1099511627776L));
    public static final Operation OPER_PEBI =
            new MultiplyOperation(new Long(1125899906842624L));
    public static final Operation OPER_EXBI =
            new MultiplyOperation(new Long(1152921504606846976L));
    /**
     * 2^70 and 2^80 exceed Long.MAX_VALUE (about 9.2e18), so BigInteger built from a decimal
     * string is used.
     */
    public static final Operation OPER_ZEBI =
            new MultiplyOperation(new BigInteger("1180591620717411303424")); //$NON-NLS-1$
    public static final Operation OPER_YOBI =
            new MultiplyOperation(new BigInteger("1208925819614629174706176")); //$NON-NLS-1$
    /**
     * Same factor as OPER_KIBI but a separate instance, so the two are distinct Operation objects.
     */
    public static final Operation OPER_KILO = new MultiplyOperation(
            new Integer(1024));
    public static final Operation OPER_MEGA = new MultiplyOperation(
            new Integer(1048576));
    public static final Operation OPER_GIGA = new MultiplyOperation(
            new Integer(1073741824));

    /**
     * Holds constants only and is never instantiated.
     */
    private InformationPrefix() {
    }

    /**
     * Returns {@link Map} with {@link String} keys equal to the prefix's symbol
     * and {@link Operation} values.
     * 
     * @return an unmodifiable map with information prefixes' operations
     *          mapped to their symbols
     */
    public static Map<String, Operation> getPrefixToOperationMap() {
        // Capacity 11 with load factor 1 holds all eleven entries without a rehash.
        final Map<String, Operation> result =
                new HashMap<String, Operation>(11, 1F);

        result.put(KIBI, OPER_KIBI);
        result.put(MEBI, OPER_MEBI);
        result.put(GIBI, OPER_GIBI);
        result.put(TEBI, OPER_TEBI);
        result.put(PEBI, OPER_PEBI);
        result.put(EXBI, OPER_EXBI);
        result.put(ZEBI, OPER_ZEBI);
        result.put(YOBI, OPER_YOBI);
        result.put(KILO, OPER_KILO);
        result.put(MEGA, OPER_MEGA);
        result.put(GIGA, OPER_GIGA);

        // A new map is built on every call and wrapped, so callers cannot change the shared table.
        return Collections.unmodifiableMap(result);
    }

}
