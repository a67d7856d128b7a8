package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SeismicIntensity: a value measured in a unit of this quantity type.
 */
public class SeismicIntensity extends Quantity<SeismicIntensity> {

	/**
	 * The class adds no fields, so serialization follows Quantity and this value stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SeismicIntensity(Number value, Unit<SeismicIntensity> unit) {
		super(value, unit);
	}
}
