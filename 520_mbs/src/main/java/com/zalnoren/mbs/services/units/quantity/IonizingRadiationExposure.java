package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity IonizingRadiationExposure: a value measured in a unit of this quantity type.
 */
public class IonizingRadiationExposure extends Quantity<IonizingRadiationExposure> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public IonizingRadiationExposure(Number value, Unit<IonizingRadiationExposure> unit) {
		// UnitUtil.createQuantity looks up this (Number, Unit) constructor by reflection, so it
		// must stay public as is.
		super(value, unit);
	}
}
