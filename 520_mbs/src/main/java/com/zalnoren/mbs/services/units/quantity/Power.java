package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Power: a value measured in a unit of this quantity type.
 */
public class Power extends Quantity<Power> {

	/**
	 * No fields are added here, so serialization follows Quantity and this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Power(Number value, Unit<Power> unit) {
		super(value, unit);
	}
}
