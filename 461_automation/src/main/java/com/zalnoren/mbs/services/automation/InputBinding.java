package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The instruction input bindings define how to map a specific outputs of the previous instructions
 * to values which can be used in methods invocation as arguments or conditions for control of the instruction flow.
 * An input binding defines its type and value source, and it is assigned to a unique input identifier by reference. 
 */
@Version("1.0.0")
public final class InputBinding {

	/** The unique identifier of the built-in output with system timestamp. */
	public static final String SYSTEM_OUTPUT_TIMESTAMP = "timestamp";
	
	// Defines the allowed format of an instruction reference 	
	final static String  INSTRUCTION_VALIDATOR = "[a-zA-Z0-9._-]+(\\/[a-zA-Z0-9._-]+(\\[\\d+\\])*)+";
	
	/**
	 * The allowed types of the input bindings.
	 */
	public enum Type {
		/** The value is defined by specific constant value defined during the rule definition. */
		CONSTANT, 
		/** The value is a result of the evaluation of a previous instruction flow. */
		INSTRUCTION, 
		/** The value is a built-in system output or variable. */
		SYSTEM,
		/** The value is configured by the instruction variable. */
		VARIABLE
	}
	
	/**
	 * Creates an input binding of {@code CONSTANT} type.
	 * 
	 * @param id the identifier which will be used in the instruction input
	 * @param source the string value to be used, it should be a JSON serialization of the value
	 * @return the created binding representation
	 * @throws IllegalArgumentException if any of id or source has disallowed format
	 */
	public static InputBinding constant(String id, String source) {
		
		// The source is not checked against a pattern here; the constructor only requires it to be
		// valid JSON, and a null source passes unchecked.
		return new InputBinding(id, Type.CONSTANT, source);
	}
	
	/**
	 * Creates an input binding of {@code INSTRUCTION} type.
	 * 
	 * @param id the identifier which will be used in the instruction input
	 * @param source the reference of the output instruction of a previous instruction flow, it is a path constructed by two or more instructions unique identifiers
	 * @return the created binding representation
	 * @throws IllegalArgumentException if any of id or source has disallowed format
	 */
	public static InputBinding instruction(String id, String source) {
		
		// The source must match INSTRUCTION_VALIDATOR: an identifier followed by at least one
		// "/segment", each segment optionally indexed, e.g. "trigger/out[0]" or "a/b/c[1][2]". A
		// bare "trigger" is rejected.
		return new InputBinding(id, InputBinding.Type.INSTRUCTION, source);
	}
	
	/**
	 * Creates an input binding of {@code SYSTEM} type.
	 * 
	 * @param id the identifier which will be used in the instruction input
	 * @param source the reference on build-in system output or global variable which can be resolved in runtime
	 * @return the created binding representation
	 * @throws IllegalArgumentException if any of id or source has disallowed format
	 */
	public static InputBinding system(String id, String source) {
		
		// SYSTEM sources are single identifiers such as SYSTEM_OUTPUT_TIMESTAMP; no slash or index
		// is accepted.
		return new InputBinding(id, InputBinding.Type.SYSTEM, source);
	}
	
	/**
	 * Creates an input binding of {@code VARIABLE} type.
	 * 
	 * @param id the identifier which will be used in the instruction input
	 * @param source the name of the variable which value is used as binding
	 * @return the created binding representation
	 * @throws IllegalArgumentException if any of id or source has disallowed format
	 */
	public static InputBinding variable(String id, String source) {
		
		return new InputBinding(id, InputBinding.Type.VARIABLE, source);
	}
	
	private final String id;
	
	private final Type type;
	
	private final String source;
	
	/**
	 * Creates an input binding with specified parameters.
	 * 
	 * @param id the identifier which will be used in the instruction input
	 * @param type the type of the input binding, the allowed types are listed in {@link Type}
	 * @param source the source of the value associated with the input binding 
	 * @throws IllegalArgumentException if any of id, type or source has disallowed format, or type is {@code null}
	 */
	@Constructor({"id","type", "source"})
	public InputBinding(String id, Type type, String source) {
		// The id is validated before the type check, so a bad id is reported even when the type is
		// also null.
		ReferenceUtil.validateID(id, "binding id");
		this.id = id;
		if(type == null) {
			throw new IllegalArgumentException("Input binding type is required");
		}
		this.type = type;
		// Each type gets its own source rule: INSTRUCTION needs a path, SYSTEM and VARIABLE a
		// single identifier, and CONSTANT only JSON that parses.
		if(Type.INSTRUCTION == type) {
			ReferenceUtil.validate(source, "source of " + type + " binding '" + id + '\'', INSTRUCTION_VALIDATOR);
		} else if(type == Type.SYSTEM || type == Type.VARIABLE) {
			ReferenceUtil.validate(source, "source of " + type + " binding '" + id + '\'', "[a-zA-Z0-9._-]+");
		} else if(source != null) {
			ReferenceUtil.validateJsonString(source, type + " binding '" + id + '\'');
		}
		this.source = source;
	}

	/**
	 * @return the identifier which should be used in the instruction input
	 */
	@Regex("[a-zA-Z0-9._-]+")
	@Description("Input binding identifier.")
	public String getId() {
		
		return id;
	}

	/**
	 * @return the type of the input binding, such as {@code CONSTANT}, {@code INSTRUCTION}, {@code SYSTEM} and so on
	 */
	@Description("Input binding type.")
	public Type getType() {
		
		return type;
	}

	/**
	 * @return the source of the value associated with the input binding, depending on the type, it may reference the
	 * output of another instruction, the name of an available system output or variable,
	 *         or directly represents a JSON-serialized constant value
	 */
	@Description("Input binding source.")
	public String getSource() {
		
		return source;
	}

	@Override
	public int hashCode() {
		
		// Equality and hashing use the id only, so within a set two bindings with the same id but
		// different type or source count as duplicates, and only one is kept.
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
		if(obj instanceof InputBinding) {
			return id.equals(((InputBinding) obj).id);
		}
		return false;
	}
	
	
}
