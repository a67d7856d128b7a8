package com.welvera.domovea.automation.commons.descriptor;

import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;

import java.util.Map;
import java.util.UUID;

/**
 * Automation trigger description
 */
public class TriggerDescriptor {

	/**
	 * Unique identifier of trigger.
	 */
	private final String id;

	/**
	 * Description of trigger.
	 */
	private final String description;

	/**
	 * Configuration.
	 */
	private final Map<String,String> configuration;

	/**
	 * Type of trigger.
	 */
	private final TriggerType type;

	/**
	 * Constructor.
	 * @param id unique identifier of trigger
	 * @param type type of trigger
	 * @param description description of trigger
	 * @param configuration configuration associated to trigger
	 */
	@Constructor({ "id", "type", "description", "configuration" })
	public TriggerDescriptor(String id, TriggerType type,
			String description, Map<String,String> configuration) {
		super();
		if (type == null) {
			throw new IllegalArgumentException("'type' can not be null.");
		}
		// A null id is replaced by a random UUID, so getId never returns null.
		this.id = id != null ? id : UUID.randomUUID().toString();
		this.type = type;
		this.description = description;
		// Unlike the action and condition descriptors, a trigger always needs a configuration,
		// whichever constructor is used.
		if (configuration == null) {
			throw new IllegalArgumentException("'configuration' can not be null.");
		}
		this.configuration = configuration;
	}

	/**
	 * Constructor.
	 * @param id unique identifier of trigger
	 * @param type type of trigger
	 * @param configuration configuration associated to trigger
	 */
	public TriggerDescriptor(String id, TriggerType type, Map<String,String> configuration) {
		// The shorter constructor still passes through the same null checks on type and
		// configuration.
		this(id, type, null , configuration);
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
	 * @return {@link TriggerType}
	 */
	@Description("Type associated")
	public TriggerType getType() {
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
}
