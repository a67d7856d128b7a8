package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ApparentPower: a value measured in a unit of this quantity type.
 */
public class ApparentPower extends Quantity<ApparentPower> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ApparentPower(Number value, Unit<ApparentPower> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
