package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity Volume: a value measured in a unit of this quantity type.
 */
public class Volume extends Quantity<Volume> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public Volume(Number value, Unit<Volume> unit) {
		// The unit is typed for Volume, so units of other quantities fail to compile.
		super(value, unit);
	}
}
