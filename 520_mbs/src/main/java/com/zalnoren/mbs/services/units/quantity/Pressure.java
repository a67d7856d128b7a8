package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Pressure: a value measured in a unit of this quantity type.
 */
public class Pressure extends Quantity<Pressure> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Pressure(Number value, Unit<Pressure> unit) {
		// Only a Unit<Pressure> is accepted; the generic type keeps other units out.
		super(value, unit);
	}
}
