package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Time: a value measured in a unit of this quantity type.
 */
public class Time extends Quantity<Time> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Time(Number value, Unit<Time> unit) {
		// Only a Unit<Time> fits; units of other quantities are rejected.
		super(value, unit);
	}
}
