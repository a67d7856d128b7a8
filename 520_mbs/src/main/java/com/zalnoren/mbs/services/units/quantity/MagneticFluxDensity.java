package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity MagneticFluxDensity: a value measured in a unit of this quantity type.
 */
public class MagneticFluxDensity extends Quantity<MagneticFluxDensity> {

	/**
	 * The class adds no fields, so serialization follows Quantity and this value can stay at 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public MagneticFluxDensity(Number value, Unit<MagneticFluxDensity> unit) {
		super(value, unit);
	}
}
