package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Speed: a value measured in a unit of this quantity type.
 */
public class Speed extends Quantity<Speed> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Speed(Number value, Unit<Speed> unit) {
		// Only a Unit<Speed> fits, so units of other quantities are rejected at compile time.
		super(value, unit);
	}
}
