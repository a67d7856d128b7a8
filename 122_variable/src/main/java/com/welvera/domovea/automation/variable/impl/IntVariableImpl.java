/*
 * Holds an int automation variable with persistable "value" and "default" properties. The
 * constructor type-checks a supplied property map. The setters skip unchanged values and otherwise
 * store the new value and call the inherited propertyChanged. reset applies the default through
 * setValue.
 */
package com.welvera.domovea.automation.variable.impl;

import com.welvera.domovea.automation.variable.IntVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of {@link IntVariable}.
 */
public class IntVariableImpl extends AbstractVariableImpl implements
		IntVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private int	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private int	defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public IntVariableImpl(final String uid, final Map<String, ?> properties,
						final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.INT);
		// Only Integer objects pass. A Long such as 5L under "value" is rejected, as is a missing
		// "default", both with IllegalArgumentException.
		if(properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.INT && (value != null && (value instanceof Integer)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}

	public void setValue(final int newIntValue) {
		// The int is boxed to Integer, so this check passes for every argument.
		checkValueType(newIntValue);
		final int oldValue = this.currentValue;
		// Plain == comparison on primitives; calling setValue(3) twice fires only one event.
		if (newIntValue == oldValue) {
			return;
		}
		this.currentValue = newIntValue;
		propertyChanged("value", newIntValue, oldValue, true);
	}

	public void setDefault(final int newIntValue) {
		checkValueType(newIntValue);
		final int oldValue = this.defaultValue;
		if (newIntValue == oldValue) {
			return;
		}
		this.defaultValue = newIntValue;
		propertyChanged("default", newIntValue, oldValue, true);
	}

	public int getValue() {
		return this.currentValue;
	}

	public int getDefault() {
		return this.defaultValue;
	}

	@Override
	public void reset() {
		setValue(defaultValue);
	}
}
