package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Wavenumber: a value measured in a unit of this quantity type.
 */
public class Wavenumber extends Quantity<Wavenumber> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Wavenumber(Number value, Unit<Wavenumber> unit) {
		// Only a Unit<Wavenumber> is accepted; units of other quantities do not compile.
		super(value, unit);
	}
}
