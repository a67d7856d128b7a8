package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SpecificHeatCapacity: a value measured in a unit of this quantity type.
 */
public class SpecificHeatCapacity extends Quantity<SpecificHeatCapacity> {

	/**
	 * The class adds no fields, so the serialized form is that of Quantity and this can stay 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SpecificHeatCapacity(Number value, Unit<SpecificHeatCapacity> unit) {
		super(value, unit);
	}
}
