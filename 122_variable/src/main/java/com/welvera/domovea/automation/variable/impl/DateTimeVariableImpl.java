/*
 * Holds a date-time automation variable whose current value and default are kept as strings in
 * xsd:dateTime form, under the persistable properties "value" and "default". Every input, whether
 * from the constructor's property map or from a setter, passes checkValueType, which parses it
 * with DatatypeConverter. The setters then store the string through
 * StringUtils.trunkStringProperty and report the change via the inherited propertyChanged. reset
 * routes the default through setValue.
 */
package com.welvera.domovea.automation.variable.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.automation.variable.DateTimeVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Calendar;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * implementation of {@link DateTimeVariable}.
 */
public class DateTimeVariableImpl extends AbstractVariableImpl implements
		DateTimeVariable {
	@PropertyOption(name = "value", isPersistable = true)
	private String	currentValue;
	@PropertyOption(name = "default", isPersistable = true)
	private String defaultValue;

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 */
	public DateTimeVariableImpl(final String uid, final Map<String, ?> properties,
								final AbstractExtendedFunctionalItemAdmin<Variable> factory) {
		super(uid, properties, factory, Type.DATETIME);
		if (properties != null) {
			checkValueType(properties.get("value"));
			checkValueType(properties.get("default"));
		}
	}

	private final void checkValueType(final Object value) {
		// Null, non-String values and strings that are not xsd:dateTime all end in
		// IllegalArgumentException. A string such as "tomorrow" is rejected by the parser itself.
		if (getType() == Type.DATETIME) {
			if (value != null && value instanceof String) {
				if (getDateTime((String) value) != null) {
					return;
				}
			}
		}
		throw new IllegalArgumentException("Value '" + value + "' is not of specified type '"
				+ getType() + "'");
	}

	public void setValue(final String newDateTimeValue) {
		checkValueType(newDateTimeValue);
		final String oldValue = currentValue;
		// Equality is tested against the argument before trunkStringProperty is applied. The event
		// carries the argument as given, not the stored string.
		if (!Objects.equal(newDateTimeValue, oldValue)) {
			currentValue = StringUtils.trunkStringProperty(newDateTimeValue);
			propertyChanged("value", newDateTimeValue, oldValue, true);
		}
	}

	public void setDefault(final String newDateTimeValue) {
		checkValueType(newDateTimeValue);
		final String oldValue = defaultValue;
		if (!Objects.equal(newDateTimeValue, oldValue)) {
			this.defaultValue = StringUtils.trunkStringProperty(newDateTimeValue);
			propertyChanged("default", newDateTimeValue, oldValue, true);
		}
	}

	public String getValue() {
		return currentValue;
	}

	public String getDefault() {
		return this.defaultValue;
	}

	/**
	 * Parses a given String as an xsd:dateTime.
	 * 
	 * @param str the String to parse
	 * @return the parsed Calendar
	 */
	private static Calendar getDateTime(final String str) {
		return DatatypeConverter.parseDateTime(str);
	}

	@Override
	public void reset() {
		// Because setValue rejects null, calling reset while the default is still null throws
		// IllegalArgumentException.
		setValue(defaultValue);
	}
}
