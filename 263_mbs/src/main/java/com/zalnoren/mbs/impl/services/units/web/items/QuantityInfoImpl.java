/*
 * Describes one quantity type of a system of units: its class name, a readable name and the units
 * that measure it. Ordering, equality and hashing all use only the readable name, so two
 * quantities with the same name but different classes or units are equal and sort together.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.units.web.items.QuantityInfo;
import com.zalnoren.mbs.services.units.web.items.UnitInfo;

import java.util.List;

/**
 * Immutable implementation of the {@link QuantityInfo}.
 *
 */
class QuantityInfoImpl implements QuantityInfo {
    
    private final String className;
    private final String name;
    private final List<UnitInfo> units;

    QuantityInfoImpl(String className, String name, List<UnitInfo> units) {
        this.className = className;
        this.name = name;
        // The list is stored as given; the provider passes an unmodifiable view, so callers cannot
        // change it through getUnits.
        this.units = units;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public List<UnitInfo> getUnits() {
        return units;
    }

    @Override
    public int compareTo(QuantityInfo other) {
        return name.compareTo(other.getName());
    }
    
    @Override
    public int hashCode() {
        return name.hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof QuantityInfo)) {
            return false;
        }
        
        final QuantityInfo otherQuantityInfo = (QuantityInfo) other;
        
        return name.equals(otherQuantityInfo.getName());
    }

}
