/*
 * Resolves unit symbols that may carry a leading prefix: a symbol is first looked up as given, and
 * otherwise split into a prefix and a remainder that is resolved recursively. The prefix's
 * Operation from the supplied map is then applied through UnitPrefix.transform. The longest prefix
 * key, computed once in the constructor, bounds how many leading characters are tried.
 */
package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.system.BaseSystemOfUnits;

import java.util.Iterator;
import java.util.Map;

public class SystemOfUnitsWithPrefixes extends BaseSystemOfUnits {

    private final Map<String, Operation> prefixToOperation;

    /**
     * Length of the longest key in prefixToOperation; 2 for the SIPrefix map because of "da".
     */
    private int maxPrefixLength;

    public SystemOfUnitsWithPrefixes(String systemName,
            Class<?> unitConstantClass, Map<String, Operation> prefixToOperation) {
        super(systemName, unitConstantClass);
        this.prefixToOperation = prefixToOperation;

        String prefix;
        // Reading keySet() needs a non-null map with non-null keys, otherwise this throws
        // NullPointerException.
        for (Iterator<String> prefixes = prefixToOperation.keySet().iterator(); prefixes
                .hasNext();) {
            prefix = prefixes.next();
            if (maxPrefixLength < prefix.length()) {
                maxPrefixLength = prefix.length();
            }
        }
    }

    public Unit<?> getUnit(String symbol) {
        if (null == symbol) {
            throw new IllegalArgumentException("The unit symbol or alias is null."); //$NON-NLS-1$
        }

        Unit<?> unit = getUnitInternal(symbol);

        // Both an unknown unit and a prefix absent from the map end here as
        // IllegalArgumentException.
        if (unit == null) {
            throw new IllegalArgumentException(
                    "There is no unit with symbol/alias: " + symbol //$NON-NLS-1$
            );
        }

        return unit;
    }

    private Unit<?> getUnitInternal(String symbol) {
        String partialSymbol = symbol;
        StringBuilder prefixBuilder = new StringBuilder();

        // try to find the unit directly:
        Unit<?> unit = (Unit<?>) symbolToUnit.get(partialSymbol);

        // grow the prefix one character at a time up to the longest known prefix:
        while ((unit == null) && (partialSymbol.length() > 0)
                && (prefixBuilder.length() <= maxPrefixLength)) {
            // set next longer prefix
            prefixBuilder.append(partialSymbol.charAt(0));

            // set next partial symbol
            partialSymbol = partialSymbol.substring(1);

            // and check it:
            Unit<?> baseUnit = getUnitInternal(partialSymbol);

            // For "km" with "m" registered, the direct lookup misses, "k" is split off, "m"
            // resolves, and the kilo operation is found, so the prefixed unit is built.
            if (baseUnit != null) {
                String prefix = prefixBuilder.toString();
                Operation transform = prefixToOperation.get(prefix);

                if (transform != null) {
                    unit = UnitPrefix.transform(baseUnit, transform, prefix);
                }
            }
        }

        return unit;
    }
}
