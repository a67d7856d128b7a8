package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ElectricFieldStrength: a value measured in a unit of this quantity type.
 */
public class ElectricFieldStrength extends Quantity<ElectricFieldStrength> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ElectricFieldStrength(Number value, Unit<ElectricFieldStrength> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public as is.
		super(value, unit);
	}
}
