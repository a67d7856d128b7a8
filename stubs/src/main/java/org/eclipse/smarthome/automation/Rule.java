// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.common.registry.Identifiable;

/**
 * An automation rule: when one of its triggers fires and all its conditions are satisfied, its
 * actions run in order. The rule registry keeps rules by UID.
 */
public class Rule implements Identifiable<String> {

	protected String uid;
	protected String name;
	protected String description;
	protected Set<String> tags = new HashSet<String>();
	protected List<Trigger> triggers;
	protected List<Condition> conditions;
	protected List<Action> actions;
	protected List<ConfigDescriptionParameter> configDescriptions;
	protected Configuration configuration;
	protected String templateUID;
	protected Visibility visibility;

	/**
	 * @param uid the UID, or null to let the registry give one
	 */
	public Rule(String uid) {
		this(uid, null, null, null, null, null, null, null);
	}

	public Rule(String uid, List<Trigger> triggers, List<Condition> conditions, List<Action> actions,
			List<ConfigDescriptionParameter> configDescriptions, Configuration configuration, String templateUID,
			Visibility visibility) {
		this.uid = uid;
		setTriggers(triggers);
		setConditions(conditions);
		setActions(actions);
		this.configDescriptions = configDescriptions != null ? configDescriptions
				: new ArrayList<ConfigDescriptionParameter>();
		this.configuration = configuration != null ? configuration : new Configuration();
		this.templateUID = templateUID;
		this.visibility = visibility != null ? visibility : Visibility.VISIBLE;
	}

	public String getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags != null ? tags : new HashSet<String>();
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<Trigger> triggers) {
		this.triggers = triggers != null ? triggers : new ArrayList<Trigger>();
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions != null ? conditions : new ArrayList<Condition>();
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions != null ? actions : new ArrayList<Action>();
	}

	public List<ConfigDescriptionParameter> getConfigurationDescriptions() {
		return configDescriptions;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getTemplateUID() {
		return templateUID;
	}

	public Visibility getVisibility() {
		return visibility;
	}
}
