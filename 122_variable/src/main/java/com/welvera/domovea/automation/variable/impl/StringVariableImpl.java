/*
 * Holds a string automation variable with persistable "value" and "default" properties. Map
 * entries and setter arguments go through checkValueType, which, unlike the other variable types,
 * accepts null. The setters compare with Guava's Objects.equal, store through
 * StringUtils.trunkStringProperty and report changes via the inherited propertyChanged. reset
 * routes the default through setValue.
 */
package com.welvera.domovea.automation.variable.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.automation.variable.StringVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Implementation of {@link StringVariable}.
 */
public class StringVariableImpl extends AbstractVariableImpl implements
		StringVariable {

	@PropertyOption(name = "value", isPersistable = true)
	private String	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private String	defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public StringVariableImpl(final String uid, final Map<String, ?> properties,
						final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.STRING);
		if(properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		// Because null passes, a map without "value" or "default" still constructs. Any non-String
		// value, such as an Integer 5, throws IllegalArgumentException.
		if (getType() == Type.STRING && (value == null || (value instanceof String)) ) {
			return;
		}else {
			throw new IllegalArgumentException("Value '"+value+"' is not of specified type '"+getType()+"'");
		}
	}

	public void setValue(final String newStringValue) {
		checkValueType(newStringValue);
		final String oldValue = this.currentValue;
		// Objects.equal tolerates nulls. Null replacing null returns early, while "a" replacing
		// null is stored and fires an event whose old value is null.
		if (Objects.equal(newStringValue, oldValue)) {
			return;
		}
		// The stored string is the result of trunkStringProperty, while the comparison above and
		// the event below both use the raw argument.
		this.currentValue = StringUtils.trunkStringProperty(
				newStringValue);
		propertyChanged("value", newStringValue, oldValue, true);
	}
	
	public void setDefault(final String newStringValue) {
		checkValueType(newStringValue);
		final String oldValue = this.defaultValue;
		if (Objects.equal(newStringValue, oldValue)) {
			return;
		}
		this.defaultValue = StringUtils.trunkStringProperty(newStringValue);
		propertyChanged("default", newStringValue, oldValue, true);
	}

	public String getValue() {
		return this.currentValue;
	}

	
	public String getDefault() {
		return this.defaultValue;
	}

	@Override
	public void reset() {
		// Since null passes the type check, reset with a null default sets the value back to null.
		setValue(defaultValue);
	}
}
