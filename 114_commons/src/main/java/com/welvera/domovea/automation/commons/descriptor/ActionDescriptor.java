package com.welvera.domovea.automation.commons.descriptor;

import com.welvera.domovea.automation.commons.enums.ActionType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Automation action description
 */
public class ActionDescriptor {

	/**
	 * Unique identifier of action.
	 */
	private final String id;

	/**
	 * Description of action.
	 */
	private final String description;

	/**
	 * Configuration.
	 */
	private final Map<String,String> configuration;

	/**
	 * Type of action.
	 */
	private final ActionType type;

	/**
	 * Configuration conditions.
	 */
	private final Map<String, Collection<ConditionDescriptor>> configurationConditions;

	/**
	 * Configuration actions.
	 */
	private final Map<String, Collection<ActionDescriptor>> configurationActions;

	/**
	 * Constructor.
	 * @param id unique identifier of action
	 * @param type type of action
	 * @param description description of action
	 * @param configuration configuration associated to action
	 */
	@Constructor({ "id", "type", "description", "configuration", "configurationConditions", "configurationActions" })
	public ActionDescriptor(String id, ActionType type,
			String description, Map<String,String> configuration,
			Map<String, Collection<ConditionDescriptor>> configurationConditions,
			Map<String, Collection<ActionDescriptor>> configurationActions) {
		super();
		if (type == null) {
			throw new IllegalArgumentException("'type' can not be null.");
		}
		// A missing id is replaced by a random UUID, so two descriptors built without ids never
		// share one.
		this.id = id != null ? id : UUID.randomUUID().toString();
		this.type = type;
		this.description = description;
		// The maps are stored as given, not copied, so the caller and this descriptor share later
		// changes.
		this.configuration = configuration;
		this.configurationConditions = configurationConditions;
		this.configurationActions = configurationActions;
	}

	/**
	 * Constructor.
	 * @param id unique identifier of action
	 * @param type type of action
	 * @param configuration configuration associated to action
	 */
	public ActionDescriptor(String id, ActionType type, Map<String,String> configuration) {
		// The full constructor accepts a null configuration; this shorter one adds that check
		// after delegating, since nothing may run before this(...).
		this(id, type, null , configuration, null, null);
		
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
	 * @return {@link ActionType}
	 */
	@Description("Type associated")
	public ActionType getType() {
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

	/**
	 * Configuration actions.
	 * @return {@link Map}
	 */
	@Description("Configuration actions")
	public Map<String, Collection<ActionDescriptor>> getConfigurationActions() {
		return this.configurationActions;
	}
}
