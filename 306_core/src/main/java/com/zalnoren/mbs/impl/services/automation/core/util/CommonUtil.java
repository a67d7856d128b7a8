package com.zalnoren.mbs.impl.services.automation.core.util;

import com.zalnoren.mbs.impl.services.automation.core.RuleImpl;
import com.zalnoren.mbs.impl.services.automation.core.TemplateImpl;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.RuleStatus;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Auxiliary class to contain common functionality.
 *
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * Converts ruleInfo to rule object.
     *
     * @param rule to be converted
     * @param modifiable the RuleImpl should be modifiable?
     * @return the new RuleImpl converted from ruleInfo
     */
    public static RuleImpl convertRuleInfoToRule(RuleInfo rule, boolean modifiable) {
        String uid = rule.getUID();
        // Triggers and flow are copied and wrapped as unmodifiable, so the rule does not share
        // these collections with the RuleInfo. Tags are passed through as they are.
        Set<Instruction> triggers = Collections.unmodifiableSet(
                                                TypeUtil.copy(rule.getTriggers())
                                                );
        List<Instruction> flow = Collections.unmodifiableList(TypeUtil.copy(rule.getFlow()));
    
        RuleImpl ruleImpl = new RuleImpl(
                                uid, 
                                rule.getName(), 
                                rule.getDescription(), 
                                rule.getTags(), 
                                triggers, 
                                flow
                                );
        // The flag is set after construction, so the value the constructor gives is always
        // overridden.
        ruleImpl.setModifiable(modifiable);
        return ruleImpl;
    }
    
    /**
     * Converts TemplateInfo to Template object.
     *
     * @param template to be converted
     * @param modifiable the TemplateImpl should be modifiable?
     * @return the new Template converted from templateInfo
     */
    public static TemplateImpl convertTemplateInfoToTemplate(TemplateInfo template, boolean modifiable) {
        String uid = template.getUID();
        // Same copying as for rules. Variables are passed without being copied.
        Set<Instruction> triggers = Collections.unmodifiableSet(
                                                TypeUtil.copy(template.getTriggers())
                                                );
        List<Instruction> flow = Collections.unmodifiableList(TypeUtil.copy(template.getFlow()));
    
        TemplateImpl templateImpl = new TemplateImpl(
                                uid, 
                                template.getName(), 
                                template.getDescription(), 
                                template.getTags(),
                                template.getVariables(), 
                                triggers, 
                                flow
                                );
        templateImpl.setModifiable(modifiable);
        return templateImpl;
    }

    /**
     * Retrieves rules properties.
     * @param rule the rule implementation object.
     * @return a new map containing rule properties
     */
    public static Map<String,Object> getRuleProperties(RuleImpl rule) {
        // The collections are stored as they are, not copied, so the map exposes the rule's own
        // collections.
        Map<String, Object> properties = getCommonRuleProperties(rule);
        addNonEmpty(properties, "rule.triggers", rule.getTriggers());
        addNonEmpty(properties, "rule.flow", rule.getFlow());
        RuleStatus status = rule.getStatus();
        // The status must be non-null, since getState() is called on it directly.
        properties.put("rule.statusState", rule.getStatus().getState().name());
        addNonNull(properties, "rule.statusDescription", status.getDescription());
        properties.put("rule.modifiable", rule.isModifiable());
        return properties;
    }
    
    /**
     * Retrieves all common rules info properties.
     * @param rule the rule implementation object.
     * @return a new map containing rule properties
     */
    public static Map<String, Object> getCommonRuleProperties(RuleImpl rule) {
        //resolve properties of rule
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("rule.uid", rule.getUID());
        addNonNull(properties, "rule.name", rule.getName());
        addNonNull(properties, "rule.description", rule.getDescription());
        addNonEmpty(properties, "rule.tags", rule.getTags());
        return properties;
    }

    /**
     * Resolves properties of template.
     * 
     * @param template the template to  resolve properties for.
     * @return template properties to be returned additionally to registered properties
     */
    public static Map<String, Object> getTemplateProperties(Template template) {
        //properties of template
        Map<String, Object> properties = getCommonTemplateProperties(template);
        // Variables are added when they are non-null, even if the list is empty, unlike triggers
        // and flow.
        properties.put("template.modifiable", template.isModifiable());
        addNonNull(properties, "template.variables", template.getVariables());
        addNonEmpty(properties, "template.triggers", template.getTriggers());
        addNonEmpty(properties, "template.flow", template.getFlow());
        return properties;
    }
    
    /**
     * Resolves common properties of template.
     * 
     * @param template the template to  resolve properties for.
     * @return template properties to be registered
     */
    public static Map<String, Object> getCommonTemplateProperties(Template template) {
        //properties of template
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("template.uid", template.getUID());
        addNonNull(properties, "template.name", template.getName());
        addNonNull(properties, "template.description", template.getDescription());
        addNonEmpty(properties, "template.tags", template.getTags());
        return properties;
    }
    
    /**
     * Resolves properties of given handler.
     * @param handler the handler to resolve properties for.
     * @return a new map containing handler properties
     */
    public static Map<String, Object> getHandlerProperties(Handler handler) {
        //properties of handler
        Map<String, Object> properties = getCommonHandlerProperties(handler);
        // This overwrites the same value already set by getCommonHandlerProperties.
        properties.put("handler.type", handler.getType());
        
        // Null inputs or outputs would throw here, because addNonEmpty does not accept null.
        addNonEmpty(properties, "handler.inputs", handler.getInputs());
        addNonEmpty(properties, "handler.outputs", handler.getOutputs());
        return properties;
    }
    
    /**
     * Resolves common properties of a given handler.
     * @param handler the handler to  resolve properties for.
     * @return a new map containing handler properties except inputs and outputs.
     */
    public static Map<String, Object> getCommonHandlerProperties(Handler handler) {
        //properties of handler
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("handler.uid", handler.getUID());
        properties.put("handler.type", handler.getType());
        addNonNull(properties, "handler.description", handler.getDescription());
        addNonNull(properties, "handler.name", handler.getName());
        addNonEmpty(properties, "handler.tags", handler.getTags());
        return properties;
    }
    
    /**
     * Retrieves new rule status registration properties.
     * @param ruleUID the uid of rule to which status is sent.
     * @param status the new rule status
     * @return a new map containing new status properties of the rule.
     */
    public static Map<String, Object> getRuleStatusProperties(String ruleUID, RuleStatus status) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("rule.uid", ruleUID);
        properties.put("rule.statusState", status.getState().name());
        // Same rule as addNonNull: an absent description leaves the key out rather than mapping it
        // to null.
        Object value = status.getDescription();
        if (value != null) {
            properties.put("rule.statusDescription", value);
        }
        return properties;
    }
    
    /**
     * Adds the specified property if not null.
     * @param properties the map used to store the property.
     * @param key the property key
     * @param value the property value.
     */
    public static void addNonNull(Map<String, Object> properties, String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }
    
    /**
     * Adds the specified property. Only non empty collections are added.
     * @param properties the map used to store the property.
     * @param key the property key
     * @param collection the property collection of values
     */
    public static void addNonEmpty(Map<String, Object> properties, String key, Collection<?> collection) {
        // The collection must not be null. An empty one leaves the key absent, so readers have to
        // treat a missing key as empty.
        if (!collection.isEmpty()) {
            properties.put(key, collection);
        }
    }
    
    /**
     * Retrieves exception message.
     * @param t the throwable to retrieve message for.
     * @return the exception message
     */
    public static String getErrorMessage(Throwable t) {
        String msg = t.getMessage();
        // Falls back to the class simple name so callers never receive a null or empty message.
        if (msg == null || msg.isEmpty()) {
            msg = t.getClass().getSimpleName();
        }
        return msg;
    }
}
