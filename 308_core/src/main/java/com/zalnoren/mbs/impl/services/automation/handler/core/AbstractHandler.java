/*
 * Holds the identity and parameter metadata shared by automation handlers. Subclasses fill the
 * protected fields, and the getters return those fields as they are. The string constants are
 * String.format templates that subclasses use for their error messages.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core;

import com.zalnoren.mbs.services.automation.ParameterMetadata;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Abstract handler providing utils and handler for common behavior.
 */
public abstract class AbstractHandler {

	/**
	 * Each template is filled with String.format. INCORRECT_INPUT_TYPE takes three arguments in
	 * this order: the input name, the expected class name and the class name actually found.
	 */
	public static final String REQUIRED_INPUT_MISSING = "Required input '%s' is missing";
	public static final String INPUT_IS_INVALID = "Input '%s' has invalid value '%s'";
	protected static final String INCORRECT_INPUT_TYPE = "Incorrect type of input: '%s'. Expected '%s'. Found '%s'";

	protected String uid;
	protected String name;
	protected String description;
	protected List<ParameterMetadata> inputs;
	protected List<ParameterMetadata> outputs;

	public String getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The base class reports no tags. Subclasses may override this method to supply tags.
	 */
	public Set<String> getTags() {
		return Collections.emptySet();
	}

	/**
	 * Returns the field's own list reference, so a caller that changes the list changes the
	 * handler's list too.
	 */
	public List<ParameterMetadata> getInputs() {
		return inputs;
	}

	public List<ParameterMetadata> getOutputs() {
		return outputs;
	}
	
}
