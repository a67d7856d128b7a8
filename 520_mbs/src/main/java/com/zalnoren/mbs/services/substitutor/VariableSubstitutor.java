package com.zalnoren.mbs.services.substitutor;

/**
 * Replaces the ${name} references in a text by the values of those variables.
 */
public interface VariableSubstitutor {

	/**
	 * Sets whether references inside variable names are replaced too.
	 *
	 * @return this substitutor
	 */
	VariableSubstitutor setEnableSubstitutionInVariables(boolean enable);

	/** The text with its references replaced. */
	String substitute(String text);
}
