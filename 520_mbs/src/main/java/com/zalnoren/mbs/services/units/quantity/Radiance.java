package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Radiance: a value measured in a unit of this quantity type.
 */
public class Radiance extends Quantity<Radiance> {

	/**
	 * The class adds no fields, so the serialized form is Quantity's and this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Radiance(Number value, Unit<Radiance> unit) {
		super(value, unit);
	}
}
