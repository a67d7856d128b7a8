package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ReactiveEnergy: a value measured in a unit of this quantity type.
 */
public class ReactiveEnergy extends Quantity<ReactiveEnergy> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ReactiveEnergy(Number value, Unit<ReactiveEnergy> unit) {
		// The unit is typed for ReactiveEnergy, so a unit of another quantity fails to compile.
		super(value, unit);
	}
}
