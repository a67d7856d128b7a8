package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.units.web.items.UnitInfo;

/**
 * Immutable implementation of {@link UnitInfo}; units are ordered by symbol.
 */
class UnitInfoImpl extends AbstractUnitInfo implements UnitInfo {

    UnitInfoImpl(String symbol, String name) {
        super(symbol, name);
    }

    @Override
    public int compareTo(UnitInfo other) {
        // Only the symbol is compared; equal symbols compare as 0, and a null symbol throws.
        return getSymbol().compareTo(other.getSymbol());
    }
}
