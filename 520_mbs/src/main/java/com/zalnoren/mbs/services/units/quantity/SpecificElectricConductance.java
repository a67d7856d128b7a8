package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity SpecificElectricConductance: a value measured in a unit of this quantity type.
 */
public class SpecificElectricConductance extends Quantity<SpecificElectricConductance> {

	/**
	 * No fields are added here, so the serialized form is Quantity's and this value can stay 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public SpecificElectricConductance(Number value, Unit<SpecificElectricConductance> unit) {
		super(value, unit);
	}
}
