package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Facilitates the management of the evaluation rules, their building blocks and handlers.
 */
@Item
@Name("Automation Admin")
@Version("1.1.0")
@Description("Manages rules, templates and handlers.")
@ProviderType
public interface AutomationAdmin extends FunctionalItem {

	/** The unique identifier of the item. */
	public static final String AUTOMATION_ADMIN_UID = "automation:admin";
	
	/** The audit operation which adds rule to the repository and there is an OperationEvent. */
	public static final String ADD_RULE = "addRule";
	
	/** The audit operation which updates the rule in repository and there is an OperationEvent. */
	public static final String UPDATE_RULE = "updateRule";
	
	/** The audit operation which removes the rule from repository and there is an OperationEvent. */
	public static final String REMOVE_RULE = "removeRule";
	
	/** The audit operation which changes the rule status. */
	public static final String CHANGE_RULE_STATUS = "changeRuleStatus";

	/** The audit operation which adds template to repository and there is an OperationEvent. */
	public static final String ADD_TEMPLATE = "addTemplate";
	
	/** The audit operation which updates the template in repository and there is an OperationEvent. */
	public static final String UPDATE_TEMPLATE = "updateTemplate";
	
	/** The audit operation which removes the template from repository and there is an OperationEvent. */
	public static final String REMOVE_TEMPLATE = "removeTemplate";

	/** The audit operation event which is triggered when a handler is added. */
	@OperationEvent 
	public static final String ADD_HANDLER = "addHandler";
	
	/** The audit operation event which is triggered when a handler is removed. */
	@OperationEvent 
	public static final String REMOVE_HANDLER = "removeHandler";

	/** The UID of the rule which is added, updated or removed, or its status is changed. */
	@OperationEventProperty({ADD_RULE, UPDATE_RULE, REMOVE_RULE, CHANGE_RULE_STATUS}) 
	public static final String RULE_UID = "rule.uid";
	
	/** The name of the rule which is added, updated or removed from the repository. */
	@OperationEventProperty({ADD_RULE, UPDATE_RULE, REMOVE_RULE}) 
	public static final String RULE_NAME = "rule.name";
	
	/** The description of the rule which is added, updated or removed from the repository. */
	@OperationEventProperty({ADD_RULE, UPDATE_RULE, REMOVE_RULE}) 
	public static final String RULE_DESCRIPTION = "rule.description";

	/** The tags of the rule which is added, updated or removed from the repository. */
	@OperationEventProperty(value = {ADD_RULE, UPDATE_RULE, REMOVE_RULE}, type = {Set.class, String.class}) 
	public static final String RULE_TAGS = "rule.tags";

	/** The trigger instructions of the rule which is added or updated. */
	@OperationEventProperty(value = {ADD_RULE, UPDATE_RULE}, type = {List.class, Instruction.class}) 
	public static final String RULE_TRIGGERS = "rule.triggers";
	
	/** The flow instructions of the rule which is added or updated. */
	@OperationEventProperty(value = {ADD_RULE, UPDATE_RULE}, type = {List.class, Instruction.class}) 
	public static final String RULE_FLOW = "rule.flow";
	
	/** The parameter which indicates if the rule can be modified. */
	@OperationEventProperty(value = {ADD_RULE, UPDATE_RULE}, type = Boolean.class) 
	public static final String RULE_MODIFIABLE = "rule.modifiable";
	
	/** The updated rule status state represents an event from an enumerable space. */
	@OperationEventProperty({ADD_RULE, UPDATE_RULE, CHANGE_RULE_STATUS}) 
	public static final String RULE_STATUS_STATE = "rule.statusState";
	
	/** The updated rule status human-readable description. */
	@OperationEventProperty({ADD_RULE, UPDATE_RULE, CHANGE_RULE_STATUS}) 
	public static final String RULE_STATUS_DESCRIPTION = "rule.statusDescription";

	/** The UID of the template which is added, updated or removed from the repository. */
	@OperationEventProperty({ADD_TEMPLATE, UPDATE_TEMPLATE, REMOVE_TEMPLATE}) 
	public static final String TEMPLATE_UID = "template.uid";  

	/** The name of the template which is added, updated or removed from the repository. */  
	@OperationEventProperty({ADD_TEMPLATE, UPDATE_TEMPLATE, REMOVE_TEMPLATE})
	public static final String TEMPLATE_NAME = "template.name";

	/** The description of the template which is added, updated or removed from the repository. */
	@OperationEventProperty({ADD_TEMPLATE, UPDATE_TEMPLATE, REMOVE_TEMPLATE})
	public static final String TEMPLATE_DESCRIPTION = "template.description";

	/** The tags of the template which is added, updated or removed from the repository. */
	@OperationEventProperty(value = {ADD_TEMPLATE, UPDATE_TEMPLATE, REMOVE_TEMPLATE}, type = {Set.class, String.class}) 
	public static final String TEMPLATE_TAGS = "template.tags";
	
	/** The variables of the template which is added or updated in the repository. */
	@OperationEventProperty(value = {ADD_TEMPLATE, UPDATE_TEMPLATE}, type = {Set.class, ParameterMetadata.class}) 
	public static final String TEMPLATE_VARIABLES = "template.variables";
 
	/** The trigger instructions of the template which is added or updated. */
	@OperationEventProperty(value = {ADD_TEMPLATE, UPDATE_TEMPLATE}, type = {List.class, Instruction.class}) 
	public static final String TEMPLATE_TRIGGERS = "template.triggers";
	
	/** The flow instructions of the template which is added or updated. */
	@OperationEventProperty(value = {ADD_TEMPLATE, UPDATE_TEMPLATE}, type = {List.class, Instruction.class}) 
	public static final String TEMPLATE_FLOW = "template.flow";	

	/** The parameter which indicates if the template can be modified. */
	@OperationEventProperty(value = {ADD_TEMPLATE, UPDATE_TEMPLATE}, type = Boolean.class)
	public static final String TEMPLATE_MODIFIABLE = "template.modifiable";

	/** The UID of the handler which is added or removed. */
	@OperationEventProperty({ADD_HANDLER, REMOVE_HANDLER}) 
	public static final String HANDLER_UID = "handler.uid";

	/** The type of the handler which is added or removed. */
	@OperationEventProperty(value = {ADD_HANDLER, REMOVE_HANDLER}, type = Handler.Type.class)
	public static final String HANDLER_TYPE = "handler.type";
	
	/** The name of the handler which is added or removed. */
	@OperationEventProperty({ADD_HANDLER, REMOVE_HANDLER})
	public static final String HANDLER_NAME = "handler.name";
	
	/** The description of the handler which is added or removed. */
	@OperationEventProperty({ADD_HANDLER, REMOVE_HANDLER})
	public static final String HANDLER_DESCRIPTION = "handler.description";
	
	/** The tags of the handler which are added or removed. */
	@OperationEventProperty(value = {ADD_HANDLER, REMOVE_HANDLER}, type = {Set.class, String.class})
	public static final String HANDLER_TAGS = "handler.tags";
	
	/** The inputs of the handler which is added. */
	@OperationEventProperty(value = ADD_HANDLER, type = {List.class, ParameterMetadata.class})
	public static final String HANDLER_INPUTS = "handler.inputs";
	
	/** The outputs of the handler which is added. */
	@OperationEventProperty(value = ADD_HANDLER, type = {List.class, ParameterMetadata.class})
	public static final String HANDLER_OUTPUTS = "handler.outputs";
	
	/**
	 * Returns the rule identified by specified UID.
	 * 
	 * @param uid the rule UID
	 * @return the rule or {@code null} if it is not found
	 */
	@Operation
	@Description("Returns the rule identified by specified UID.")
	public Rule getRule(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);

	/**
	 * Returns the rules matching the filter.
	 * 
	 * @param filter optional LDAP filter defined over the attributes specified in constants 
	 * 			RULE_UID, RULE_NAME and RULE_TAGS. If it's missed, all rules will be returned.
	 * @return the rules or all rules if the filter is missed
	 */
	@Operation
	@Description("Returns the rules matching the filter.")
	public Set<Rule> getRules(
			@Description("Optional LDAP filter defined by 'rule.uid', 'rule.name' and 'rule.tags' keys. If it's missed, all rules are returned.")
			String filter);

	/**
	 * Adds a new rule.
	 * 
	 * @param ruleInfo the creation data of the rule
	 * @throws IllegalArgumentException if the rule UID or name are not unique or there are missing or unavailable handlers
	 */
	@Operation
	@OperationEvent
	@Description("Adds a new rule.")
	public void addRule(
			@Description("The creation data of the rule to be added.")
			RuleInfo ruleInfo);

	/**
	 * Adds a new rule from an existing template.
	 * 
	 * @param ruleUID the UID of the rule to create
	 * @param templateUID the UID of the template
	 * @param variables JSON representation of the template variables values
	 * @throws IllegalArgumentException if the rule UID is not unique, there is no template with the specified UID, or there are missing or unavailable handlers
	 */
	@Operation
	@OperationEvent(ADD_RULE)
	@Description("Adds a new rule from an existing template.")
	public void addRuleFromTemplate(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String ruleUID,
			@Description("Template UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String templateUID,
			@Description("JSON representation of the template variables values.")
			Map<String, String> variables);
	
	/**
	 * Updates an existing rule.
	 * 
	 * @param ruleInfo the new rule data
	 * @throws IllegalArgumentException if the rule UID does not exists, the rule name is not unique or there are missing or unavailable handlers
	 * @throws IllegalStateException if the rule is not modifiable
	 */
	@Operation
	@OperationEvent
	@Description("Updates an existing rule.")
	public void updateRule(
			@Description("The data of the rule to be updated.")
			RuleInfo ruleInfo);
	
	/**
	 * Removes the rule identified by specified UID.
	 * 
	 * @param uid the rule UID
	 * @throws IllegalArgumentException if there is no rule with the specified UID
	 */
	@Operation
	@OperationEvent
	@Description("Removes the rule identified by specified UID.")
	public void removeRule(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
	 * Enables the rule identified by specified UID.
	 * 
	 * @param uid the rule UID
	 * @throws IllegalArgumentException if there is no rule with the specified UID
	 */
	@Operation
	@OperationEvent(CHANGE_RULE_STATUS)
	@Description("Enables the rule identified by specified UID.")
	public void enableRule(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
	 * Disables the rule identified by specified UID.
	 * 
	 * @param uid the rule UID
	 * @throws IllegalArgumentException if there is no rule with the specified UID
	 */
	@Operation
	@OperationEvent(CHANGE_RULE_STATUS)
	@Description("Disables the rule identified by specified UID.")
	public void disableRule(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
	 * Executes the actions and checks the conditions of a rule identified by specified UID.
	 * 
	 * @param uid the rule UID
	 * @throws IllegalArgumentException if there is no rule with the specified UID
	 */
	@Operation
	@OperationEvent(CHANGE_RULE_STATUS)
	@Description("Executes the actions and checks the conditions of a rule identified by specified UID.")
	public void runRule(
			@Description("Rule UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
     * Returns the template identified by specified UID.
     * 
     * @param uid the template UID
     * @return the template or {@code null} if it is not found
     */
	@Operation
	@Description("Returns the template identified by specified UID.")
	public Template getTemplate(
			@Description("Template UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
     * Returns the templates matching the filter.
     * 
     * @param filter optional LDAP filter defined over the attributes specified in constants 
     * 		TEMPLATE_UID, TEMPLATE_NAME and TEMPLATE_TAGS. If it's missed, all templates will be returned.
     * @return the templates or all templates if the filter is missed
     */
	@Operation
	@Description("Returns the templates matching the filter.")
	public Set<Template> getTemplates(
			@Description("Optional LDAP filter defined by 'template.uid', 'template.name' and 'template.tags' keys. If it's missed, all templates are returned.")
			String filter);
	
	/**
     * Adds a new template.
     * 
     * @param templateInfo the creation data of the template
     * @throws IllegalArgumentException if the template UID or name are not unique or there are missing or unavailable handlers
     */
	@Operation
	@OperationEvent
	@Description("Adds a new template.")
	public void addTemplate(
			@Description("Template creation data.")
			TemplateInfo templateInfo);

	/**
     * Updates an existing template.
     * 
     * @param templateInfo the new template data
     * @throws IllegalArgumentException if the template UID does not exists, the template name is not unique or there are missing or unavailable handlers
     * @throws IllegalStateException if the template is not modifiable
     */
	@Operation
	@OperationEvent
	@Description("Updates an existing template.")
	public void updateTemplate(
			@Description("The new template data.")
			TemplateInfo templateInfo);
	
	/**
     * Removes a template identified by specified UID.
     * 
     * @param uid the template UID
     * @throws IllegalArgumentException if there is no template with the specified UID
     */
	@Operation
	@OperationEvent
	@Description("Removes a template identified by specified UID.")
	public void removeTemplate(
			@Description("Template UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);
	
	/**
     * Returns a handler identified by specified UID.
     * 
     * @param uid the handler UID
     * @return the handler or {@code null} if it is not found
     */
	@Operation
	@Description("Returns a handler identified by specified UID.")
	public Handler getHandler(
			@Description("Handler UID.")
			@Regex("[a-zA-Z0-9._-]+")
			String uid);

	/**
     * Returns the handlers matching the filter.
     * 
     * @param filter optional LDAP filter defined over the attributes specified in constants 
     * 		HANDLER_UID, HANDLER_TYPE, HANDLER_NAME and HANDLER_TAGS. If it's missed, all handlers will be returned.
     * @return the handlers or all handlers if the filter is missed
     */
	@Operation
	@Description("Returns the handlers matching the filter.")
	public Set<Handler> getHandlers(
			@Description("Optional LDAP filter defined by 'handler.uid', 'handler.type' and 'handler.name', 'handler.tags' keys. If it's missed, all handlers are returned.")
			String filter);	
	
}
