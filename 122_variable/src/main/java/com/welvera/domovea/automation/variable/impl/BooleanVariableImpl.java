/*
 * Holds a boolean automation variable with a current value and a default, both exposed as
 * persistable properties named "value" and "default". The constructor validates any supplied
 * property map. The setters store a changed value and report it through the inherited
 * propertyChanged. reset copies the default into the current value via setValue, so it takes the
 * same notification path.
 */
package com.welvera.domovea.automation.variable.impl;

import com.welvera.domovea.automation.variable.BooleanVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * implementation of {@link BooleanVariable}.
 */
public class BooleanVariableImpl extends AbstractVariableImpl implements
		BooleanVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private boolean	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private boolean defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public BooleanVariableImpl(final String uid, final Map<String, ?> properties,
							final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.BOOLEAN);
		// A null map skips validation. A non-null map must hold Boolean objects under both "value"
		// and "default", otherwise construction fails with IllegalArgumentException; for example,
		// a map lacking "default" is rejected.
		if(properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.BOOLEAN && (value != null && (value instanceof Boolean)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}

	public void setValue(final boolean newBooleanValue) {
		// The primitive argument is boxed to Boolean here, so this check passes for any argument.
		checkValueType(newBooleanValue);
		final boolean oldValue = this.currentValue;
		// Setting the value already held returns early, so no change event is fired.
		if (newBooleanValue == oldValue) {
			return;
		}
		this.currentValue = newBooleanValue;
		propertyChanged("value", newBooleanValue, oldValue, true);
	}

	public void setDefault(final boolean newBooleanValue) {
		checkValueType(newBooleanValue);
		final boolean oldValue = this.defaultValue;
		if (newBooleanValue == oldValue) {
			return;
		}
		this.defaultValue = newBooleanValue;
		propertyChanged("default", newBooleanValue, oldValue, true);
	}

	public boolean getValue() {
		return this.currentValue;
	}

	public boolean getDefault() {
		return this.defaultValue;
	}

	@Override
	public void reset() {
		setValue(defaultValue);
	}
}
