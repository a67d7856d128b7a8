/*
 * Wires the automation console commands into an OSGi Declarative Services lifecycle. On activation
 * it builds an AutomationCommands object from the bundle context and registers it. On deactivation
 * it closes that object. Each bind method copies a service into a static, package-visible field,
 * and the matching unbind method sets that field back to null, so code in this package can reach
 * the registries, the event admin and the parsers without holding the component. All references
 * are optional and dynamic, so any of these fields may be null at any moment while the component
 * is active.
 */
package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.parser.Parser;
import org.eclipse.smarthome.automation.template.Template;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.EventAdmin;

@Component (immediate = true)
public class AutomationCommandsComponent {

	// Created in activate and set back to null in deactivate, so it exists only while the
	// component is active.
	private AutomationCommands automationCommands;

	// Static so that classes in the same package read the currently bound service directly; each
	// field is null whenever no matching service is bound.
	static RuleRegistry ruleRegistry;
	static ModuleTypeRegistry moduleTypeRegistry;
	static TemplateRegistry<Template> ruleTemplateRegistry;
	static EventAdmin eventAdmin;

	// Each parser field holds the parser service whose parser.type property matches the target
	// filter on its reference.
	static Parser<Rule> ruleParser;
	static Parser<Template> templateParser;
	static Parser<ModuleType> moduleTypeParser;

	@SuppressWarnings("unchecked")
	protected void activate(ComponentContext componentContext) {
		// doPrivileged runs the construction and registration with this bundle's own permissions,
		// so a security manager does not also check the callers further up the stack.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			automationCommands = new AutomationCommands(componentContext.getBundleContext());
			automationCommands.register();
			return null;
		});
	}

	protected void deactivate(ComponentContext componentContext) {
		automationCommands.close();
		automationCommands = null;
	}

	// OPTIONAL lets the component activate without a rule registry. DYNAMIC means the set and
	// unset calls replace the field in place without deactivating the component.
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	protected void setRuleRegistry(RuleRegistry ruleRegistry) {
		AutomationCommandsComponent.ruleRegistry = ruleRegistry;
	}

	// Readers must expect null from here on until another registry is bound.
	protected void unsetRuleRegistry(RuleRegistry ruleRegistry) {
		AutomationCommandsComponent.ruleRegistry = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	protected void setTemplateRegistry(TemplateRegistry<Template> templateRegistry) {
		AutomationCommandsComponent.ruleTemplateRegistry = templateRegistry;
	}

	protected void unsetTemplateRegistry(TemplateRegistry<Template> templateRegistry) {
		AutomationCommandsComponent.ruleTemplateRegistry = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	protected void setModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
		AutomationCommandsComponent.moduleTypeRegistry = moduleTypeRegistry;
	}

	protected void unsetModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
		AutomationCommandsComponent.moduleTypeRegistry = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	protected void setEventAdmin(EventAdmin eventAdmin) {
		AutomationCommandsComponent.eventAdmin = eventAdmin;
	}

	protected void unsetEventAdmin(EventAdmin eventAdmin) {
		AutomationCommandsComponent.eventAdmin = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, target = "(parser.type=parser.rule)")
	protected void setRuleParser(Parser<Rule> parser) {
		ruleParser = parser;
	}

	protected void unsetRuleParser(Parser<Rule> parser) {
		ruleParser = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, target = "(parser.type=parser.template)")
	protected void setTemplateParser(Parser<Template> parser) {
		templateParser = parser;
	}

	protected void unsetTemplateParser(Parser<Rule> parser) {
		templateParser = null;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, target = "(parser.type=parser.module.type)")
	protected void setModuleTypeParser(Parser<ModuleType> parser) {
		moduleTypeParser = parser;
	}

	protected void unsetModuleTypeParser(Parser<Rule> parser) {
		moduleTypeParser = null;
	}

}
