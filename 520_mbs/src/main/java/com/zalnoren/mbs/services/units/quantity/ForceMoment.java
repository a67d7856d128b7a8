package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ForceMoment: a value measured in a unit of this quantity type.
 */
public class ForceMoment extends Quantity<ForceMoment> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ForceMoment(Number value, Unit<ForceMoment> unit) {
		// UnitUtil.createQuantity finds this (Number, Unit) constructor by reflection; keep it
		// public and unchanged.
		super(value, unit);
	}
}
