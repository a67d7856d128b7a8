package com.zalnoren.mbs.services.substitutor;

/**
 * A service that hands out {@link VariableSubstitutor}s which replace ${name} references in a
 * text.
 */
public interface SubstitutorFactory {

	/** A substitutor that takes the values from the environment variables. */
	VariableSubstitutor environmentVariableSubstitutor();

	/** A substitutor that takes the values from the system properties. */
	VariableSubstitutor systemPropertySubstitutor();
}
