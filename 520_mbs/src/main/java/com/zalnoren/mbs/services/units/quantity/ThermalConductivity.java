package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity ThermalConductivity: a value measured in a unit of this quantity type.
 */
public class ThermalConductivity extends Quantity<ThermalConductivity> {

	/**
	 * The class adds no fields, so the serialized form is Quantity's and this stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public ThermalConductivity(Number value, Unit<ThermalConductivity> unit) {
		super(value, unit);
	}
}
