package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SeismicMagnitude: a value measured in a unit of this quantity type.
 */
public class SeismicMagnitude extends Quantity<SeismicMagnitude> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SeismicMagnitude(Number value, Unit<SeismicMagnitude> unit) {
		// Unit<SeismicMagnitude> ties the unit to this quantity; other quantities' units do not
		// compile.
		super(value, unit);
	}
}
