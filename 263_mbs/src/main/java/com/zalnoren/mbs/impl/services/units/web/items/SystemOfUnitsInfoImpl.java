/*
 * Holds one system of units for the web layer: its id, name, quantities and prefixes are set once
 * in the constructor and returned as they are by the getters. Instances sort by name alone.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.units.web.items.PrefixInfo;
import com.zalnoren.mbs.services.units.web.items.QuantityInfo;
import com.zalnoren.mbs.services.units.web.items.SystemOfUnitsInfo;

import java.util.List;

/**
 * Immutable implementation of {@link SystemOfUnitsInfo}; systems are ordered by name.
 */
class SystemOfUnitsInfoImpl implements SystemOfUnitsInfo {

    private final long id;
    private final String name;
    private final List<QuantityInfo> quantities;
    private final List<PrefixInfo> prefixes;

    SystemOfUnitsInfoImpl(long id, String name, List<QuantityInfo> quantities, List<PrefixInfo> prefixes) {
        this.id = id;
        this.name = name;
        // Both lists are stored as passed, with no copy made here, so the getters hand out these
        // same list instances.
        this.quantities = quantities;
        this.prefixes = prefixes;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<QuantityInfo> getQuantities() {
        return quantities;
    }

    @Override
    public List<PrefixInfo> getPrefixes() {
        return prefixes;
    }

    @Override
    public int compareTo(SystemOfUnitsInfo other) {
        // Plain String order by UTF-16 code: "SI" sorts before "imperial", since 'S' is 83 and 'i'
        // is 105. Two systems with the same name compare as 0 even when their ids differ.
        return name.compareTo(other.getName());
    }
}
