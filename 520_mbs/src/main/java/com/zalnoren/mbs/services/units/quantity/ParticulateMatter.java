package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ParticulateMatter: a value measured in a unit of this quantity type.
 */
public class ParticulateMatter extends Quantity<ParticulateMatter> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ParticulateMatter(Number value, Unit<ParticulateMatter> unit) {
		// Only a unit typed for ParticulateMatter is accepted; other quantities' units fail to
		// compile.
		super(value, unit);
	}
}
