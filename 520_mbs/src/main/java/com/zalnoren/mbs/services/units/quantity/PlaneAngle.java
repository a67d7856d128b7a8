package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity PlaneAngle: a value measured in a unit of this quantity type.
 */
public class PlaneAngle extends Quantity<PlaneAngle> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public PlaneAngle(Number value, Unit<PlaneAngle> unit) {
		// Only a Unit<PlaneAngle> fits, so units of other quantities are rejected at compile time.
		super(value, unit);
	}
}
