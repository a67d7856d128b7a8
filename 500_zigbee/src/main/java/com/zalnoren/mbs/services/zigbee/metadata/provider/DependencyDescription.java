package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to get dependency description for
 * attributes and parameters that depend on other attributes or parameters.
 */
@ProviderType
public interface DependencyDescription {

	/**
	 * Specifies that the dependent entry is data type.
	 *
	 * @see #getDependencyType()
	 */
	public static final int DATA_TYPE = 0;

	/**
	 * Specifies that the dependent entry is data size.
	 *
	 * @see #getDependencyType()
	 */
	public static final int DATA_SIZE = 2;

	/**
	 * Specifies that the dependent entry indicates the presence of the other entry.
	 *
	 * @see #getDependencyType()
	 */
	public static final int PRESENCE = 1;

	/**
	 * Returns the dependency type of the current dependency.
	 *
	 * @return the dependency type, one of {@link #DATA_TYPE}, {@link #DATA_SIZE} or {@link #PRESENCE}.
	 */
	public int getDependencyType();

	/**
	 * Returns the entry description on which the current dependency depends.
	 *
	 * @return dependency entry description
	 */
	public DependencyEntryDescription getDependencyEntryDescription();

	/**
	 * Returns the dependency logic description.
	 *
	 * @return dependency logic description
	 */
	public DependencyOperationDescription getDependencyLogicDescription();
}
