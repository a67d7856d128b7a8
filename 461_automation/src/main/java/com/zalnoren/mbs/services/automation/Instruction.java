package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.Set;

/**
 * An instruction represents a call to an instruction handler, and can be seen as smallest processing unit
 * which can be used in more complex flows for rules evaluations. Each instruction defines a handler identifier,
 * optional name and description which can be used for better representation of its intent, and the set of inputs.
 * The values of these inputs define how to execute certain handlers to obtain appropriate results.
 */
@Version("1.0.0")
public final class Instruction {

	private final String id;
	
	private final String handlerUID;
	
	private final String name;
	
	private final String description;
	
	private final Set<InputBinding> bindings;
	
	/**
	 * Creates a simple instruction with specified unique identifier and handler.
	 * No name or description are provided for the instruction, and the instruction inputs are empty.
	 * 
	 * @param id the instruction unique identifier
	 * @param handlerUID the unique identifier of the instruction handler
	 * @throws IllegalArgumentException if id or handlerUID is {@code null}, empty or has disallowed format 
	 */
	public Instruction(String id, String handlerUID) {
		// Validation runs inside the this(...) arguments because Java allows no statements before
		// a delegating constructor call; id is checked before handlerUID, so a bad id is reported
		// first.
		this(
			ReferenceUtil.validateID(id, "instruction id"), 
			validateHandler(handlerUID), 
			Collections.<InputBinding>emptySet(), 
			null, 
			null
		);
	}
	
	/**
	 * Creates an instruction with specified unique identifier, handler, input bindings, human-readable
	 * name and description.
	 * 
	 * @param id the instruction unique identifier
	 * @param handlerUID the unique identifier of the instruction handler
	 * @param name any human-readable short name for the instruction, could be {@code null}
	 * @param description a detailed human-readable description for the instruction, could be {@code null}
	 * @param bindings the set of input bindings, can be empty or {@code null} if instruction does not have any inputs
	 * @throws IllegalArgumentException if id or handlerUID is {@code null}, empty or has disallowed format,
	 * 	 	or the binding set contains {@code null} elements  
	 */
	@Constructor({"id", "handlerUID", "name", "description", "bindings"})
	public Instruction(String id, String handlerUID, String name, String description, Set<InputBinding> bindings) {
		this(
			ReferenceUtil.validateID(id, "instruction id"), 
			validateHandler(handlerUID), 
			Collections.unmodifiableSet(TypeUtil.nonNullElementsCopy(bindings, "bindings")),
			name, 
			description
		);
	}
	
	// The constructor of an Instruction object
	private Instruction(
			String id, 
			String handlerUID, 
			Set<InputBinding> bindings, 
			String name, 
			String description) {
		
		this.id = id;
		this.handlerUID = handlerUID;
		this.name = name;
		this.description = description;
		this.bindings = bindings;
		
	}

	private static String validateHandler(String handlerUID) {
		
		// The explicit null and empty check comes before the pattern check so these cases get
		// their own message.
		if(handlerUID == null || handlerUID.isEmpty()) {
			throw new IllegalArgumentException("The unique identifier of the handler must not be null or empty string.");
		}
		ReferenceUtil.validate(handlerUID, "identifier of the handler", "[a-zA-Z0-9._-]+");
		
		return handlerUID;
	}

	/**
	 * @return the unique identifier of this instruction
	 */
	@Regex("[a-zA-Z0-9._-]+")
	@Description("Instruction identifier.")
	public String getId() {
		
		return id;
	}

	/**
	 * @return the handler of the instruction
	 */
	@Regex("[a-zA-Z0-9._-]+")
	@Description("Instruction handler unique identifier.")
	public String getHandlerUID() {
		
		return handlerUID;
	}

	/**
	 * @return any human-readable short name for the instruction, or {@code null} if not specified
	 */
	@Description("Instruction short human-readable name.")
	public String getName() {
		
		return name;
	}

	/**
	 * @param name any short human-readable name for the instruction, or {@code null}
	 * @return a copy of this instruction with specified name
	 */
	public Instruction name(String name) {
		
		// Instances are immutable; the copy shares the already unmodifiable bindings set, which
		// keeps it free of outside changes.
		return new Instruction(id, handlerUID, name, description, bindings);
	}
	
	/**
	 * @return any detailed human-readable description of the instruction expected behaviour, or {@code null} if not specified
	 */
	@Description("The detailed human-readable description of the instruction.")
	public String getDescription() {
		
		return description;
	}

	/**
	 * @param description any detailed human-readable description of the instruction, or {@code null}
	 * @return a copy of this instruction with the specified description
	 */
	public Instruction description(String description) {
		
		return new Instruction(id, handlerUID, name, description, bindings);
	}
	
	/**
	 * @return the input bindings of this instruction, the assigned values will be passed to the handler,
	 * 		   or an empty set if the instruction does not have any inputs
	 */
	@Description("The input bindings of the instruction.")
	public Set<InputBinding> getBindings() {
		
		return bindings;
	}

	/**
	 * @param bindings a set of instruction input bindings, or {@code null}
	 * @return a copy of this instruction with the specified set of bindings
	 */
	public Instruction bindings(InputBinding... bindings) {
		
		// The third argument passed as false to toUnmodifiableSet presumably governs null
		// handling; the documentation allows a null array.
		return new Instruction(
			id, 
			handlerUID, 
			TypeUtil.toUnmodifiableSet(bindings, "bindings", false),
			name, 
			description
		);
	}
	
	@Override
	public int hashCode() {
		
		// Like InputBinding, identity is the id alone, so two instructions with the same id but
		// different handlers or bindings are equal. Flows keyed by Instruction must keep ids
		// unique.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(obj instanceof Instruction) {
			return id.equals(((Instruction) obj).id);
		}
		return false;
	}
	
	
	
}
