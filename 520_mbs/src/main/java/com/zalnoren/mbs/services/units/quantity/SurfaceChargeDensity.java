package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SurfaceChargeDensity: a value measured in a unit of this quantity type.
 */
public class SurfaceChargeDensity extends Quantity<SurfaceChargeDensity> {

	/**
	 * No fields are added, so serialization follows Quantity and this value stays at 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SurfaceChargeDensity(Number value, Unit<SurfaceChargeDensity> unit) {
		super(value, unit);
	}
}
