package com.zalnoren.mbs.services.units;

import com.zalnoren.mbs.impl.services.units.Activator;

import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for quantities and units: creates the quantity of a unit's quantity type and finds a
 * unit by symbol in the systems of units.
 */
public final class UnitUtil {

	private UnitUtil() {
	}

	/**
	 * Creates a quantity of the unit's quantity type with the given value.
	 */
	@SuppressWarnings("unchecked")
	public static <Q extends Quantity<Q>> Q createQuantity(Number value, Unit<?> unit) {
		if (null == unit) {
			throw new IllegalArgumentException("The unit cannot be null.");
		}
		try {
			// The quantity type needs a public constructor taking (Number, Unit); getConstructor
			// finds no other.
			return (Q) unit.getQuantityType().getConstructor(Number.class, Unit.class).newInstance(value, unit);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is passed on as the cause, not the reflective
			// wrapper.
			throw new IllegalArgumentException("Cannot create " + unit.getQuantityType().getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + unit.getQuantityType().getName(), e);
		}
	}

	/**
	 * Returns the unit with the given symbol or alias from the named system of units, or from any
	 * system when the name is null.
	 *
	 * @throws IllegalArgumentException if there is no such unit
	 */
	public static Unit<?> getUnit(String symbol, String systemName) {
		if (null != systemName) {
			return Activator.getSystemOfUnits(systemName).getUnit(symbol);
		}
		// The first system in iteration order that knows the symbol wins, so a symbol present in
		// several systems resolves to that one.
		for (SystemOfUnits system : Activator.SYSTEMS) {
			try {
				return system.getUnit(symbol);
			} catch (IllegalArgumentException e) {
				// not in this system, try the next one
			}
		}
		throw new IllegalArgumentException("There is no unit with symbol/alias: " + symbol);
	}
}
