package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity LuminousFlux: a value measured in a unit of this quantity type.
 */
public class LuminousFlux extends Quantity<LuminousFlux> {

	/**
	 * The class adds no fields, so the serialized form stays that of Quantity and this can stay 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public LuminousFlux(Number value, Unit<LuminousFlux> unit) {
		// Unit<LuminousFlux> ties the unit to this quantity; a unit of another quantity does not
		// compile here.
		super(value, unit);
	}
}
