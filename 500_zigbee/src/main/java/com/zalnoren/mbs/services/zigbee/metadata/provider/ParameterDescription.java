package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides information about specific parameter of the
 * command.
 */
@ProviderType
public interface ParameterDescription {

	/**
	 * This parameter type is used as a fallback or in debug mode if
	 * unknown parameter type is metioned. In this case the parameter will hold
	 * raw format or specific parser might be implemented externally.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_UNKNOWN = 0;

	/**
	 * Specifies that the parameter is a list of repeated structure entries.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_LIST = 1;

	/**
	 * Specifies that the parameter is a complex structure.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_RECORD = 2;

	/**
	 * Specifies that the parameter is a simple structure.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_ENTRY = 3;

	/**
	 * Specifies that the parameter is enumeration.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_ENUMERATION = 4;

	/**
	 * Specifies that the parameter is defined as bytes.
	 *
	 * @see #getParameterType()
	 */
	public static final int TYPE_BYTES = 5;

	/**
	 * Returns the parameter name.
	 *
	 * @return the parameter name
	 */
	public String getName();

	/**
	 * Returns the description of the parameter.
	 *
	 * @return the description of the parameter
	 */
	public String getDescription();

	/**
	 * Returns the dependency descriptions that the current parameter has.
	 * If there is no dependency, empty non-null array is returned.
	 * The array is never null.
	 *
	 * @return the dependency descriptions or an empty array
	 */
	public  DependencyDescription[] getDependencyDescriptions();

	/**
	 * Indicates the type of the parameter. This value is retrieved by calling
	 * the method. The pair containing the name and the value of the parameter
	 * is included in the event map created by the framework.
	 *
	 * @return one of the parameter type
	 * @see #TYPE_UNKNOWN
	 * @see #TYPE_LIST
	 * @see #TYPE_RECORD
	 * @see #TYPE_ENTRY
	 * @see #TYPE_ENUMERATION
	 */
	public int getParameterType();

	/**
	 * Returns whather the current parameter is optional.
	 *
	 * @return <code>true</code> if the current parameter is optional, otherwise returns <code>false</code>
	 */
	public boolean isOptional();
}
