/*
 * Base for actions that combine two operands into a result variable by running a JavaScript script
 * module. The constructor requires each operand to have either a literal "operand.N.value", or a
 * uid plus a property unless useVariable is true. It also requires "result.uid" and an "operation"
 * from the subclass's accepted set. The script configuration keeps only the language and the
 * source built by the subclass. getUIDsToVerify lists the result UID and the UIDs of non-literal
 * operands.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.action.impl.AbstractAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Main action for all variable operation actions.
 * 
 * The operation is done in javascript.
 *
 */
public abstract class AbstractVariableOperationAction extends AbstractAction {
	
	static final String MODULE_TYPE_CORRESPONDING = "action.Script";
	private static final String GENERIC_SCRIPT_ACTION_JAVASCRIPT = "JavaScript";
	
	/**
	 * %1$s takes an item UID and %2$s a member, so "a1" and "value" give
	 * mbs.fim.items.get('a1').value.
	 */
	protected static final String GENERIC_SOURCE_SECTION_FORMAT = "mbs.fim.items.get('%1$s').%2$s";
	
	/**
	 * Constructor
	 * 
	 * @param descriptor
	 * @param type
	 * @param sequenceRegistry
	 * @param levelNesting
	 * @param automationUID
	 */
	public AbstractVariableOperationAction(
			ActionDescriptor descriptor, ActionType type, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		// The descriptor reaches the superclass unchanged, with the script module type and
		// configuration checking on.
		super(descriptor, type, MODULE_TYPE_CORRESPONDING, sequenceRegistry, levelNesting, true, automationUID);
		
		Map<String, String> configuration = descriptor.getConfiguration();
		// A non-null "operand.1.value" marks a literal operand; a key mapped to null counts as
		// absent.
		if(configuration.get("operand.1.value") == null) {
			
			// Check the UID
			ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.1.uid", this.getClass());
			boolean operand1UseVariable = ConfigurationUtil.getBooleanProperty(configuration, false, "operand.1.useVariable", false, this.getClass());
			// When useVariable is true, the property key becomes optional and only the uid is
			// required.
			if(!operand1UseVariable) {
				ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.1.property", this.getClass());
			}
		}
		if(configuration.get("operand.2.value") == null) {
			ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.2.uid", this.getClass());
			boolean operand2UseVariable = ConfigurationUtil.getBooleanProperty(configuration, false, "operand.2.useVariable", false, this.getClass());
			if(!operand2UseVariable) {
				ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.2.property", this.getClass());
			}
		}
		ConfigurationUtil.checkKeyInConfiguration(configuration, "result.uid", this.getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration, "operation", this.getClass());
		// This runs inside the constructor, so getOperationsAccepted in a subclass is called
		// before that subclass's own fields are initialized and must not depend on them.
		this.verifyOperation(configuration.get("operation"));
		
	}
	
	private final void verifyOperation(String operation) {
		Set<String> operationsAccepted = this.getOperationsAccepted();
		if(!operationsAccepted.contains(operation)) {
			// The message contains the class object's text and the literal word "operation", not
			// the rejected value.
			throw new IllegalArgumentException(AbstractVariableOperationAction.class + " : '" + "operation" + "' is invalid.");
		}
	}

	@Override
	protected Configuration getConfigurationFromDescriptor(Map<String, String> elementConfiguration) {
		
		// The outgoing configuration holds only "language" and "source"; the original keys are
		// consumed by buildSource and not forwarded.
		Map<String, String> configuration = new HashMap<>();
		configuration.put("language", GENERIC_SCRIPT_ACTION_JAVASCRIPT);
		configuration.put("source", this.buildSource(elementConfiguration));
		
		
		// It is necessary to create directly the configuration with the source.
		return super.getConfigurationFromDescriptor(configuration);
	}

	protected abstract String buildSource(Map<String, String> elementConfiguration);
	
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<>();
		
		Map<String, String> configuration = this.descriptor.getConfiguration();
		// The result UID always comes first, and literal operands add nothing. With result.uid
		// "r", operand.1.value "5" and operand.2.uid "b", the list is ["r", "b"].
		result.add(configuration.get("result.uid"));
		if(configuration.get("operand.1.value") == null) {
			result.add(configuration.get("operand.1.uid"));
		}
		if(configuration.get("operand.2.value") == null) {
			result.add(configuration.get("operand.2.uid"));
		}
		
		return result;
	}

	/**
	 * Get a set of operations accepted by the action.
	 * 
	 * @return a set of operation accepted by the action.
	 */
	protected abstract Set<String> getOperationsAccepted();
	
}
