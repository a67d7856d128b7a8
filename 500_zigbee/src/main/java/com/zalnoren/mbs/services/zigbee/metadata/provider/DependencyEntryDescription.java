package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface is used to get dependency entry description.
 */
@ProviderType
public interface DependencyEntryDescription {

	/**
	 * Marks the entry as multibit.
	 *
	 * @see #getBitsPositions()
	 */
	public static final int NO_BIT_POSITION = -1;

	/**
	 * Returns the entry name on which the current depends.
	 *
	 * @return the entry name
	 */
	public String getName();

	/**
	 * Returns the entry value on which the current depends.
	 *
	 * @return the entry value
	 */
	public String getValue();

	/**
	 * List all bit positions that are hold by the current dependency.
	 * The length of the array depends on the entry data type and size in
	 * bytes. Most significant bit index is the bigger index.
	 * If the entry is not multibit then the returned array contains just one element with the bit position
	 * or no position at all, indicated by {@link #NO_BIT_POSITION}, if the entry contains single byte.
	 *
	 * @return {@link #NO_BIT_POSITION} if the entry on which the current depends is single byte, otherwise a valid
	 * 		   bit position is returned
	 * @see #NO_BIT_POSITION
	 * @see ParameterDescription#getParameterType()
	 */
	public int[] getBitsPositions();

	/**
	 * Returns the dependency parameter.
	 * @return the parameter
	 */
	public ParameterDescription getDependencyParameter();
}
