package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity RadonConcentration: a value measured in a unit of this quantity type.
 */
public class RadonConcentration extends Quantity<RadonConcentration> {

	/**
	 * No fields are added, so the serialized form is that of Quantity and this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public RadonConcentration(Number value, Unit<RadonConcentration> unit) {
		super(value, unit);
	}
}
