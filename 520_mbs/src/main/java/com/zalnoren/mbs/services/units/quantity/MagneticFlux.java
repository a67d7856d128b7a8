package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity MagneticFlux: a value measured in a unit of this quantity type.
 */
public class MagneticFlux extends Quantity<MagneticFlux> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public MagneticFlux(Number value, Unit<MagneticFlux> unit) {
		// The unit is typed for MagneticFlux, so mixing in a unit of another quantity fails to
		// compile.
		super(value, unit);
	}
}
