// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.automation.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * A template of a rule: the modules and configuration description that rules made from it get.
 */
public class RuleTemplate implements Template {

	private final String uid;
	private final String label;
	private final String description;
	private final Set<String> tags;
	private final List<Trigger> triggers;
	private final List<Condition> conditions;
	private final List<Action> actions;
	private final List<ConfigDescriptionParameter> configDescriptions;
	private final Visibility visibility;

	public RuleTemplate(String uid, String label, String description, Set<String> tags, List<Trigger> triggers,
			List<Condition> conditions, List<Action> actions, List<ConfigDescriptionParameter> configDescriptions,
			Visibility visibility) {
		this.uid = uid;
		this.label = label;
		this.description = description;
		this.tags = tags != null ? tags : new HashSet<String>();
		this.triggers = triggers != null ? triggers : new ArrayList<Trigger>();
		this.conditions = conditions != null ? conditions : new ArrayList<Condition>();
		this.actions = actions != null ? actions : new ArrayList<Action>();
		this.configDescriptions = configDescriptions != null ? configDescriptions
				: new ArrayList<ConfigDescriptionParameter>();
		this.visibility = visibility != null ? visibility : Visibility.VISIBLE;
	}

	@Override
	public String getUID() {
		return uid;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public Set<String> getTags() {
		return tags;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public List<Action> getActions() {
		return actions;
	}

	public List<ConfigDescriptionParameter> getConfigurationDescriptions() {
		return configDescriptions;
	}

	public Visibility getVisibility() {
		return visibility;
	}
}
