package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Temperature: a value measured in a unit of this quantity type.
 */
public class Temperature extends Quantity<Temperature> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Temperature(Number value, Unit<Temperature> unit) {
		// Unit<Temperature> ties the unit to this quantity, so other units do not compile.
		super(value, unit);
	}
}
