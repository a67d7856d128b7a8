package com.zalnoren.mbs.services.units.quantity;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;

/**
 * The quantity VolumetricFlowRate: a value measured in a unit of this quantity type.
 */
public class VolumetricFlowRate extends Quantity<VolumetricFlowRate> {

	/**
	 * No fields are added, so serialization follows Quantity and this value stays 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the quantity with the given value and unit.
	 */
	public VolumetricFlowRate(Number value, Unit<VolumetricFlowRate> unit) {
		super(value, unit);
	}
}
