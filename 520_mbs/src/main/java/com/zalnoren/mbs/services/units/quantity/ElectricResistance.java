package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ElectricResistance: a value measured in a unit of this quantity type.
 */
public class ElectricResistance extends Quantity<ElectricResistance> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ElectricResistance(Number value, Unit<ElectricResistance> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public.
		super(value, unit);
	}
}
