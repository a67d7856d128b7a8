package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Area: a value measured in a unit of this quantity type.
 */
public class Area extends Quantity<Area> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Area(Number value, Unit<Area> unit) {
		// UnitUtil.createQuantity finds this (Number, Unit) constructor by reflection; keep it
		// public.
		super(value, unit);
	}
}
