package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SpecificElectricResistance: a value measured in a unit of this quantity type.
 */
public class SpecificElectricResistance extends Quantity<SpecificElectricResistance> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SpecificElectricResistance(Number value, Unit<SpecificElectricResistance> unit) {
		// The unit must be typed for SpecificElectricResistance, so a unit of another quantity
		// fails to compile.
		super(value, unit);
	}
}
