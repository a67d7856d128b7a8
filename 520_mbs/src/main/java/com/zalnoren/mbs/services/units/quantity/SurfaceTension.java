package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SurfaceTension: a value measured in a unit of this quantity type.
 */
public class SurfaceTension extends Quantity<SurfaceTension> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SurfaceTension(Number value, Unit<SurfaceTension> unit) {
		// Only a Unit<SurfaceTension> is accepted; units of other quantities are kept out at
		// compile time.
		super(value, unit);
	}
}
