package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SpecificEnergy: a value measured in a unit of this quantity type.
 */
public class SpecificEnergy extends Quantity<SpecificEnergy> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SpecificEnergy(Number value, Unit<SpecificEnergy> unit) {
		// Only a Unit<SpecificEnergy> is accepted; units of other quantities are kept out at
		// compile time.
		super(value, unit);
	}
}
