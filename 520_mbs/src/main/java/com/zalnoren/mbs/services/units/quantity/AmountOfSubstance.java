package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity AmountOfSubstance: a value measured in a unit of this quantity type.
 */
public class AmountOfSubstance extends Quantity<AmountOfSubstance> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public AmountOfSubstance(Number value, Unit<AmountOfSubstance> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
