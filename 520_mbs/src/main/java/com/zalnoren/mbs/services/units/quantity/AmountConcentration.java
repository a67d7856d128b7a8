package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity AmountConcentration: a value measured in a unit of this quantity type.
 */
public class AmountConcentration extends Quantity<AmountConcentration> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public AmountConcentration(Number value, Unit<AmountConcentration> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
