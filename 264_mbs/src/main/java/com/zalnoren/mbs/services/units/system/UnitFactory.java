package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * Creates units.
 * 
 */
public final class UnitFactory {
    
    /**
     * Every unit made by this factory carries this name, so units from different factories stay
     * separate even with the same symbol.
     */
    private final String systemName;
    
    /**
     * Creates a UnitFactory for the system of units with the specified name.
     * Example: system name for <i>SI(metre, kilogram, second)</i> units is “SI”. 
     * System name for US Customary units is “U.S. Customary”.
     *
     * @param systemName
     *      the name of the system of units for which this factory creates units.
     */
    public UnitFactory(String systemName) {
        // Checked once here so that every create and transform call can use the name without
        // checking it again.
        if (null == systemName) {
            throw new IllegalArgumentException("The system name cannot be null.");
        }
        this.systemName = systemName;
    }
    
    /**
     * Creates a new unit with the specified symbol and quantity type.
     * 
     * @param symbol 
     *      a symbolic identifier for the base unit to create.
     * @param quantityType
     *      the type of the quantity to which unit to measure.
     * @return The base unit with symbol <code>symbol</code>.
     */
    public <Q extends Quantity<Q>> Unit<Q> create(String symbol, Class<Q> quantityType) {
        // Passes null aliases, which the longer overload accepts.
        return create(symbol, null, quantityType);
    }
    
    /**
     * Creates a new unit with specified symbol, aliases and quantity type.
     * 
     * @param symbol 
     *      a symbolic identifier for the base unit to create.
     * @param aliases 
     *      additional identifiers (greek letters, etc). May be null.
     * @param quantityType
     *      the type of the quantity to which unit to measure.
     * @return The base unit with symbol <code>symbol</code>.
     */
    public <Q extends Quantity<Q>> Unit<Q> create(String symbol, String[] aliases, Class<Q> quantityType) {
        // Each call returns a new Unit, so two calls with the same symbol give two different
        // objects.
        return new Unit<Q>(symbol, aliases, systemName, quantityType);
    }     

    /**
     * Transforms specified <code>baseUnit</code> with specified <code>symbol</code> and following transformations to create a new one.
     * 
     * @param baseUnit 
     *      a base unit from which to create new unit. 
     *      May be a base unit but also may be transformed recursively.
     * @param symbol 
     *      a symbolic identifier for the unit to create.
     * @param transformations
     *      the transformation operations in the resulting unit.
     * @return The transformed unit with symbolic identifier <code>symbol</code>.
     */
    public <Q extends Quantity<Q>> Unit<Q> transform(Unit<Q> baseUnit, String symbol, Operation... transformations) {
        // Passes null aliases; several operations are handed on in the order given.
        return transform(baseUnit, symbol, null, transformations);
    }
    
    /**
     * Transforms specified <code>baseUnit</code> with specified <code>symbol</code>, <code>aliases</code> and following transformations to create a new one.
     * 
     * @param baseUnit 
     *      a base unit from which to create new unit.
     *      May be a base unit but also may be transformed recursively.
     * @param symbol 
     *      a symbolic identifier for the unit to create.
     * @param aliases 
     *      additional identifiers (greek letters, etc). May be null.
     * @param transformations 
     *      the transformation operations in the resulting unit.
     * @return The transformed unit with symbolic identifier <code>symbol</code>.
     */
    public <Q extends Quantity<Q>> Unit<Q> transform(Unit<Q> baseUnit, String symbol, String[] aliases, Operation... transformations) {
        // Only the base unit is checked here; symbol, aliases and operations go to Unit.transform
        // as they are.
        if (null == baseUnit) {
            throw new IllegalArgumentException("The base unit cannot be null.");
        }
        // The new unit takes this factory's system name, not the base unit's, so a derived unit
        // may belong to a different system than its base.
        return baseUnit.transform(symbol, aliases, systemName, transformations);
    }
}
