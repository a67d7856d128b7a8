package com.zalnoren.mbs.services.units;

import java.util.Set;

/**
 * A named set of units, handed to other parts as a service with the property "name".
 */
public interface SystemOfUnits {

	/** Returns all units of the system. */
	Set<Unit<?>> getUnits();

	/** Returns the unit with the given symbol or alias; throws IllegalArgumentException if there is none. */
	Unit<?> getUnit(String symbol);

	/** Returns the name of the system. */
	String getName();
}
