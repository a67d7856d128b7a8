/*
 * Decodes one rule stored in the "1.0.0" layout for migration; writing is deliberately empty. When
 * the record names a template, the rule's own triggers and modules are discarded. The rule is
 * rebuilt from that template's triggers and flow, with the rule's stored variables pushed into
 * each instruction's input bindings. The template map is handed in by the caller and is only read
 * here. A template missing from the map leaves the rule null.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.RuleImpl;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Format: <br>
 * UTF uuid <br>
 * UTF name <br>
 * UTF description <br>
 * UTF tags for migration <br>
 * UTF variablesMetadata for migration <br>
 * UTF variables for migration <br>
 * UTF triggers <br>
 * UTF modules <br>
 * UTF modules <br>
 * UTF template uuid for migration <br>
 */
public class PersistableRuleESH implements Externalizable {

    // Migration from ESH storage
    public String templateUID;
    private final String uid;
    /**
     * Remains null when the record names a template that is absent from the map.
     */
    private RuleImpl rule;

    /**
     * Rule variable values read from the record; they are used only when binding template
     * instructions.
     */
    private Map<String, Object> variables;

    private final Map<String, Template> templates;

    public PersistableRuleESH(String uid, Map<String, Template> templates) {
        this.uid = uid;
        this.templates = templates;
    }

    /**
     * Writing this object emits no bytes.
     */
    @Override
    public void writeObject(OutputStream oStream) throws Exception {
        // Is used only during read object operation
    }

    /**
     * The leading uuid field is read only to skip it; the UID given to the constructor is used for
     * the rule.
     */
    @Override
    public void readObject(InputStream iStream) throws Exception {
        // please see the format in the notification above
        PDataStream.readString(iStream);
        String name = PDataStream.readString(iStream);
        String description = PDataStream.readString(iStream);
        Set<String> tags = ReaderESH.readTags(iStream);
        // Variable metadata is read only to advance the stream; the template's own metadata is
        // used instead.
        ReaderESH.readVariablesMetadata(iStream);

        this.variables = ReaderESH.readRuleVariables(iStream);
        Set<Instruction> triggers = ReaderESH.readTriggers(iStream);
        List<Instruction> flow = ReaderESH.readModules(iStream);
        // The two module lists in the record are joined into one flow, first list first.
        flow.addAll(ReaderESH.readModules(iStream));

        // A null here means the rule has no template and is built from the triggers and modules
        // just read.
        this.templateUID = PDataStream.readString(iStream);
        // the rule is not modifiable
        if (this.templateUID != null) {
            // In this branch the triggers and flow decoded above are dropped in favour of the
            // template's.
            resolveRule(templates, name, description, tags);
        } else {
            this.rule = new RuleImpl(uid, name, description, tags, triggers, flow);
        }
    }

    private void resolveRule(Map<String, Template> templates, String name, String description, Set<String> tags) {
        // prepare the variables
        Template template = templates.get(templateUID);
        // No matching template leaves rule unset, so getRule returns null for this record.
        if (template != null) {
            List<ParameterMetadata> variables = template.getVariables();
            // Template triggers pass through a HashSet, so their order is not kept.
            Set<Instruction> triggers = new HashSet<Instruction>(this.propagateVariablesToInstructions(
                    template.getTriggers(), variables));
            List<Instruction> flow = new ArrayList<Instruction>(this.propagateVariablesToInstructions(
                    template.getFlow(), variables));
            this.rule = new RuleImpl(uid, name, description, tags, triggers, flow);
        }
    }

    /**
     * Builds the rule's instructions from the template's. Each instruction's bindings are combined
     * with this rule's variables as resolved against the template metadata. When that yields null
     * the template instruction is used as is; otherwise the new bindings are attached through
     * instruction.bindings. For RepeatingTime triggers and conditions, a daysOfWeek binding with a
     * source is first replaced by its converted form.
     */
    private Collection<Instruction> propagateVariablesToInstructions(
            Collection<Instruction> templateInstructions, List<ParameterMetadata> variablesMetadata) {
        List<Instruction> ruleInstructions = new ArrayList<Instruction>();
        for (Instruction instruction : templateInstructions) {
            InputBinding[] bindings = ReferenceUtil.propagateValues(instruction.getBindings(),
                    ReferenceUtil.getResolvedVariables(this.variables, variablesMetadata));
            if (bindings == null) {
                ruleInstructions.add(instruction); // no cloning
            } else {
                String handlerUID = instruction.getHandlerUID();
                if ("trigger.RepeatingTime".equals(handlerUID)
                        || "condition.RepeatingTime".equals(handlerUID)) {
                    // The bindings array is patched in place before it is attached to the
                    // instruction.
                    for (int i = 0; i < bindings.length; i++) {
                        // Migrate daysOfWeek values
                        if ("daysOfWeek".equals(bindings[i].getId()) && bindings[i].getSource() != null) {
                            InputBinding newBinding = ReaderESH.convertDaysOfWeek(bindings[i].getSource());
                            bindings[i] = newBinding;
                        }
                    }
                }
                ruleInstructions.add(instruction.bindings(bindings));
            }
        }
        return ruleInstructions;
    }

    /**
     * Null until readObject has run, and also after it when the named template was missing.
     */
    public RuleImpl getRule() {
        return rule;
    }
}
