/*
 * Holds a long automation variable with persistable "value" and "default" properties. A supplied
 * property map is type-checked at construction. The setters store and announce a value through the
 * inherited propertyChanged only when it differs from the one held. reset passes the default to
 * setValue.
 */
package com.welvera.domovea.automation.variable.impl;

import com.welvera.domovea.automation.variable.LongVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of {@link LongVariable}.
 */
public class LongVariableImpl extends AbstractVariableImpl implements
		LongVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private long	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private long	defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public LongVariableImpl(final String uid, final Map<String, ?> properties,
						final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.LONG);
		// Each entry must be a Long object. An Integer such as 5, as produced by an unsuffixed
		// literal, fails with IllegalArgumentException, and so does a missing key.
		if(properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		if (getType() == Type.LONG && (value != null && (value instanceof Long)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}
	
	public void setValue(final long newLongValue) {
		// Boxing yields a Long, so this check passes for every argument.
		checkValueType(newLongValue);
		final long oldValue = this.currentValue;
		// Equal primitives return early; for example, setValue(7L) when 7L is held changes nothing
		// and fires no event.
		if (newLongValue == oldValue) {
			return;
		}
		this.currentValue = newLongValue;
		propertyChanged("value", newLongValue, oldValue, true);
	}

	public void setDefault(final long newLongValue) {
		checkValueType(newLongValue);
		final long oldValue = this.defaultValue;
		if (newLongValue == oldValue) {
			return;
		}
		this.defaultValue = newLongValue;
		propertyChanged("default", newLongValue, oldValue, true);
	}

	public long getValue() {
		return this.currentValue;
	}

	public long getDefault() {
		return this.defaultValue;
	}

	@Override
	public void reset() {
		setValue(defaultValue);
	}
}
