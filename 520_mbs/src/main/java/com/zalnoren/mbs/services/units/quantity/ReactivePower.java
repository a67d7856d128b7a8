package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ReactivePower: a value measured in a unit of this quantity type.
 */
public class ReactivePower extends Quantity<ReactivePower> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ReactivePower(Number value, Unit<ReactivePower> unit) {
		// Only a Unit<ReactivePower> is accepted; units of other quantities are kept out at
		// compile time.
		super(value, unit);
	}
}
