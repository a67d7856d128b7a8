package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Helper class for transform the base units with prefix.
 * 
 */
public final class UnitPrefix {

    /**
     * Weak keys let prefixed units be dropped once unreferenced; each value maps the operation
     * back to the unit it was made from.
     */
    private static final Map<Unit<?>, Map<Operation, Unit<?>>> CACHE = 
            new WeakHashMap<Unit<?>, Map<Operation, Unit<?>>>();

    private static final Object CACHE_LOCK = new Object();

    private UnitPrefix() {
    }

    /**
     * This method transform the base units with specified {@link Operation} and
     * prefix String.
     * 
     * @param <Q> quantity type
     * @param unit the unit
     * @param transform the {@link Operation} for transforming
     * @param prefix the {@link String} with which we will prefix the unit's
     *        symbol and aliases
     * @return the prefixed unit, taken from the cache when already created
     */
    public static <Q extends Quantity<Q>> Unit<Q> transform(Unit<Q> unit,
            Operation transform, String prefix) {
        if (null == unit) {
            throw new IllegalArgumentException(
                    "The unit cannot be null."); //$NON-NLS-1$
        }

        // One lock guards both the cache lookup and the insert, so concurrent callers do not
        // create two units for the same base and operation.
        synchronized (CACHE_LOCK) {
            // Finds an existing prefixed unit by scanning for an entry whose operation maps back
            // to this base; the cost grows with the cache size.
            for (Iterator<Map.Entry<Unit<?>, Map<Operation, Unit<?>>>> items = CACHE
                    .entrySet().iterator(); items.hasNext();) {
                Map.Entry<Unit<?>, Map<Operation, Unit<?>>> entry = items
                        .next();

                Unit<?> result = entry.getValue().get(transform);

                // A hit returns the prefixed unit itself, the key of the cache entry.
                if (unit.equals(result)) {
                    @SuppressWarnings("unchecked")
                    Unit<Q> key = (Unit<Q>) entry.getKey();
                    return key;
                }
            }

            String symbol = unit.getSymbol();

            String prefixedSymbol = prefix.concat(symbol);

            Set<String> aliasesSet = unit.getAliases();

            // Stays null when the unit has no aliases, and is passed to transform as null in that
            // case.
            String[] prefixedAliases = null;

            int i = 0;
            if (!aliasesSet.isEmpty()) {
                prefixedAliases = new String[aliasesSet.size()];

                for (Iterator<String> aliases = aliasesSet.iterator(); aliases
                        .hasNext(); i++) {
                    String alias = aliases.next();
                    prefixedAliases[i] = prefix.concat(alias);
                }
            }

            Unit<Q> result = unit.transform(prefixedSymbol, prefixedAliases,
                    unit.getSystemName(), transform);

            // The entry is keyed by the new unit, so it lives only while that unit is strongly
            // reachable elsewhere.
            CACHE.put(result, Collections.singletonMap(transform, unit));

            return result;
        }
    }
}
