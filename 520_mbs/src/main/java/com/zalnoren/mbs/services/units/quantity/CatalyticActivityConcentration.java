package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity CatalyticActivityConcentration: a value measured in a unit of this quantity type.
 */
public class CatalyticActivityConcentration extends Quantity<CatalyticActivityConcentration> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public CatalyticActivityConcentration(Number value, Unit<CatalyticActivityConcentration> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so its
		// public signature must stay as it is.
		super(value, unit);
	}
}
