package com.welvera.domovea.automation.commons.condition.impl;

import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.smarthome.config.core.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract automation condition.
 */
public abstract class AbstractCondition implements Condition {

	/**
	 * Logger
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Unique identifier.
	 */
	private String uid;

	/**
	 * Condition UID prefix..
	 */
	public static final String CONDITION_UID_PREFIX = "condition-";

	/**
	 * SmartHome type.
	 */
	protected String moduleTypeSmartHome;
	/**
	 * Descriptor.
	 */
	protected ConditionDescriptor descriptor;

	/**
	 * Registry system.
	 */
	protected AutomationRegistry registry;

	/**
	 * Level nesting.
	 */
	protected int levelNesting;

	/**
	 * Automation UID.
	 */
	protected String automationUID;

	protected AbstractCondition(ConditionDescriptor descriptor, ConditionType type,
			String moduleTypeSmarthome, AutomationRegistry registry, int levelNesting, String automationUID) {
		// Validation runs before any field is assigned, so a rejected argument leaves no partly
		// built condition behind.
		super();
		this.checkInstance(descriptor, type, moduleTypeSmarthome, registry, automationUID);
		this.descriptor = descriptor;
		this.moduleTypeSmartHome = moduleTypeSmarthome;
		this.registry = registry;
		this.levelNesting = levelNesting;
		this.automationUID = automationUID;
	}

	/*
	 * Check instance.
	 */
	private final void checkInstance(ConditionDescriptor descriptor, ConditionType type,
			String moduleTypeSmarthome, AutomationRegistry registry, String automationUID) {

		// Mandatory moduleTypeSmartHome
		if (moduleTypeSmarthome == null || moduleTypeSmarthome.isEmpty()) {
			throw new IllegalArgumentException(this.getClass() + " : 'moduleTypeSmarthome' can not be null or empty.");
		}

		if (registry == null) {
			throw new IllegalArgumentException(this.getClass() + " : 'registry' can not be null.");
		}

		if (automationUID == null) {
			throw new IllegalArgumentException(this.getClass() + " : 'automationUID' can not be null.");
		}

		// The descriptor is checked last, after the module type, registry and automation UID
		// checks, so a null registry is reported even when the descriptor is also bad.
		this.checkDescriptor(descriptor, type);
	}

	/*
	 * Check descriptor.
	 */
	private final void checkDescriptor(ConditionDescriptor descriptor, ConditionType type) {

		// Descriptor
		if (descriptor == null) {
			throw new IllegalArgumentException(this.getClass() + " : 'descriptor' can not be null.");
		}

		// Type
		if (descriptor.getType() != type) {
			throw new IllegalArgumentException(this.getClass() + " : 'descriptor' is not type of '" + type + "'.");
		}

		// Configuration
		if (descriptor.getConfiguration() == null) {
			throw new IllegalArgumentException("the configuration of descriptor can not be null.");
		}
	}

	
	@Override
	public org.eclipse.smarthome.automation.Condition getCorrespondingSmartHome() {
		// The UID is created lazily and cached, so repeated calls hand the SmartHome engine the
		// same condition UID for this instance.
		return new org.eclipse.smarthome.automation.Condition(this.getUniqueConditionUID(),
				this.moduleTypeSmartHome, this.getConfiguration(this.descriptor.getConfiguration()), null);
	}

	/**
	 * Return unique condition UID.
	 * @return {@link String}
	 */
	protected synchronized final String getUniqueConditionUID() {
		// Synchronized so two threads asking at once cannot each create a different random UID;
		// once set it never changes.
		if (this.uid == null) {
			this.uid = CONDITION_UID_PREFIX + UUID.randomUUID();
		}
		return this.uid;
	}

	protected Configuration getConfiguration(Map<String,String> configuration) {
		// The map is wrapped, not copied: later changes to the descriptor's map still show through
		// this view.
		return new Configuration(Collections.unmodifiableMap(configuration));
	}
	
	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder();
		toString.append("{");
		toString.append("\"UID\" : \"");
		// Calling toString fixes the UID if it was not yet created, so logging an instance has the
		// same effect as publishing it.
		toString.append(this.getUniqueConditionUID());
		toString.append("\"");
		toString.append(", \"descriptor\" : ");
		toString.append(this.descriptor.toString());
		toString.append(", \"super\" : \"");
		toString.append(super.toString());
		toString.append("\"");
		toString.append("}");
		return toString.toString();
	}

	/**
	 * Return count.
	 * @return int
	 */
	@Override
	public int getConditionCount() {
		// A plain condition counts as one; composite conditions are expected to override this with
		// the sum of their children.
		return 1;
	}

	/**
	 * Return UIDs to verify for validation.
	 */
	@Override
	public List<String> getUIDsToVerifyForValidation() {
		// A new mutable list on every call, so callers may add to it without affecting other
		// calls.
		return new ArrayList<String>();
	}
	
	/**
	 * Retrieve value associated whith property and validated with values of enumeration.
	 * @param configuration configuration where is stored associated value
	 * @param property property to retrieve
	 * @param enumeration enumeration to check if property is correct
	 * @return the matching enumeration constant
	 * @throws IllegalArgumentException throws if property not contains in configuration or value not correct
	 */
	protected final <T extends Enum<T>> T getEnumProperty(Map<String, String> configuration,
			String property, Class<T> enumeration) {
		// The key is checked with containsKey, so a present key whose value is null passes here
		// and then fails in Enum.valueOf with a NullPointerException, not the wrapped message.
		if (!configuration.containsKey(property)){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(
					this.getClass(), property));
		}
		try {
			// The match is exact and case sensitive on the constant name, for example "ON" but not
			// "on".
			return Enum.valueOf(enumeration, configuration.get(property));
		} catch (IllegalArgumentException ex) {
			// The original exception is kept as the cause so the rejected value can still be
			// traced.
			throw	new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(
							this.getClass(), property), ex);
		}
	}

	/**
	 * Retrieve integer value associated whith property.
	 * @param configuration configuration where is stored associated value
	 * @param property property to retrieve
	 * @param pattern pattern to use to validate value
	 * @return {@link int}
	 * @throws IllegalArgumentException throws if property not contains in configuration or value not correct
	 */
	protected final int getIntProperty(Map<String, String> configuration,
			String property, String pattern) {
		// The pattern only has to match somewhere in the value, so a value the pattern accepts can
		// still fail parseInt with NumberFormatException, which is an IllegalArgumentException
		// subclass.
		return Integer.parseInt(this.getProperty(configuration, property, pattern));
	}

	/**
	 * Retrieve integer value associated whith property.
	 * @param configuration configuration where is stored associated value
	 * @param property property to retrieve
	 * @param pattern pattern to use to validate value
	 * @param min minimum value if is low return an exception
	 * @param max maximum value if is high return an exception
	 * @return {@link int}
	 * @throws IllegalArgumentException throws if property not contains in configuration or value not correct
	 */
	protected int getIntProperty(Map<String, String> configuration,
			String property, String pattern, int min, int max) {
		int result = getIntProperty(configuration, property, pattern);
		// Both bounds are inclusive: with min 0 and max 59, the values 0 and 59 are accepted and
		// 60 is rejected.
		if (result >= min && result <= max) {
			return result;
		}
		throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), property));
	}

	/**
	 * Retrieve value associated whith property.
	 * @param configuration configuration where is stored associated value
	 * @param property property to retrieve
	 * @param pattern pattern to use to validate value
	 * @return {@link String}
	 * @throws IllegalArgumentException throws if property not contains in configuration or value not correct
	 */
	protected final String getProperty(Map<String, String> configuration,
			String property, String pattern) {
		if (!configuration.containsKey(property)){
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(
					this.getClass(), property));
		}
		// The pattern is compiled on every call; find() accepts a match anywhere, so callers
		// needing a full match must anchor it with ^ and $.
		Pattern compiledPattern = Pattern.compile(pattern);
		String value = configuration.get(property);
		Matcher matcher = compiledPattern.matcher(value);
		if (!matcher.find()) {
			throw	new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(
							this.getClass(), property));
		}
		return value;
	}

	/**
	 * Return if is the same type or is condition.
	 * @param type type to check
	 * @return boolean
	 */
	@Override
	public boolean isOrHasCondition(ConditionType type) {
		// The type passed in must not be null, since equals is called on it.
		return this.descriptor != null && type.equals(this.descriptor.getType());
	}
}
