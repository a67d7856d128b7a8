package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting;

/**
 * Contains all the reserved names of the variables.
 * <p>
 * These names are prohibited to be used for another purpose by mapping bundles.
 * 
 * 
 */
public interface VariableNames {

	/** An arbitrary java object that abstracts an OSGi service. */
	String TARGET_OPERATION = "targetOperation";

	/** The source value. */
	String SOURCE_VALUE = "sourceValue";

	/** The target default value. */
	String TARGET_VALUE = "targetValue";

	/** The mapped return value. */
	String RETURN_VALUE = "returnValue";

}
