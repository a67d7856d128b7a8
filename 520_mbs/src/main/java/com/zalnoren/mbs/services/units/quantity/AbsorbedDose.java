package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity AbsorbedDose: a value measured in a unit of this quantity type.
 */
public class AbsorbedDose extends Quantity<AbsorbedDose> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public AbsorbedDose(Number value, Unit<AbsorbedDose> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
