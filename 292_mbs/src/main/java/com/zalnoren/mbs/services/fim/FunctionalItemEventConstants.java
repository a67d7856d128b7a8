package com.zalnoren.mbs.services.fim;

import org.osgi.annotation.versioning.ProviderType;

/**
 * String constants used in events sent for state and property changes of functional items.
 * Fully qualified topics are composed by appending the event type strings to the
 * {@value FIM_PACKAGE} string.
 */
@ProviderType
public interface FunctionalItemEventConstants {
	
	/**
	 * This is a non-existing package name used as a prefix for FunctionalItemEvent topics.
	 */
	final String FIM_PACKAGE = "com/zalnoren/mbs/services/fim/FunctionalItemEvent/";
	
	/**
	 * Event topic composed by the {@link #FIM_PACKAGE} and all-pattern "*".
	 */
	final String TOPIC_ALL = FIM_PACKAGE + "*";
	
	/**
	 * Event topic composed by the {@link #FIM_PACKAGE} and event type string.
	 */
	final String TOPIC_REGISTERED = FIM_PACKAGE + "REGISTERED";
	
	/**
	 * Event topic composed by the {@link #FIM_PACKAGE} and event type string.
	 */
	final String TOPIC_UNREGISTERED = FIM_PACKAGE + "UNREGISTERED";
	
	/**
	 * Event topic composed by the {@link #FIM_PACKAGE} and event type string.
	 */
	final String TOPIC_PROPERTY_CHANGED = FIM_PACKAGE + "PROPERTY_CHANGED";
	
	/**
	 * Event topic composed by the {@link #FIM_PACKAGE} and event type string.
	 */
	final String TOPIC_OPERATION_EXECUTED = FIM_PACKAGE + "OPERATION_EXECUTED";
	
	/** 
	 * The watched property name.
	 */
	final String PROPERTY_NAME = "property.name";

	/** 
	 * The changed property new value.
	 */
	final String PROPERTY_NEW_VALUE = "property.value.new";
	
	/** 
	 * The changed property old value.
	 */
	final String PROPERTY_OLD_VALUE = "property.value.old";
	
	/**
	 * The name of the invoked operation.
	 */
	final String OPERATION_NAME = "operation.name";
	
}
