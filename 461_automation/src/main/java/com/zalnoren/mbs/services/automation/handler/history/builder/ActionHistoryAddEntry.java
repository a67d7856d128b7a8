package com.zalnoren.mbs.services.automation.handler.history.builder;

import static com.zalnoren.mbs.services.automation.handler.history.HistoryConstants.*;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.builder.AbstractInstruction;

import java.util.Map;

/**
 * The documentation for this class can be found in the history service
 * specification.
 */
public final class ActionHistoryAddEntry
	extends					AbstractInstruction<ActionHistoryAddEntry>
{

	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * rule) identifier of the created instruction.
	 *
	 * @param id unique (in its rule) instruction identifier
	 */
	public ActionHistoryAddEntry(String id) {
		// Value and namespace are passed as the mandatory fields; their setters must use the same
		// keys.
		super(id, HISTORY_ADD_ACTION_UID, ADD_ENTRY_VALUE, ADD_ENTRY_NAMESPACE);
	}
	
	/**
	 * Creates a new specific instruction by specifying the unique (in its
	 * rule) identifier of the created instruction and the mandatory
	 * settings.
	 *  
	 * @param id unique (in its rule) instruction identifier
	 * @param value the value of the new history entry
	 * @param namespace the namespace which is associated with the new history entry
	 */
	public ActionHistoryAddEntry(String id, Object value, String namespace) {
		// The id is set before the setters, which store into this instance.
		this(id);
		// Value is set before namespace, so a null value throws before the namespace is checked.
		value(value);
		namespace(namespace);
	}

	/**
	 * Creates a new specific instruction by specifying the specific
	 * instruction from which it will copy the fields. The new
	 * instruction will have different id but the values are shared
	 * from the source instruction.
	 * 
	 * @param src the source instruction from which to copy fields
	 */
	public ActionHistoryAddEntry(Instruction src) {
		// A null source gives a null id; copy then receives null as given.
		this((src != null) ? src.getId() : null);
		copy(src);
	}

	/**
	 * Sets the value of the new history entry.
	 * 
	 * @param value the value of the new history entry
	 * @return this instruction
	 * @throws IllegalArgumentException if the value is <code>null</code>
	 */
	public ActionHistoryAddEntry value(Object value) {
		// Null is rejected, yet any other object type is accepted and not checked here.
		if (value == null) {
			throw new IllegalArgumentException("Illegal add history entry value 'null'");
		}
		// The extra true argument sets this constant apart from the other fields; what it means is
		// decided by the superclass.
		return constant(ADD_ENTRY_VALUE, value, true);
	}
	
	/**
	 * The same as {@link #value(Object)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryAddEntry valueAsInstruction(String outputRef, String ... references) {
		// The referenced output is resolved when the rule runs, so the null check in value() does
		// not apply.
		return instruction(ADD_ENTRY_VALUE, outputRef, references);
	}
	
	/**
	 * The same as {@link #value(Object)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryAddEntry valueAsSystem(String systemOutputId) {
		return system(ADD_ENTRY_VALUE, systemOutputId);
	}
	
	/**
	 * The same as {@link #value(Object)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryAddEntry valueAsVariable(String variableId) {
		return variable(ADD_ENTRY_VALUE, variableId);
	}
	
	/**
	 * Sets the namespace which is associated with the new history entry.
	 * 
	 * @param namespace the namespace which is associated with the new history entry
	 * @return this instruction
	 * @throws IllegalArgumentException if the namespace is <code>null</code> or
	 * an empty string
	 */
	public ActionHistoryAddEntry namespace(String namespace) {
		// Both null and "" are rejected; a blank string such as " " passes.
		if (namespace == null || namespace.isEmpty()) {
			throw new IllegalArgumentException("Illegal add history entry namespace '" +namespace +"'");
		}
		return constant(ADD_ENTRY_NAMESPACE, namespace);
	}
	
	/**
	 * The same as {@link #namespace(String)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryAddEntry namespaceAsInstruction(String outputRef, String ... references) {
		return instruction(ADD_ENTRY_NAMESPACE, outputRef, references);
	}
	
	/**
	 * The same as {@link #namespace(String)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryAddEntry namespaceAsVariable(String variableId) {
		return variable(ADD_ENTRY_NAMESPACE, variableId);
	}
	
	/**
	 * Sets the timestamp which is associated with the new history entry.
	 * 
	 * @param timestamp the timestamp which is associated with the new history entry
	 * @return this instruction
	 */
	public ActionHistoryAddEntry timestamp(long timestamp) {
		// The timestamp key is a literal, not a HistoryConstants entry, so it has to be kept in
		// step by hand.
		return constant("timestamp", timestamp);
	}
	
	/**
	 * The same as {@link #timestamp(long)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryAddEntry timestampAsInstruction(String outputRef, String ... references) {
		return instruction("timestamp", outputRef, references);
	}
	
	/**
	 * The same as {@link #timestamp(long)} but sets a parameter from
	 * a system trigger event output.
	 * @param systemOutputId the output of the system trigger event
	 * @return this instruction
	 */
	public ActionHistoryAddEntry timestampAsSystem(String systemOutputId) {
		return system("timestamp", systemOutputId);
	}
	
	/**
	 * The same as {@link #timestamp(long)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryAddEntry timestampAsVariable(String variableId) {
		return variable("timestamp", variableId);
	}
	
	/**
	 * Sets a list of tokens which are associated with the new history entry.
	 * 
	 * @param tokens a list of tokens which are associated with the new history entry
	 * @return this instruction
	 */
	public ActionHistoryAddEntry tokens(Map<String, String> tokens) {
		// No check is made; a null or empty map is stored as given.
		return constant(ADD_ENTRY_TOKENS, tokens);
	}
	
	/**
	 * The same as {@link #tokens(Map)} but sets a parameter from
	 * a value output of some instruction.
	 * @param outputRef the referenced instruction's output for which an
	 * output mapping instruction is created
	 * @param references optional list of inputs or variables on which
	 * depends that output
	 * @return this instruction
	 */
	public ActionHistoryAddEntry tokensAsInstruction(String outputRef, String ... references) {
		return instruction(ADD_ENTRY_TOKENS, outputRef, references);
	}
	
	/**
	 * The same as {@link #tokens(Map)} but sets a parameter from
	 * a variable.
	 * @param variableId the id of the variable from which the parameter is set
	 * @return this instruction
	 */
	public ActionHistoryAddEntry tokensAsVariable(String variableId) {
		return variable(ADD_ENTRY_TOKENS, variableId);
	}
	
	/**
	 * Returns an instruction output for the id of the newly added history entry.
	 *
	 * @return the built instruction output reference
	 */
	public String idOutput() {
		// Gives a reference to the new entry's id output for later instructions to use; it sets no
		// field.
		return outputRef(ADD_ENTRY_ID);
	}
	
	
}
