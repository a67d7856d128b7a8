package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Permeability: a value measured in a unit of this quantity type.
 */
public class Permeability extends Quantity<Permeability> {

	/**
	 * The class adds no fields, so the serialized form is Quantity's and this value stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Permeability(Number value, Unit<Permeability> unit) {
		super(value, unit);
	}
}
