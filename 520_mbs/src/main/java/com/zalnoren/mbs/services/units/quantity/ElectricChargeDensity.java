package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ElectricChargeDensity: a value measured in a unit of this quantity type.
 */
public class ElectricChargeDensity extends Quantity<ElectricChargeDensity> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ElectricChargeDensity(Number value, Unit<ElectricChargeDensity> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public as is.
		super(value, unit);
	}
}
