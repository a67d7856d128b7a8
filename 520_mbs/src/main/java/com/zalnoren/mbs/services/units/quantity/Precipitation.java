package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Precipitation: a value measured in a unit of this quantity type.
 */
public class Precipitation extends Quantity<Precipitation> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Precipitation(Number value, Unit<Precipitation> unit) {
		// The unit must be typed for Precipitation, so units of other quantities fail to compile.
		super(value, unit);
	}
}
