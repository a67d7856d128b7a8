package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Mass: a value measured in a unit of this quantity type.
 */
public class Mass extends Quantity<Mass> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Mass(Number value, Unit<Mass> unit) {
		// Only a Unit<Mass> is accepted, so units of other quantities cannot be passed here.
		super(value, unit);
	}
}
