/*
 * A yes/no notification dialog whose answers lead to two separate branches of child actions. The
 * constructor requires both the "actionsYes" and "actionsNo" lists. getCorrespondingSmartHome
 * fetches a trigger connector for each branch and for stopping the sequence, stores their topics
 * in the descriptor configuration, and routes a timeout to one of them. It then builds the base
 * modules, adds a wait on the answer topics, and turns each branch into rules triggered from its
 * connector and chained to the actions that follow the dialog.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.enums.TimeoutAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;

public class DialogYesNoAction extends AbstractNotificationWithAnswerAction {

	public static final String METHOD_TO_CALL = "executeDialogYesNoAction";

	public DialogYesNoAction(ActionDescriptor descriptor, AutomationRegistry registry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.DIALOG_YES_NO, registry, levelNesting, automationUID);

		Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();
		// The null check comes first, so the second lookup can rely on a non-null map.
		if ((configurationActions == null) || !configurationActions.containsKey("actionsYes")) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), "actionsYes"));
		}
		if (!configurationActions.containsKey("actionsNo")) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(getClass(), "actionsNo"));
		}
	}

	public Map<Category, List<?>> getCorrespondingSmartHome() {

		Map<String, String> configuration = descriptor.getConfiguration();

		// The timeout choice is read before the topics so that it can select which topic receives
		// the timeout.
		TimeoutAction timeoutAction = getTimeoutAction(configuration);

		// si la branche "Yes" est configurée alors le rendre comme port de
		// sortie vers les actions suivante
		List<Trigger> triggersConnectorInYes = getTriggersConnector();
		// Each branch obtains its connector through a separate call, so its topic is taken from
		// that branch's own trigger list.
		String topicYes = getTopicConnector(triggersConnectorInYes);

		// si la branche "No" est configurée alors le rendre comme port de sortie
		// vers les actions suivante
		List<Trigger> triggersConnectorInNo = getTriggersConnector();
		String topicNo = getTopicConnector(triggersConnectorInNo);

		// create the trigger which will be activated when the sequence must be
		// stopped
		List<Trigger> triggersConnectorStopSequence = getTriggersConnector();
		String topicStopSequence = getTopicConnector(triggersConnectorStopSequence);

		// These keys are written into the map returned by the descriptor, before the base class
		// builds the module from it.
		configuration.put("topicYesAction", topicYes);
		configuration.put("topicNoAction", topicNo);
		
		// A timeout value other than these three leaves "topicTimeoutAction" unset.
		if (timeoutAction == TimeoutAction.EXECUTE_YES_BRANCH) {
			configuration.put("topicTimeoutAction", topicYes);
		} 
		else if (timeoutAction == TimeoutAction.EXECUTE_NO_BRANCH) {
			configuration.put("topicTimeoutAction", topicNo);
		}
		else if (timeoutAction == TimeoutAction.STOP_SEQUENCE) {
			configuration.put("topicTimeoutAction", topicStopSequence);
		}

		Map<Category, List<?>> result = super.getCorrespondingSmartHome(configuration);

		// ajout de l'action pour attendre l'événement correspondant à la réponse
		// utilisateur ainsi que se synchroniser sur l'évenement de STOP dans le cas
		// où les deux premières
		// branches (actionsYes et actionNo ne sont pas configurées
		result = addWaitEventAction(result, topicYes, topicNo, timeoutAction == TimeoutAction.STOP_SEQUENCE ? topicStopSequence : null);

		// récupérer les actions qui suivent l'action de notification.
		Map<Category, List<?>> connectorOut = ruleWrapper != null ? ruleWrapper.getConnector(levelNesting, automationUID) : null;

		List<Action> actionsConnectorOut = null;

		if (connectorOut != null) {
			if (connectorOut.containsKey(Category.ACTION_CONNECTOR)) {
				actionsConnectorOut = (List<Action>) connectorOut.get(Category.ACTION_CONNECTOR);
			}
			if (connectorOut.containsKey(Category.TRIGGER_CONNECTOR)) {
				// The following part's trigger connector is exposed in the result so that it can
				// chain on after this dialog.
				result.put(Category.TRIGGER_CONNECTOR, connectorOut.get(Category.TRIGGER_CONNECTOR));
			}
		}

		List<Rule> rules = getRulesCorresponding(triggersConnectorInYes, triggersConnectorInNo, actionsConnectorOut);
		// The RULE entry is added only when at least one branch produced rules.
		if (!rules.isEmpty())
			result.put(Category.RULE, rules);

		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Trigger> getTriggersConnector() {

		List<Trigger> result = new ArrayList<Trigger>();

		// Without a rule wrapper an empty map is used, so the result is an empty trigger list.
		Map<Category, List<?>> connector = ruleWrapper != null ? ruleWrapper.getConnector(levelNesting, automationUID)
				: new EnumMap<Category, List<?>>(Category.class);

		if (connector.containsKey(Category.TRIGGER_CONNECTOR)) {
			// Returns the list stored in the connector map, cast without checking its element
			// type.
			result = (List<Trigger>) connector.get(Category.TRIGGER_CONNECTOR);
		}
		return result;
	}

	private List<Rule> getRulesCorresponding(List<Trigger> triggersConnectorInYes, List<Trigger> triggersConnectorInNo,
			List<Action> actionsConnectorOut) {

		List<Rule> result = new ArrayList<Rule>();

		Map<String, Collection<ActionDescriptor>> configurationActions = descriptor.getConfigurationActions();

		// Yes rules come before No rules in the combined list.
		result.addAll(getRulesCorresponding(configurationActions, "actionsYes", triggersConnectorInYes,
				actionsConnectorOut));
		result.addAll(getRulesCorresponding(configurationActions, "actionsNo", triggersConnectorInNo,
				actionsConnectorOut));

		return result;
	}

	private List<Rule> getRulesCorresponding(Map<String, Collection<ActionDescriptor>> configurationActions,
			String property, List<Trigger> triggersConnectorIn, List<Action> actionsConnectorOut) {

		List<Rule> result = new ArrayList<Rule>();

		// A missing map or branch key yields an empty list instead of an error.
		if ((configurationActions != null) && (configurationActions.containsKey(property))) {
			Collection<ActionDescriptor> actions = configurationActions.get(property);

			result = getRules(triggersConnectorIn, actionsConnectorOut, null, actions);
		}

		return result;
	}

	@Override
	protected String getOperation() {
		return METHOD_TO_CALL;
	}
}
