package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity LuminousIntensity: a value measured in a unit of this quantity type.
 */
public class LuminousIntensity extends Quantity<LuminousIntensity> {

	/**
	 * No fields are added here, so the serialized form is Quantity's and this value can stay 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public LuminousIntensity(Number value, Unit<LuminousIntensity> unit) {
		// The unit must be typed for LuminousIntensity, so units of other quantities are rejected
		// at compile time.
		super(value, unit);
	}
}
