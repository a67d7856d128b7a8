package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Base class for all instruction builders.
 */
@ConsumerType
public abstract class AbstractInstruction<T extends AbstractInstruction<T>> {

    /**
     * Used for building complex output IDs.
     */
    public static final char SEPARATOR = '/';

    /**
     * Instruction id, also the prefix of every output reference built by outputRef.
     */
    protected final String id;
    protected final String handlerUID;
    /**
     * Inputs that build refuses to omit; fixed at construction and never changed later.
     */
    protected final Set<String> requiredInputs;
    
    protected String name;
    protected String description;
    /**
     * Keyed by input id, so binding the same input again replaces the earlier binding instead of
     * adding a second one.
     */
    protected HashMap<String, InputBinding> bindings;
    
    protected AbstractInstruction(String id, String handlerUID, String... requiredIDs) {
        this.id = id;
        this.handlerUID = handlerUID;

        bindings = new HashMap<>();
        requiredInputs = required(requiredIDs);
    }
    
    /**
     * Restores state from an existing instruction; the handler UID must match the UID this builder
     * was created with, so a trigger instruction cannot be loaded into a condition builder.
     */
    protected void copy(Instruction src) {
        if (src == null) {
            throw new IllegalArgumentException("Instruction for the '" + handlerUID + "' handler expected");
        }
        if (!handlerUID.equals(src.getHandlerUID())) {
            throw new IllegalArgumentException("Unexpected handler identifier '" + src.getHandlerUID() +
                    "' of the provided instruction");
        }
        
        this.name = src.getName();
        this.description = src.getDescription();
        
        Set<InputBinding> srcBindings = src.getBindings();
        // Each binding is rebuilt as a new InputBinding so later changes through this builder do
        // not go through the source instruction's binding objects.
        bindings = new HashMap<>(srcBindings.size());
        for (InputBinding binding : srcBindings) {
            bindings.put(binding.getId(), new InputBinding(binding.getId(), binding.getType(), binding.getSource()));
        }
    }

    /**
     * Sets name/label of this instruction.
     * @param name instruction name/label
     */
    public T instructionName(String name) {
        this.name = name;
        return self();
    }

    /**
     * Optional user description of this instruction.
     * @param description instruction description
     */
    public T instructionDescription(String description) {
        this.description = description;
        return self();
    }

    /**
     * Configures the specified input to receive a constant value, serialized without class info.
     * @param id input id
     * @param value value passed to this input
     * @return this builder
     */
    protected T constant(String id, Object value) {
        return constant(id, value, false);
    }

    /**
     * Configures the specified input to receive a constant value.
     * @param id input id
     * @param value value passed to this input, stored as JSON
     * @param addClassInfo whether the JSON should carry class information
     * @return this builder
     */
    protected T constant(String id, Object value, boolean addClassInfo) {
        // A null value keeps a required input present as an explicit null constant, so build still
        // passes; an optional input is removed instead.
        if (value == null) {
            if (requiredInputs.contains(id)) {
                bindings.put(id, InputBinding.constant(id, null));
            } else {
                bindings.remove(id);
            }
        } else {
            // Class info lets the reader restore the original type, for example to tell an Integer
            // operand from a String.
            String jsonValue = addClassInfo ? ReferenceUtil.toJsonWithClassInfo(value) : ReferenceUtil.toJson(value);
            bindings.put(id, InputBinding.constant(id, jsonValue));
        }
        
        return self();
    }
    
    /**
     * Binds the specified input to an output of another instruction.
     * @param id input id
     * @param outputRef full instruction and output identifier; {@code null} removes the binding
     * @param references optional path inside the output
     * @return this builder
     */
    protected T instruction(String id, String outputRef, String... references) {
        if (outputRef == null) {
            bindings.remove(id);
        } else {
            bindings.put(id, InputBinding.instruction(id, appendReferences(outputRef, references)));
        }
        
        return self();
    }

    /**
     * Binds the specified input to a system output.
     * @param id input id
     * @param systemOutputId system output identifier; {@code null} removes the binding
     * @return this builder
     */
    protected T system(String id, String systemOutputId) {
        if (systemOutputId == null) {
            bindings.remove(id);
        } else {
            bindings.put(id, InputBinding.system(id, systemOutputId));
        }
        
        return self();
    }
    
    /**
     * Binds the specified input to a system variable.
     * @param id input id
     * @param variableId variable identifier; {@code null} removes the binding
     * @return this builder
     */
    protected T variable(String id, String variableId) {
        if (variableId == null) {
            bindings.remove(id);
        } else {
            bindings.put(id, InputBinding.variable(id, variableId));
        }
        
        return self();
    }
    
    /**
     * Builds the full reference to an output of this instruction.
     * @param outputId output identifier
     * @return instruction id and output id joined by the separator
     */
    protected String outputRef(String outputId) {
        StringBuilder outputRef = new StringBuilder();
        // For id "t1" and output "topic" this gives "t1/topic".
        outputRef.append(id).append(SEPARATOR).append(outputId);
        
        return outputRef.toString();
    }
    
    /**
     * Creates a new instance of instruction with the configuration specified by this builder.
     * @return a new instance of instruction
     */
    public Instruction build() {
        checkRequiredInputs();
        
        // No bindings is passed on as null, not as an empty set.
        return new Instruction(id, handlerUID, name, description, bindings.isEmpty() ? null : new HashSet<>(bindings.values()));
    }

    @SuppressWarnings("unchecked")
    private final T self() {
        return (T) this;
    }
    
    private Set<String> required(String... requiredIDs) {
        // No required ids gives the shared immutable empty set, which checkRequiredInputs skips
        // right away.
        if (requiredIDs == null || requiredIDs.length == 0) {
            return Collections.emptySet();
        }
        
        Set<String> required = new HashSet<>();
        Collections.addAll(required, requiredIDs);
        return required;
    }
    
    private void checkRequiredInputs() {
        if (requiredInputs.isEmpty()) {
            return;
        }
        
        // Collects every missing input so one exception lists all of them, not just the first.
        Set<String> required = new HashSet<>(requiredInputs.size());
        for (String id : requiredInputs) {
            if (!bindings.containsKey(id)) {
                required.add(id);
            }
        }
        
        if (!required.isEmpty()) {
            throw new IllegalStateException("There are required handler inputs that are not defined: " + required);
        }
    }
    
    private static String appendReferences(String output, String... references) {
        // A varargs call with no extra arguments passes an empty array, not null, so the loop
        // below then adds nothing.
        if (references == null) {
            return output;
        }

        StringBuilder outputRef = new StringBuilder();
        outputRef.append(output);
        // Each reference adds one path level: "t1/properties" with "a","b" becomes
        // "t1/properties/a/b".
        for (int i = 0; i < references.length; i++) {
            outputRef.append(SEPARATOR).append(references[i]);
        }
        
        return outputRef.toString();
    }
}
