package com.zalnoren.mbs.services.history.producer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The helper interface for constants related to the eventing configuration of the history services regarding the
 * functional items states registration. Extends the elements defined in the {@link EventingConfigurationConstants}.
 *
 * @see EventingConfigurationConstants
 */
@ProviderType
public interface ItemEventingConfigurationConstants {
	/**
	 * The group element of the configuration related to item eventing.
	 */
	public static final String	GROUP = "mbs/history/eventing/fim";
	/**
	 * The UID element of the item eventing configuration.
	 */
	public static final String	UID = "uid";
	/**
	 * The name element of the item eventing configuration.
	 */
	public static final String	NAME = "name";
	/**
	 * Tags that are used to categorize the specified eventing configuration.
	 */
	public static final String	TAGS = "tags";
	/**
	 * The objectClass element of the item eventing configuration.
	 */
	public static final String	OBJECT_CLASS = "objectClass";
	/**
	 * The list of the functional item attributes to observe.
	 */
	public static final String	ATTRIBUTES = "attributes";
	/**
	 * A variable holding the name of the changed property of the registered functional item object.
	 */
	public static final String	PROPERTY_NAME = "property.name";
	/**
	 * A variable holding the operation that generated the change event in the registered functional item object.
	 */
	public static final String	OPERATION_NAME = "operation.name";
	/**
	 * A variable holding the new value of the corresponding changed property of the registered functional item object.
	 */
	public static final String	PROPERTY_VALUE_NEW = "property.value.new";
	/**
	 * A variable holding the old value of the corresponding changed property of the registered functional item object.
	 */
	public static final String	PROPERTY_VALUE_OLD = "property.value.old";
	/**
	 * The variable reference of the {@link #UID} property.
	 */
	public static final String	VARIABLE_UID = "${uid}";
	/**
	 * The variable reference of the {@link #PROPERTY_NAME} property.
	 */
	public static final String	VARIABLE_PROPERTY_NAME = "${property.name}";
	/**
	 * The variable reference of the {@link #OPERATION_NAME} property.
	 */
	public static final String	VARIABLE_OPERATION_NAME = "${operation.name}";
}
