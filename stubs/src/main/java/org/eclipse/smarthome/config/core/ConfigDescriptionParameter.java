// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.config.core;

import java.math.BigDecimal;
import java.util.List;

/**
 * The description of one configuration parameter: its name, type, limits, options and texts.
 */
public class ConfigDescriptionParameter {

	/** The types a parameter's value can have. */
	public enum Type {
		TEXT, INTEGER, DECIMAL, BOOLEAN
	}

	String name;
	Type type;
	String groupName;
	BigDecimal minimum;
	BigDecimal maximum;
	BigDecimal stepSize;
	String pattern;
	Boolean readOnly;
	Boolean required;
	Boolean verify;
	Boolean multiple;
	Integer multipleLimit;
	String context;
	String label;
	String description;
	String defaultValue;
	String unit;
	String unitLabel;
	Boolean limitToOptions;
	Boolean advanced;
	List<FilterCriteria> filterCriteria;
	List<ParameterOption> options;

	/**
	 * Only this package's builder fills these fields, and it checks nothing, so a null name or
	 * type stays null; the Eclipse SmartHome constructor instead rejects a null or empty name and
	 * a null type with an IllegalArgumentException.
	 */
	ConfigDescriptionParameter() {
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getGroupName() {
		return groupName;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public BigDecimal getStepSize() {
		return stepSize;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean isReadOnly() {
		return readOnly != null && readOnly;
	}

	public boolean isRequired() {
		return required != null && required;
	}

	public boolean isVerifyable() {
		return verify != null && verify;
	}

	public boolean isMultiple() {
		return multiple != null && multiple;
	}

	public Integer getMultipleLimit() {
		return multipleLimit;
	}

	public String getContext() {
		return context;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getDefault() {
		return defaultValue;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public boolean getLimitToOptions() {
		return limitToOptions != null && limitToOptions;
	}

	public boolean isAdvanced() {
		return advanced != null && advanced;
	}

	public List<FilterCriteria> getFilterCriteria() {
		return filterCriteria;
	}

	public List<ParameterOption> getOptions() {
		return options;
	}
}
