package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity MolarEnergy: a value measured in a unit of this quantity type.
 */
public class MolarEnergy extends Quantity<MolarEnergy> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public MolarEnergy(Number value, Unit<MolarEnergy> unit) {
		// The Unit<MolarEnergy> type keeps units of other quantities out at compile time.
		super(value, unit);
	}
}
