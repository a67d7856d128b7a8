package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity RadiantIntensity: a value measured in a unit of this quantity type.
 */
public class RadiantIntensity extends Quantity<RadiantIntensity> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public RadiantIntensity(Number value, Unit<RadiantIntensity> unit) {
		// Unit<RadiantIntensity> ties the unit to this quantity; units of other quantities do not
		// compile.
		super(value, unit);
	}
}
