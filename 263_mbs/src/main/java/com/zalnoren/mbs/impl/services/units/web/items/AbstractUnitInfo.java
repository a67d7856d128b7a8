/*
 * Holds the symbol and display name shared by prefix and unit descriptions; both are set once at
 * construction and exposed through final getters.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

/**
 * @see UnitInfo
 * @see PrefixInfo
 */
class AbstractUnitInfo {
    private final String symbol;
    private final String name;

    AbstractUnitInfo(String symbol, String name) {
        this.symbol = symbol;
        this.name = name;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final String getName() {
        return name;
    }
}
