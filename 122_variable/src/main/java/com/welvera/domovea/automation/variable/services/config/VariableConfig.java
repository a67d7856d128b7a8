/*
 * Declares the metatype configuration for variables: one attribute, the maximum number of
 * variables, whose default is the constant that the admin also falls back to.
 */
package com.welvera.domovea.automation.variable.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name="Variable Configuration",
		description="Configuration for variables in Domovea")
public @interface VariableConfig {

	public static final int  MAXIMUM_NUMBER_VARIABLE = 100;

	@AttributeDefinition(name="Maximum number of variable",
			description="Determines the maximum number of variable.")
	int maximumNumberVariable() default  MAXIMUM_NUMBER_VARIABLE;

}
