package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Permittivity: a value measured in a unit of this quantity type.
 */
public class Permittivity extends Quantity<Permittivity> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Permittivity(Number value, Unit<Permittivity> unit) {
		// Unit<Permittivity> ties the unit to this quantity; units of other quantities do not
		// compile.
		super(value, unit);
	}
}
