package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.trigger.Trigger;
import com.welvera.domovea.system.datetime.services.AstroCalculator;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.users.settings.services.SettingsAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base registry that turns trigger, condition and action descriptors into rules and keeps them in
 * the rule registry. The wrappers are optional; any that is null is simply skipped.
 */
public abstract class AbstractAutomationRegistry implements AutomationRegistry {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private SettingsAdmin settingsAdmin;
	private TriggerWrapper triggerWrapper;
	private ConditionWrapper conditionWrapper;
	private ActionWrapper actionWrapper;
	private RuleWrapper ruleWrapper;

	protected RuleRegistry ruleRegistry;
	protected AstroCalculator astroCalculator;

	private BundleContext bundleContext;

	/**
	 * Initializes a new instance of the {@link AbstractAutomationRegistry} class.
	 */
	protected AbstractAutomationRegistry() {
		super();
	}

	/**
	 * Sets an instance of the {@link SettingsAdmin} interface.
	 * 
	 * @param newSettingsAdmin the new value.
	 */
	@Reference(name = "settingsAdmin", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	public void bindSettingsAdmin(SettingsAdmin newSettingsAdmin) {
		this.settingsAdmin = newSettingsAdmin;
	}

	/**
	 * Sets an instance of the {@link RuleRegistry} interface.
	 * 
	 * @param newRuleRegistry the new value.
	 */
	@Reference(name = "ruleRegistry", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	public void bindRuleRegistry(RuleRegistry newRuleRegistry) {
		this.ruleRegistry = newRuleRegistry;
	}

	/**
	 * Sets an instance of the {@link AstroCalculator} interface.
	 * 
	 * @param newAstroCalculator the new value.
	 */
	@Reference(name = "astroCalculator", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	public void bindAstroCalculator(AstroCalculator newAstroCalculator) {
		this.astroCalculator = newAstroCalculator;
	}

	@Override
	public List<String> addRulesCorresponding(String name, Collection<TriggerDescriptor> triggersDescriptor,
			Collection<ConditionDescriptor> conditionsDescriptor, Collection<ActionDescriptor> actionsDescriptor,
			String automationUID) {

		logDebug(getClass() + " addRulesCorresponding starting");

		List<Rule> rulesToCreate = getRulesCorresponding(triggersDescriptor, conditionsDescriptor, actionsDescriptor,
			automationUID, name);

		List<String> result = new ArrayList<String>();
		for (Rule ruleToCreate : rulesToCreate) {
			// The registry may return a different instance, so the returned rule is the one whose
			// UID is reported.
			ruleToCreate = ruleRegistry.add(ruleToCreate);
			result.add(ruleToCreate.getUID());
		}

		logDebug(getClass() + " addRulesCorresponding finished");
		return result;
	}

	@Override
	public List<String> updateRulesCorresponding(List<String> ruleUIDsExisted, String name,
			Collection<TriggerDescriptor> triggersDescriptor, Collection<ConditionDescriptor> conditionsDescriptor,
			Collection<ActionDescriptor> actionsDescriptor, String automationUID) {

		logDebug(getClass() + " updateRulesCorresponding starting");

		List<Rule> rules = getRulesCorresponding(triggersDescriptor, conditionsDescriptor, actionsDescriptor,
			automationUID, name);

		List<String> result = new ArrayList<String>();
		// Rules are paired with the old UIDs by index. Example: with 3 new rules and 2 old UIDs,
		// the first two are updated in place and the third is added.
		for (int index = 0; index < rules.size(); index++) {
			Rule ruleToUpdate = addOrUpdateRule(ruleUIDsExisted, index, rules);
			if (ruleToUpdate != null) {
				result.add(ruleToUpdate.getUID());
			}
		}
		// This runs after the loop, because result must hold every UID that is kept before the
		// leftovers are removed.
		removeRulesNotNecessary(result, ruleUIDsExisted);

		logDebug(getClass() + " updateRulesCorresponding finished");
		return result;
	}

	private void removeRulesNotNecessary(List<String> newRuleUIDs, List<String> oldRuleUIDs) {

		logDebug(getClass() + " removeRulesNotNecessary starting");

		if (oldRuleUIDs != null) {
			// This mutates the caller's list. Afterwards it holds only the UIDs that were removed,
			// and it must be modifiable.
			oldRuleUIDs.removeAll(newRuleUIDs);
			for (String ruleUIDToRemove : oldRuleUIDs) {
				ruleRegistry.remove(ruleUIDToRemove);
			}
		}
		logDebug(getClass() + " removeRulesNotNecessary finished");
	}

	@Override
	public void removeRulesCorresponding(List<String> rulesUIDToRemove) {

		logDebug(getClass() + " removeRulesCorresponding starting");

		if (rulesUIDToRemove != null && !rulesUIDToRemove.isEmpty()) {
			for (String ruleUID : rulesUIDToRemove) {
				ruleRegistry.remove(ruleUID);
			}
		}

		logDebug(getClass() + " removeRulesCorresponding finished");
	}

	protected void setBundleContext(BundleContext newValue) {
		this.bundleContext = newValue;
	}

	@Override
	public TriggerWrapper getTriggerWrapper() {
		return triggerWrapper;
	}

	protected void setTriggerWrapper(TriggerWrapper newValue) {
		this.triggerWrapper = newValue;
	}

	@Override
	public ConditionWrapper getConditionWrapper() {
		return conditionWrapper;
	}

	protected void setConditionWrapper(ConditionWrapper newValue) {
		this.conditionWrapper = newValue;
	}

	@Override
	public ActionWrapper getActionWrapper() {
		return actionWrapper;
	}

	protected void setActionWrapper(ActionWrapper newValue) {
		this.actionWrapper = newValue;
	}

	@Override
	public RuleWrapper getRuleWrapper() {
		return ruleWrapper;
	}

	protected void setRuleWrapper(RuleWrapper newValue) {
		this.ruleWrapper = newValue;
	}

	/**
	 * Gets the rules corresponding to the descriptors.
	 * 
	 * @param triggersDescriptor Collection of the triggers descriptor.
	 * @param conditionsDescriptor Collection of conditions descriptor.
	 * @param actionsDescriptor Collection of the actions descriptor.
	 * @param automationUID The rule represents an Item of an automation model where this id is its identifier.
	 * @param name The rule represents an Item of an automation model where this sequence is its name.
	 * @return The corresponding rules.
	 */
	private List<Rule> getRulesCorresponding(Collection<TriggerDescriptor> triggersDescriptor,
			Collection<ConditionDescriptor> conditionsDescriptor, Collection<ActionDescriptor> actionsDescriptor,
			String automationUID, String name) {

		logDebug(getClass() + " getRulesCorresponding starting");

		List<Rule> result = new ArrayList<Rule>();
		Map<Category, Object> resultTriggers = null;
		// Without a rule wrapper a bare rule with a null UID is used, so the registry is left to
		// assign the identifier when the rule is added.
		Rule root = ruleWrapper != null ? ruleWrapper.createNewRule() : new Rule(null);

		Set<String> oldTags = root.getTags();
		// The tags are copied into a new set before RULE_ROOT is added, so the set returned by the
		// rule is never changed in place.
		Set<String> tags = oldTags != null ? new HashSet<String>(oldTags) : new HashSet<String>();
		tags.add(Category.RULE_ROOT.toString());
		root.setTags(tags);

		if ((triggerWrapper != null) && (triggersDescriptor != null)) {
			resultTriggers = triggerWrapper.addTriggersCorresponding(root, triggersDescriptor, automationUID);
			// The trigger wrapper may replace the root. Its RULE_ROOT entry takes over from the
			// rule built here, and if that entry is absent the original root is kept.
			root = (resultTriggers != null) && (resultTriggers.containsKey(Category.RULE_ROOT))
					? (Rule) resultTriggers.get(Category.RULE_ROOT)
					: root;
		}

		// Conditions are attached to the root before the actions, so every rule derived from the
		// root by the action wrapper carries them.
		root = addConditionsCorresponding(conditionsDescriptor, root, automationUID);

		// The action rules come first and the extra RULE entries from the trigger wrapper follow.
		// This order matters because updateRulesCorresponding matches rules to existing UIDs by
		// position.
		result.addAll(addActionsCorresponding(actionsDescriptor, root, automationUID));
		if ((resultTriggers != null) && (resultTriggers.containsKey(Category.RULE))) {
			// This is an unchecked cast; the trigger wrapper must store a List of Rule under
			// Category.RULE.
			result.addAll((List<Rule>) resultTriggers.get(Category.RULE));
		}

		logDebug(getClass() + " getRulesCorresponding finished");
		for (Rule rule : result) {
			// Every rule gets the automation UID and the name as tags, next to its own tags. This
			// lets the rules of one automation be found together.
			rule.setTags(getTagsAssociated(rule, name, automationUID));
		}

		return result;
	}

	/**
	 * Adds the actions corresponding to the root.
	 * 
	 * @param actionsDescriptor Collection of actions descriptor.
	 * @param root Root of the hierarchical tree.
	 * @param automationUID The rule represents an Item of an automation model where this id is its identifier.
	 * @return Returns the list of corresponding rules.
	 */
	private List<Rule> addActionsCorresponding(Collection<ActionDescriptor> actionsDescriptor, Rule root,
			String automationUID) {

		List<Rule> result = new ArrayList<Rule>();

		// When there is no action wrapper or no root, no rule is produced at all. When there are
		// no action descriptors, the root itself becomes the only rule.
		if ((actionWrapper != null) && (root != null)) {
			if (actionsDescriptor != null) {
				result.addAll(actionWrapper.addActionsCorresponding(root, actionsDescriptor, automationUID));

			} else {
				result.add(root);
			}

		}
		return result;
	}

	/**
	 * Adds the conditions corresponding to the root.
	 * 
	 * @param conditionsDescriptor Collection of conditions descriptor.
	 * @param root Root of the hierarchical tree.
	 * @param automationUID The rule represents an Item of an automation model where this id is its identifier.
	 * @return Returns the root rule with its corresponding conditions.
	 */
	private Rule addConditionsCorresponding(Collection<ConditionDescriptor> conditionsDescriptor, Rule root,
			String automationUID) {
		Rule result = root;

		// A null descriptor collection is skipped here, because the condition wrapper throws on
		// null.
		if ((conditionWrapper != null) && (result != null) && (conditionsDescriptor != null)) {
			result = conditionWrapper.addConditionsCorresponding(root, conditionsDescriptor, automationUID);
		}

		return result;
	}

	/**
	 * Adds or updates a rule in ruleRegistry based on the list of corresponding rules.
	 * 
	 * @param ruleUIDsExisted Old list of rules's UID where all rules represent an Item of an automation model where the
	 *            same automation model identifier is assigned. Can be <code>null</code>.
	 * @param indexInRulesCorresponding Index of the current rule in the list of corresponding rules.
	 * @param rulesCorresponding List of corresponding rules.
	 * @return Returns the added or updated rule.
	 */
	private Rule addOrUpdateRule(List<String> ruleUIDsExisted, int indexInRulesCorresponding,
			List<Rule> rulesCorresponding) {

		logDebug(getClass() + " addOrUpdateRule starting");

		Rule result;
		// An index within the old UIDs reuses that UID through an update; any index past them adds
		// a new rule. ruleWrapper must be non-null on the update path.
		if ((ruleUIDsExisted != null) && (indexInRulesCorresponding < ruleUIDsExisted.size())) {
			String ruleUID = ruleUIDsExisted.get(indexInRulesCorresponding);
			Rule rule = rulesCorresponding.get(indexInRulesCorresponding);

			result = ruleWrapper.createNewRule(ruleUID, rule.getTriggers(), rule.getConditions(), rule.getActions());
			// Tags are copied across because createNewRule receives only the triggers, conditions
			// and actions.
			result.setTags(rule.getTags());
			result = ruleRegistry.update(result);

		} else {
			Rule ruleToAdd = rulesCorresponding.get(indexInRulesCorresponding);
			result = ruleRegistry.add(ruleToAdd);
		}

		logDebug(getClass() + " addOrUpdateRule finished");

		return result;
	}

	private Set<String> getTagsAssociated(Rule rule, String nameSequence, String automationUID) {
		Set<String> result = new HashSet<String>();

		if ((automationUID != null) && (!automationUID.isEmpty())) {
			result.add(automationUID);
		}

		if ((nameSequence != null) && (!nameSequence.isEmpty())) {
			result.add(nameSequence);
		}

		// The rule's own tags are added after the UID and name. rule.getTags() must not be null
		// here.
		result.addAll(rule.getTags());
		return result;
	}

	protected void logDebug(String msg) {
		if (logger.isDebugEnabled()) {
			logger.debug(msg);
		}
	}

	protected void logWarn(String msg) {
		// Warnings are logged at debug level and only when debug is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug(msg);
		}
	}

	protected void logError(String msg, Exception e) {
		logger.error(msg, e);
	}

	@Override
	public boolean exist(String filter) throws InvalidSyntaxException {

		if (bundleContext != null) {
			// A null array means no FunctionalItem service matches the filter. If no bundle
			// context is set, the result is false.
			ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(FunctionalItem.class.getName(),
				filter);
			if (serviceReferences != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ScheduledDateDescriptor> getScheduledDates(Collection<TriggerDescriptor> triggers, DateTime begin,
			DateTime end, String automationUID) {

		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		if ((triggers != null) && (triggerWrapper != null)) {
			for (TriggerDescriptor descriptor : triggers) {
				Trigger trigger = triggerWrapper.getTrigger(descriptor, automationUID);
				// getTrigger must not return null for any descriptor; the null check is missing
				// here, unlike in AbstractAutomatism.
				result.addAll(trigger.getScheduledDates(begin, end));
			}
		}
		// Dates from all triggers are merged and then put into one chronological order.
		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));
		return result;
	}

	@Override
	public List<ScheduledDateDescriptor> getNextScheduledDates(Collection<TriggerDescriptor> triggers,
			int numberOccurrences, String automationUID) {

		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		if ((triggers != null) && (triggerWrapper != null)) {
			for (TriggerDescriptor descriptor : triggers) {
				Trigger trigger = triggerWrapper.getTrigger(descriptor, automationUID);
				// Each trigger gives up to numberOccurrences dates. The merged list is sorted and
				// then cut down again.
				result.addAll(trigger.getNextScheduledDates(numberOccurrences));
			}
		}
		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));

		DateTime now = DateTimeUtil.getNow();
		// Past and current dates are dropped before the limit is applied. Example: with 2
		// requested and triggers giving 10:00, 11:00 and 12:00, where 10:00 has passed, the result
		// is 11:00 and 12:00.
		return result.stream().filter(item -> now.compareTo(item.getDateTimeAsObject()) < 0).limit(numberOccurrences)
				.collect(Collectors.toList());
	}

	@Override
	public AstroCalculator getAstroCalculator() {
		return astroCalculator;
	}

	@Override
	public SettingsAdmin getSettingsAdmin() {
		return settingsAdmin;
	}

}
