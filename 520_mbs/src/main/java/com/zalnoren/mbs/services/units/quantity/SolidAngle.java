package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SolidAngle: a value measured in a unit of this quantity type.
 */
public class SolidAngle extends Quantity<SolidAngle> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SolidAngle(Number value, Unit<SolidAngle> unit) {
		// Only a Unit<SolidAngle> fits, so units of other quantities are rejected here.
		super(value, unit);
	}
}
