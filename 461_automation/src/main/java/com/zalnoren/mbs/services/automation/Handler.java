package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Set;

/**
 * An instruction handler represents a functional unit which can be used for rule evaluation.
 */
@Version("1.0.0")
public interface Handler {

	/**
	 * @return the handler unique identifier
	 */
	@Getter("uid") 
	@Regex("[a-zA-Z0-9._-]+")
	@Description("Handler unique identifier.")
	public String getUID();
	
	/**
	 * @return the handler type
	 */
	@Description("Handler type.")
	public Type getType();

	/**
	 * @return any human-readable label for this handler
	 */
	@Description("Handler human-readable name.")
	public String getName();

	/**
	 * @return any human-readable description of this handler
	 */
	@Description("Handler human-readable description.")
	public String getDescription();

	/**
	 * @return the tags of instruction handlers
	 */
	@Description("Handler tags.")
	public Set<String> getTags();
	
	/**
	 * @return the metadata of the handler inputs
	 */
	@Description("The metadata of the handler inputs.")
	public List<ParameterMetadata> getInputs();
	
	/**
	 * @return the metadata of the handler outputs
	 */
	@Description("The metadata of the handler outputs.")
	public List<ParameterMetadata> getOutputs();
	
	/**
	 * The instructions handlers can be configured as one of the types listed below.
	 */
	public enum Type {
		/** The handler type which can be used in the trigger section of a rule or template. */
		TRIGGER,
		/** The handler type which can be used in the condition statements of a rule or template. */
		CONDITION,
		/** The handler type which can be used in the action statements of a rule or template. */
		ACTION
	}
	
}
