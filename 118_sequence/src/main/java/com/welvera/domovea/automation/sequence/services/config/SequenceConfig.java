/*
 * Declares the OSGi metatype for sequence limits: each attribute method is a configurable integer
 * whose default is one of the constants declared here. The wrappers in this module also read the
 * constants directly. ActionSequenceWrapperImpl applies the action nesting and count limits in its
 * constructor, and ConditionSequenceWrapperImpl starts its condition limits from them until its
 * setters replace them.
 */
package com.welvera.domovea.automation.sequence.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Metatype for sequence configuration in Domovea.
 * 
 */
@ObjectClassDefinition(name = "Sequence Configuration", description = "Configuration for sequences in Domovea")
public @interface SequenceConfig {

	/**
	 * Fields of an annotation type are implicitly public static final, so these are compile-time
	 * constants usable both as attribute defaults and from ordinary code.
	 */
	static final int MAXIMUM_NUMBER_SEQUENCE = 100;
	static final int MAXIMUM_NUMBER_DOMOGRAM = 50;
	
	static final int MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS = 25;
	static final int MAXIMUM_NUMBER_CONDITION_DESCRIPTORS = 25;
	
	/**
	 * ConditionSequenceWrapperImpl rejects only levels strictly above this value: with 3, levels 1
	 * to 3 are built and level 4 throws RejectedExecutionException.
	 */
	static final int MAXIMUM_LEVEL_NESTING_CONDITION_DESCRIPTORS = 3;
	/**
	 * Passed to the action wrapper's inherited setter at construction, together with the count
	 * limit of 100 below.
	 */
	static final int MAXIMUM_LEVEL_NESTING_ACTION_DESCRIPTORS = 4;
	static final int MAXIMUM_NUMBER_ACTION_DESCRIPTORS = 100;
	
	/**
	 * The configuration property key is taken from the method name, here maximumNumberSequence,
	 * and the default applies when no value is configured.
	 */
	@AttributeDefinition(name = "Maximum number of sequence", description = "Determines the maximum number of sequence.")
	int maximumNumberSequence() default MAXIMUM_NUMBER_SEQUENCE;
	
	@AttributeDefinition(name = "Maximum number of domogram", description = "Determines the maximum number of domogram.")
	int maximumNumberDomogram() default MAXIMUM_NUMBER_DOMOGRAM;

	@AttributeDefinition(name = "Maximum number of trigger descriptors in a sequence", description = "Determines the maximum number of trigger descriptors in a sequence.")
	int maximumNumberTriggerDescriptors() default MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS;

	@AttributeDefinition(name = "Maximum number of condition descriptors in a sequence", description = "Determines the maximum number of condition descriptors in a sequence.")
	int maximumNumberConditionDescriptors() default MAXIMUM_NUMBER_CONDITION_DESCRIPTORS;
	
	@AttributeDefinition(name = "Maximum level of nesting for condition descriptors, in a sequence", description = "Determines the maximum level of nesting for condition descriptors, in a sequence.")
	int maximumLevelNestingConditionDescriptors() default MAXIMUM_LEVEL_NESTING_CONDITION_DESCRIPTORS;

	@AttributeDefinition(name = "Maximum level of nesting for action descriptors, in a sequence", description = "Determines the maximum level of nesting for action descriptors, in a sequence.")
	int maximumLevelNestingActionDescriptors() default MAXIMUM_LEVEL_NESTING_ACTION_DESCRIPTORS;
	
	@AttributeDefinition(name = "Maximum number of action descriptors in a sequence", description = "Determines the maximum number of action descriptors in a sequence.")
	int maximumNumberActionDescriptors() default MAXIMUM_NUMBER_ACTION_DESCRIPTORS;

}
