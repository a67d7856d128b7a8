package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SurfaceDensity: a value measured in a unit of this quantity type.
 */
public class SurfaceDensity extends Quantity<SurfaceDensity> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SurfaceDensity(Number value, Unit<SurfaceDensity> unit) {
		// The unit is typed for SurfaceDensity, so a unit of another quantity fails to compile.
		super(value, unit);
	}
}
