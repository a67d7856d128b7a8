package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity RadionuclideActivity: a value measured in a unit of this quantity type.
 */
public class RadionuclideActivity extends Quantity<RadionuclideActivity> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public RadionuclideActivity(Number value, Unit<RadionuclideActivity> unit) {
		// Only a unit typed for RadionuclideActivity fits, so units of other quantities are
		// rejected at compile time.
		super(value, unit);
	}
}
