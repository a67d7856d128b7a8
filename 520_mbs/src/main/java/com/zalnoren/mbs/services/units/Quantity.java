package com.zalnoren.mbs.services.units;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.Util;

/**
 * A value measured in a unit; as a number it gives its value. Quantities of one type compare
 * after conversion into the same unit. The quantity types (package quantity) extend this class.
 *
 * @param <Q> the quantity type
 */
public class Quantity<Q extends Quantity<Q>> extends Number implements Comparable<Q> {

	private static final long serialVersionUID = 1L;

	private final Number value;
	private final Unit<Q> unit;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Quantity(Number value, Unit<Q> unit) {
		this.value = value;
		this.unit = unit;
	}

	public Number getValue() {
		return value;
	}

	public Unit<Q> getUnit() {
		return unit;
	}

	/**
	 * Returns this quantity converted into the given unit.
	 */
	public Q to(Unit<Q> unit) {
		// Converts the value first, then wraps it in the quantity type that UnitUtil makes for the
		// target unit.
		return UnitUtil.createQuantity(this.unit.convert(value, unit), unit);
	}

	@Override
	public int compareTo(Q other) {
		// Converts other into this quantity's unit before comparing, so 1 km compares greater than
		// 999 m.
		return Calculator.INSTANCE.compare(value, other.getUnit().convert(other.getValue(), unit));
	}

	@Override
	public int intValue() {
		// Narrowing follows the value's own Number, so a Double 2.7 gives 2.
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Quantity)) {
			return false;
		}
		Quantity<?> other = (Quantity<?>) obj;
		// Unlike compareTo, equals needs the same unit: 1 km and 1000 m compare as 0 but are not
		// equal.
		return unit.equals(other.unit) && Calculator.INSTANCE.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return (int) Util.toHashValue(value) ^ unit.hashCode();
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}
}
