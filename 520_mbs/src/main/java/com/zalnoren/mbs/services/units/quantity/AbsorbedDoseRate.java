package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity AbsorbedDoseRate: a value measured in a unit of this quantity type.
 */
public class AbsorbedDoseRate extends Quantity<AbsorbedDoseRate> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public AbsorbedDoseRate(Number value, Unit<AbsorbedDoseRate> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
