// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

import java.math.BigDecimal;
import java.util.List;

/**
 * Builds a configuration parameter description step by step.
 */
public class ConfigDescriptionParameterBuilder {

	private final ConfigDescriptionParameter parameter = new ConfigDescriptionParameter();

	private ConfigDescriptionParameterBuilder(String name, ConfigDescriptionParameter.Type type) {
		parameter.name = name;
		parameter.type = type;
	}

	public static ConfigDescriptionParameterBuilder create(String name, ConfigDescriptionParameter.Type type) {
		return new ConfigDescriptionParameterBuilder(name, type);
	}

	public ConfigDescriptionParameterBuilder withGroupName(String groupName) {
		parameter.groupName = groupName;
		return this;
	}

	public ConfigDescriptionParameterBuilder withMinimum(BigDecimal minimum) {
		parameter.minimum = minimum;
		return this;
	}

	public ConfigDescriptionParameterBuilder withMaximum(BigDecimal maximum) {
		parameter.maximum = maximum;
		return this;
	}

	public ConfigDescriptionParameterBuilder withStepSize(BigDecimal stepSize) {
		parameter.stepSize = stepSize;
		return this;
	}

	public ConfigDescriptionParameterBuilder withPattern(String pattern) {
		parameter.pattern = pattern;
		return this;
	}

	public ConfigDescriptionParameterBuilder withReadOnly(Boolean readOnly) {
		parameter.readOnly = readOnly;
		return this;
	}

	public ConfigDescriptionParameterBuilder withRequired(Boolean required) {
		parameter.required = required;
		return this;
	}

	public ConfigDescriptionParameterBuilder withVerify(Boolean verify) {
		parameter.verify = verify;
		return this;
	}

	public ConfigDescriptionParameterBuilder withMultiple(Boolean multiple) {
		parameter.multiple = multiple;
		return this;
	}

	public ConfigDescriptionParameterBuilder withMultipleLimit(Integer multipleLimit) {
		parameter.multipleLimit = multipleLimit;
		return this;
	}

	public ConfigDescriptionParameterBuilder withContext(String context) {
		parameter.context = context;
		return this;
	}

	public ConfigDescriptionParameterBuilder withLabel(String label) {
		parameter.label = label;
		return this;
	}

	public ConfigDescriptionParameterBuilder withDescription(String description) {
		parameter.description = description;
		return this;
	}

	public ConfigDescriptionParameterBuilder withDefault(String defaultValue) {
		parameter.defaultValue = defaultValue;
		return this;
	}

	public ConfigDescriptionParameterBuilder withUnit(String unit) {
		parameter.unit = unit;
		return this;
	}

	public ConfigDescriptionParameterBuilder withUnitLabel(String unitLabel) {
		parameter.unitLabel = unitLabel;
		return this;
	}

	public ConfigDescriptionParameterBuilder withLimitToOptions(Boolean limitToOptions) {
		parameter.limitToOptions = limitToOptions;
		return this;
	}

	public ConfigDescriptionParameterBuilder withAdvanced(Boolean advanced) {
		parameter.advanced = advanced;
		return this;
	}

	public ConfigDescriptionParameterBuilder withFilterCriteria(List<FilterCriteria> filterCriteria) {
		parameter.filterCriteria = filterCriteria;
		return this;
	}

	public ConfigDescriptionParameterBuilder withOptions(List<ParameterOption> options) {
		parameter.options = options;
		return this;
	}

	/**
	 * In this stub build returns the one object that the with calls have been filling, so later
	 * with calls still change a parameter already built, and each build returns that same
	 * instance; the Eclipse SmartHome builder makes a new, checked parameter on each build.
	 */
	public ConfigDescriptionParameter build() {
		return parameter;
	}
}
