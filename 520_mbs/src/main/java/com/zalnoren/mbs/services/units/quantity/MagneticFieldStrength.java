package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity MagneticFieldStrength: a value measured in a unit of this quantity type.
 */
public class MagneticFieldStrength extends Quantity<MagneticFieldStrength> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public MagneticFieldStrength(Number value, Unit<MagneticFieldStrength> unit) {
		// Only a Unit<MagneticFieldStrength> fits here; the generic type keeps units of other
		// quantities out at compile time.
		super(value, unit);
	}
}
