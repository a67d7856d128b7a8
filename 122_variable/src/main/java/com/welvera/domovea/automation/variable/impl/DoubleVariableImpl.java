/*
 * Holds a double automation variable with persistable "value" and "default" properties.
 * Constructor input and setter arguments go through checkValueType. The setters compare with
 * Guava's Objects.equal and fire the inherited propertyChanged only on a change. reset feeds the
 * default back through setValue.
 */
package com.welvera.domovea.automation.variable.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.automation.variable.DoubleVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * implementation of {@link DoubleVariable}.
 */
public class DoubleVariableImpl extends AbstractVariableImpl implements
		DoubleVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private double	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private double defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public DoubleVariableImpl(final String uid, final Map<String, ?> properties,
							final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.DOUBLE);
		// When a map is given, both "value" and "default" must be Double objects. An Integer such
		// as 1, or a missing key, throws IllegalArgumentException.
		if(properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.DOUBLE && (value != null && (value instanceof Double)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}
	
	public void setValue(final double newDoubleValue) {
		// The argument is boxed to Double, so this check passes for every double.
		checkValueType(newDoubleValue);
		final double oldValue = this.currentValue;
		// Both doubles are boxed, so equality follows Double.equals. NaN replacing NaN is ignored,
		// while -0.0 replacing 0.0 counts as a change and fires an event.
		if (Objects.equal(newDoubleValue, oldValue)) {
			return;
		}
		this.currentValue = newDoubleValue;
		propertyChanged("value", newDoubleValue, oldValue, true);
	}

	public void setDefault(final double newDoubleValue) {
		checkValueType(newDoubleValue);
		final double oldValue = this.defaultValue;
		if (Objects.equal(newDoubleValue, oldValue)) {
			return;
		}
		this.defaultValue = newDoubleValue;
		propertyChanged("default", newDoubleValue, oldValue, true);
	}

	public double getValue() {
		return this.currentValue;
	}

	public double getDefault() {
		return this.defaultValue;
	}
	
	@Override
	public void reset() {
		// Resetting when the value already equals the default fires nothing.
		setValue(defaultValue);
	}
}
