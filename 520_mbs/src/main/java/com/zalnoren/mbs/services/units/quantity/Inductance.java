package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Inductance: a value measured in a unit of this quantity type.
 */
public class Inductance extends Quantity<Inductance> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Inductance(Number value, Unit<Inductance> unit) {
		// UnitUtil.createQuantity finds this (Number, Unit) constructor by reflection; keep it
		// public and unchanged.
		super(value, unit);
	}
}
