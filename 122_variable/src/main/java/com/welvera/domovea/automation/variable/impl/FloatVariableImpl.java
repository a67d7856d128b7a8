/*
 * Holds a float automation variable with persistable "value" and "default" properties. Map entries
 * and setter arguments pass checkValueType first. The setters then compare old and new with
 * Guava's Objects.equal and call the inherited propertyChanged only when they differ. reset reuses
 * setValue with the default.
 */
package com.welvera.domovea.automation.variable.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.automation.variable.FloatVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of {@link FloatVariable}.
 */
public class FloatVariableImpl extends AbstractVariableImpl implements
		FloatVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private float	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private float	defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public FloatVariableImpl(final String uid, final Map<String, ?> properties,
							final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.FLOAT);
		if(properties != null) {
			// With a non-null map, both entries must be Float objects. A Double such as 1.0 is
			// rejected with IllegalArgumentException, as is a missing key.
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.FLOAT && (value != null && (value instanceof Float)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}

	public void setValue(final float newFloatValue) {
		// The argument is boxed to Float, so this check passes for every float.
		checkValueType(newFloatValue);
		final float oldValue = this.currentValue;
		// Boxed comparison follows Float.equals: NaN over NaN is no change, while -0.0f over 0.0f
		// is a change and fires an event.
		if (Objects.equal(newFloatValue, oldValue)) {
			return;
		}
		this.currentValue = newFloatValue;
		propertyChanged("value", newFloatValue, oldValue, true);
	}

	public void setDefault(final float newFloatValue) {
		checkValueType(newFloatValue);
		final float oldValue = this.defaultValue;
		if (Objects.equal(newFloatValue, oldValue)) {
			return;
		}
		this.defaultValue = newFloatValue;
		propertyChanged("default", newFloatValue, oldValue, true);
	}

	public float getValue() {
		return this.currentValue;
	}

	
	public float getDefault() {
		return this.defaultValue;
	}
	
	@Override
	public void reset() {
		setValue(defaultValue);
	}
}
