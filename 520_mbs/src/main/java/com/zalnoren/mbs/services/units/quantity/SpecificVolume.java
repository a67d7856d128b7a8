package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SpecificVolume: a value measured in a unit of this quantity type.
 */
public class SpecificVolume extends Quantity<SpecificVolume> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SpecificVolume(Number value, Unit<SpecificVolume> unit) {
		// Unit<SpecificVolume> ties the unit to this quantity; units of other quantities do not
		// compile.
		super(value, unit);
	}
}
