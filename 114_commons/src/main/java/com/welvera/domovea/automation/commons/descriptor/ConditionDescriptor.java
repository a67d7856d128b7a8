package com.welvera.domovea.automation.commons.descriptor;

import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Automation condition description
 */
public class ConditionDescriptor {

	/**
	 * Unique identifier of condition.
	 */
	private final String id;

	/**
	 * Description of condition.
	 */
	private final String description;

	/**
	 * Configuration.
	 */
	private final Map<String,String> configuration;

	/**
	 * Type of condition.
	 */
	private final ConditionType type;

	/**
	 * Configuration conditions.
	 */
	private final Map<String, Collection<ConditionDescriptor>> configurationConditions;

	/**
	 * Constructor.
	 * @param id unique identifier of condition
	 * @param type type of condition
	 * @param description description of condition
	 * @param configuration configuration associated to condition
	 */
	@Constructor({ "id", "type", "description", "configuration", "configurationConditions" })
	public ConditionDescriptor(String id, ConditionType type,
			String description, Map<String,String> configuration,
			Map<String, Collection<ConditionDescriptor>> configurationConditions) {
		super();
		if (type == null) {
			throw new IllegalArgumentException("'type' can not be null.");
		}
		// A missing id becomes a random UUID, so every descriptor has a non-null id.
		this.id = id != null ? id : UUID.randomUUID().toString();
		this.type = type;
		this.description = description;
		// The configuration may be null here; AbstractCondition rejects such a descriptor when it
		// is turned into a condition.
		this.configuration = configuration;
		this.configurationConditions = configurationConditions;
	}

	/**
	 * Constructor.
	 * @param id unique identifier of condition
	 * @param type type of condition
	 * @param configuration configuration associated to condition
	 */
	public ConditionDescriptor(String id, ConditionType type, Map<String,String> configuration) {
		// The null check comes after delegation because this(...) must be the first statement;
		// only this constructor forbids a null configuration.
		this(id, type, null , configuration, null);
		
		if (configuration == null) {
			throw new IllegalArgumentException("'configuratin' can not be null.");
		}
	}
	
	/**
	 * Id associated.
	 * @return {@link String}
	 */
	@Description("Id associated")
	public String getId() {
		return this.id;
	}

	/**
	 * Type associated.
	 * @return {@link ConditionType}
	 */
	@Description("Type associated")
	public ConditionType getType() {
		return this.type;
	}

	/**
	 * Action description.
	 * @return {@link String}
	 */
	@Description("Action description")
	public String getDescription() {
		return this.description;
	}

	/**
	 * Configuration.
	 * @return {@link Map}
	 */
	@Description("Configuration")
	public Map<String,String> getConfiguration() {
		return this.configuration;
	}

	/**
	 * Configuration conditions.
	 * @return {@link Map}
	 */
	@Description("Configuration conditions")
	public Map<String, Collection<ConditionDescriptor>> getConfigurationConditions() {
		return this.configurationConditions;
	}
}
