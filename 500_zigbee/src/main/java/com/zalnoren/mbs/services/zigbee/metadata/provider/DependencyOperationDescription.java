package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to describe the operation applied to all
 * sub descriptions of type {@link DependencyEntryDescription} and
 * {@link DependencyOperationDescription}.
 */
@ProviderType
public interface DependencyOperationDescription {

	/**
	 * Specifies that the logical operation applied to all sub descriptions is AND logic.
	 *
	 * @see #getOperatorType()
	 */
	public static final int AND = 2;

	/**
	 * Specifies that the logical operation applied to all sub descriptions is "inclusive" OR.
	 *
	 * @see #getOperatorType()
	 */
	public static final int OR = 4;

	/**
	 * Specifies that the logical operation applied to all sub descriptions is NOT.
	 *
	 * @see #getOperatorType()
	 */
	public static final int NOT = 8;


	/**
	 * Returns the type of the logical operation applied to all sub descriptions.
	 *
	 * @return the operation type, one of {@link #AND}, {@link #OR} or {@link #NOT}.
	 */
	public int getOperatorType();

	/**
	 * Returns all sub dependency entry descriptions to which the current operation is applied.
	 *
	 * @return the sub descriptions
	 */
	public DependencyEntryDescription[] getDependencyEntryDescriptions();

	/**
	 * Returns all sub dependency logic descriptions to which the current operation is applied.
	 *
	 * @return the sub sub descriptions
	 */
	public DependencyOperationDescription[] getDependencyLogicDescriptions();
}
