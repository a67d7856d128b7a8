package com.zalnoren.mbs.services.units;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A unit of a quantity type. A unit is either a base unit or made from a base unit by a list of
 * operations that turn a value in this unit into a value in the base unit; values are converted
 * between units of the same base through it.
 *
 * @param <Q> the type of quantity measured in this unit
 */
public class Unit<Q extends Quantity<Q>> {

	private final String symbol;
	private final Set<String> aliases;
	private final String systemName;
	private final Class<Q> quantityType;
	/** The base unit this unit is made from; this unit itself for a base unit. */
	private final Unit<Q> baseUnit;
	/** Turn a value in this unit into a value in the base unit, applied in order. */
	private final Operation[] toBase;

	/**
	 * Creates a base unit.
	 *
	 * @param symbol the symbol
	 * @param aliases further symbols, may be null
	 * @param systemName the name of the system of units
	 * @param quantityType the type of quantity measured
	 */
	public Unit(String symbol, String[] aliases, String systemName, Class<Q> quantityType) {
		// A base unit has no operations and passes a null base, so the private constructor makes
		// it its own base.
		this(symbol, aliases, systemName, quantityType, null, new Operation[0]);
	}

	private Unit(String symbol, String[] aliases, String systemName, Class<Q> quantityType,
			Unit<Q> baseUnit, Operation[] toBase) {
		this.symbol = symbol;
		this.aliases = null == aliases ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(aliases)));
		this.systemName = systemName;
		this.quantityType = quantityType;
		// A base unit points to itself, so isCompatible finds a base unit compatible with itself
		// and with every unit made from it.
		this.baseUnit = null == baseUnit ? this : baseUnit;
		this.toBase = toBase;
	}

	/**
	 * Creates a unit from this one: a value in the new unit is turned into a value in this unit by
	 * the given operations, applied in order.
	 */
	public Unit<Q> transform(String symbol, String[] aliases, String systemName, Operation... transformations) {
		// The new unit's operations come first, then this unit's own, so the chain always ends in
		// the base unit. Example: with m as base, km = m.transform(×1000) has [×1000], and a unit
		// made from km by ×1000 has [×1000, ×1000].
		List<Operation> operations = new ArrayList<Operation>(Arrays.asList(transformations));
		operations.addAll(Arrays.asList(toBase));
		return new Unit<Q>(symbol, aliases, systemName, quantityType, baseUnit,
				operations.toArray(new Operation[operations.size()]));
	}

	/**
	 * Converts the value given in this unit into the given unit.
	 *
	 * @throws IllegalArgumentException if the units are not compatible
	 */
	public Number convert(Number value, Unit<Q> unit) {
		if (!isCompatible(unit)) {
			throw new IllegalArgumentException("The unit " + symbol + " cannot be converted to " + unit);
		}
		// Equal units return the given value itself, without running any operation.
		if (equals(unit)) {
			return value;
		}
		Number result = value;
		for (Operation operation : toBase) {
			result = operation.calculate(result);
		}
		// From the base value into the target unit by the target's inverses, last operation first.
		// Example: cm made from m by /100; 3 km gives 3 × 1000 = 3000 m, then × 100 = 300000 cm.
		for (int i = unit.toBase.length - 1; i >= 0; i--) {
			result = unit.toBase[i].inverse().calculate(result);
		}
		return result;
	}

	/**
	 * Whether values in this unit can be converted to the given unit (both are made from the same
	 * base unit).
	 */
	public boolean isCompatible(Unit<?> unit) {
		// A null unit is never compatible, so convert with a null unit throws
		// IllegalArgumentException.
		return null != unit && baseUnit.equals(unit.baseUnit);
	}

	public String getSymbol() {
		return symbol;
	}

	public Set<String> getAliases() {
		return aliases;
	}

	public String getSystemName() {
		return systemName;
	}

	public Class<Q> getQuantityType() {
		return quantityType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Unit)) {
			return false;
		}
		Unit<?> other = (Unit<?>) obj;
		// Aliases, base unit and operations play no part in equality: same symbol, same quantity
		// type and same system name make two units equal.
		return symbol.equals(other.symbol) && quantityType == other.quantityType
				&& (null == systemName ? null == other.systemName : systemName.equals(other.systemName));
	}

	@Override
	public int hashCode() {
		// The system name is left out of the hash, which stays consistent with equals because
		// equal units share symbol and quantity type.
		return symbol.hashCode() * 31 + quantityType.getName().hashCode();
	}

	@Override
	public String toString() {
		return symbol;
	}
}
