/*
 * Holds a short automation variable with persistable "value" and "default" properties. The
 * constructor validates a supplied property map. The setters write a differing value and report it
 * through the inherited propertyChanged. reset pushes the default through setValue, so an
 * already-matching value stays silent.
 */
package com.welvera.domovea.automation.variable.impl;

import com.welvera.domovea.automation.variable.ShortVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of {@link ShortVariable}.
 */
public class ShortVariableImpl extends AbstractVariableImpl implements
		ShortVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private short	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private short	defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public ShortVariableImpl(final String uid, final Map<String, ?> properties,
						final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.SHORT);
		if(properties != null) {
			// Both entries must be Short objects. An Integer 5 is rejected with
			// IllegalArgumentException, as is a missing key.
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.SHORT && (value != null && (value instanceof Short)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}
	
	/**
	 * The parameter is a short, so callers holding an int such as 5 must cast it before calling.
	 */
	public void setValue(final short newShortValue) {
		// Boxing yields a Short, so this check passes for every argument.
		checkValueType(newShortValue);
		final short oldValue = this.currentValue;
		// Primitive == comparison; an unchanged value returns before any event is fired.
		if (newShortValue == oldValue) {
			return;
		}
		this.currentValue = newShortValue;
		propertyChanged("value", newShortValue, oldValue, true);
	}

	public void setDefault(final short newShortValue) {
		checkValueType(newShortValue);
		final short oldValue = this.defaultValue;
		if (newShortValue == oldValue) {
			return;
		}
		this.defaultValue = newShortValue;
		propertyChanged("default", newShortValue, oldValue, true);
	}

	public short getValue() {
		return this.currentValue;
	}

	public short getDefault() {
		return this.defaultValue;
	}

	@Override
	public void reset() {
		setValue(defaultValue);
	}
}
