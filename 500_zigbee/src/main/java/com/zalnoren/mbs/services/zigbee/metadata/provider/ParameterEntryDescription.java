package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes command parameter with simple type.
 */
@ProviderType
public interface ParameterEntryDescription extends ParameterDescription {

	/**
	 * Returns the data type described by the entry.
	 *
	 * @return entry data type
	 */
	public int getDataType();

	/**
	 * Returns the default value of the parameter.
	 *
	 * @return the default value of the parameter
	 */
	public Object getDefaultValue();

	/**
	 * Returns the minimal value of the parameter.
	 *
	 * @return the minimal value of the parameter
	 */
	public Object getMinValue();

	/**
	 * Returns the maximal value of the parameter.
	 *
	 * @return the maximal value of the parameter
	 */
	public Object getMaxValue();

	/**
	 * Returns the next level of inner descriptions if any. If there are no inner descriptions, the value is null.
	 *
	 * @return description for the next level
	 */
	public ParameterEntryDescription[] getChildEntries();
}
