package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

/**
 * The quantity color: a compound value (three components, e.g. hue, saturation, value) in a
 * color unit.
 */
public class Color extends Quantity<Color> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the color with the given value (a compound number) and unit.
	 */
	public Color(Number value, Unit<Color> unit) {
		// UnitUtil.createQuantity calls this constructor; the component methods below work only if
		// the value is a CompoundNumber.
		super(value, unit);
	}

	/**
	 * Creates the color with the given unit and components.
	 */
	public Color(Unit<Color> unit, Number[] components) {
		// The components are copied into a new CompoundNumber, so the caller's array can change
		// afterwards.
		super(new CompoundNumber(components), unit);
	}

	/** Returns the number of components. */
	public int size() {
		// A color made with a plain, non-compound value throws ClassCastException here and in
		// getValue(int).
		return ((CompoundNumber) getValue()).size();
	}

	/** Returns the component at the given index. */
	public Number getValue(int index) {
		return ((CompoundNumber) getValue()).getValue(index);
	}

	/** Returns the component at the given index as a float. */
	public float floatValue(int index) {
		return getValue(index).floatValue();
	}

	/** Returns the component at the given index as an int. */
	public int intValue(int index) {
		return getValue(index).intValue();
	}
}
