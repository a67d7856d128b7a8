/*
 * Holds the unit, the quantity type and the DA descriptor strings of one meter scale, and turns
 * them into a read-only DA attribute map. The quantity is derived from the unit, so a null unit
 * yields SI.ONE and its quantity type. Equality considers only the quantity and the
 * characteristic. Two scales that differ only in unit, medium or sensor type therefore count as
 * equal.
 */
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.system.SI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Some characteristics of a meter sensor such as type, scale and medium which define the measured values.
 * This information is translated to the DA attributes.
 */
public class ScaleInfo {
	public final Class<? extends Quantity> quantity;
	// SI.ONE if no unit is given
	public final Unit<? extends Quantity> unit;
	public final String daSensorMedium;
	public final String daSensorType;
	public final String daCharacteristic;

	public ScaleInfo(Unit unit, String daSensorMedium, String daSensorType, String daCharacteristic) {
		// The null unit falls back to SI.ONE before the quantity type is read, so the quantity
		// assignment depends on this order.
		this.unit = unit == null ? SI.ONE : unit;
		this.quantity = this.unit.getQuantityType();
		this.daSensorMedium = daSensorMedium;
		this.daSensorType = daSensorType;
		this.daCharacteristic = daCharacteristic;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ScaleInfo)) return false;
		ScaleInfo scaleInfo = (ScaleInfo) o;
		if (!quantity.equals(scaleInfo.quantity)) return false;
		return daCharacteristic != null ? daCharacteristic.equals(scaleInfo.daCharacteristic) : scaleInfo.daCharacteristic == null;
	}

	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals, so equal scales always produce equal
		// hashes.
		int result = quantity.hashCode();
		result = 31 * result + (daCharacteristic != null ? daCharacteristic.hashCode() : 0);
		return result;
	}

	/**
	 * Only non-null fields become entries. The returned map cannot be modified by callers, and
	 * each call builds a fresh map.
	 */
	public Map<String, Object> generateAttributes() {
		Map<String, Object> attributes = new HashMap<>();
		if (quantity != null) attributes.put("da.quantity", quantity.getName());
		if (daSensorType != null) attributes.put("da.sensor.type", daSensorType);
		if (daSensorMedium != null) attributes.put("da.sensor.medium", daSensorMedium);
		if (daCharacteristic != null) attributes.put("da.characteristic", daCharacteristic);
		return Collections.unmodifiableMap(attributes);
	}
}
