package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.Util;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.SystemOfUnits;
import com.zalnoren.mbs.services.units.Unit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Provides the basis for implementing concrete systems of units which know the
 * full set of units which belong to them.
 * 
 */
public class BaseSystemOfUnits implements SystemOfUnits {

	/**
	 * The character to use in the symbols to denote a squared quantity.
	 */
	public static final char SYMBOL_SQUARE = '\u00B2';
	/**
	 * The character to use in the symbols to denote a cubed quantity.
	 */
	public static final char SYMBOL_CUBIC = '\u00B3';

	/** Term -> Unit. */
	protected final Map<String, Unit<?>> symbolToUnit;

	/** The name of the system of units. */
	private final String systemName;

	/** Represents the <code>SystemOfUnits</code> service registration. */
	private ServiceRegistration<SystemOfUnits> systemOfUnitsSReg;

	/**
	 * Provides the basis for implementing concrete systems of units whose units
	 * are contained in <code>unitConstantClass</code> as <i>public</i>,
	 * <i>final</i>, <i>static</i> fields.
	 * 
	 * @param systemName
	 *            The naming of the system of units.
	 * @param unitConstantClass
	 *            The unit constants container class.
	 * @throws IllegalArgumentException
	 *             <ul>
	 *             <li>If the <code>systemName</code> is <code>null</code>.</li>
	 *             <li>If the <code>unitConstantClass</code> is
	 *             <code>null</code>.</li>
	 *             <li>If a unit field is inaccessible.</li>
	 *             <li>If no units are found in
	 *             <code>unitConstantClass</code>.</li>
	 *             </ul>
	 * 
	 * @see Unit
	 */
	public BaseSystemOfUnits(String systemName, Class<?> unitConstantClass) {
		// Both arguments are checked before any field is read, so a null name or class fails with
		// a plain message instead of a NullPointerException later.
		if (null == systemName) {
			throw new IllegalArgumentException(
					"The system name cannot be null.");
		}
		if (null == unitConstantClass) {
			throw new IllegalArgumentException(
					"The unit constants class cannot be null.");
		}

		this.systemName = systemName;

		Map<String, Unit<?>> symbolToUnit = new HashMap<String, Unit<?>>();

		// Extract the units from the class.
		try {
			// getFields returns only public fields, including inherited ones; a non-public
			// constant in the class is never picked up as a unit.
			for (Field field : unitConstantClass.getFields()) {
				int modifier = field.getModifiers();
				// Both static and final must be set; a static non-final field, or an instance
				// field (which would need an object for field.get), is skipped.
				if ((modifier & Modifier.STATIC) != 0
						&& (modifier & Modifier.FINAL) != 0) {
					// The null receiver is valid only because the field is static; reading it may
					// run the class's static initialiser first.
					Object currentUnit = field.get(null);
					// Non-unit constants such as NAME strings or symbol characters fail this check
					// and are ignored, as do null values.
					if (currentUnit instanceof Unit<?>) {
						addUnit((Unit<?>) currentUnit, symbolToUnit);
					}
				}
			}
		}
		// Cannot access the field -> system error.
		catch (IllegalAccessException iae) {
			// The helper is expected to throw, so the empty check below is never reached after an
			// access failure.
			Util.throwIllegalArgumentException("There is an inaccessible unit field", iae);
		}
		// A class with no unit constants is rejected, so a built system never has an empty symbol
		// table.
		if (symbolToUnit.isEmpty()) {
			throw new IllegalArgumentException("No units have been found in "
					+ unitConstantClass);
		}
		// Set truly final.
		this.symbolToUnit = Collections.unmodifiableMap(symbolToUnit);
	}

	/**
	 * Calling register twice is a no-op; the first registration is kept and the context passed on
	 * the later call is ignored.
	 */
	public void register(BundleContext bc) {
		if (null != systemOfUnitsSReg) {
			return;
		}

		// Register the system of units as a service.
		Dictionary<String, String> regProps = new Hashtable<String, String>(1,
				1F);
		// The system name becomes the service property "name", letting consumers filter
		// SystemOfUnits services by it.
		regProps.put("name", systemName);
		systemOfUnitsSReg = bc.registerService(SystemOfUnits.class, this,
				regProps);
	}

	public void unregister() {
		// If the service is not registered, ignore.
		if (null == systemOfUnitsSReg) {
			return;
		}
		systemOfUnitsSReg.unregister();
		// Clearing the reference lets a later register call publish the service again.
		systemOfUnitsSReg = null;
	}

	@Override
	public Set<Unit<?>> getUnits() {
		// A unit reachable by its symbol and several aliases is one map value per key, so the set
		// collapses those duplicates; the copy is also open to change by the caller.
		return new HashSet<Unit<?>>(symbolToUnit.values());
	}

	@Override
	public Unit<?> getUnit(String symbol) {
		// Null and unknown symbols both throw instead of returning null.
		if (null == symbol) {
			throw new IllegalArgumentException(
					"The unit symbol or alias is null.");
		}
		Unit<?> result = symbolToUnit.get(symbol);
		if (null == result) {
			throw new IllegalArgumentException(
					"There is no unit with symbol/alias: " + symbol);
		}
		return result;
	}

	@Override
	public String getName() {
		return systemName;
	}

	/**
	 * Adds the <code>unit</code> as value accessed by its symbol and all its
	 * aliases as keys. Existing entries with the same key are replaced.
	 * 
	 * @param <Q>
	 *            The type of quantity that is measured by these units.
	 * @param unit
	 *            The unit to be added.
	 * @param symbolToUnit
	 *            The {@code Term -> Unit} to be enriched/updated.
	 */
	private static <Q extends Quantity<Q>> void addUnit(Unit<Q> unit,
			Map<String, Unit<?>> symbolToUnit) {
		// Add the main symbol.
		symbolToUnit.put(unit.getSymbol(), unit);

		// Add the aliases.
		for (String alias : unit.getAliases()) {
			// Later puts win: if two units share a symbol or alias, the unit met last during field
			// iteration owns that key, and field order is not fixed.
			symbolToUnit.put(alias, unit);
		}
	}

}
