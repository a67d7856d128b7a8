package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.InstanceFactory;

/**
 * An object factory for ExternalizableItemConfiguration. This class implements
 * the singleton pattern.
 */
public class ExternalizableItemConfigurationFactory implements
		InstanceFactory<ExternalizableItemConfiguration> {

	/**
	 * A static field for holding the factory instance.
	 */
	private static ExternalizableItemConfigurationFactory INSTANCE;

	/**
	 * A private constructor according to the singleton design pattern.
	 */
	private ExternalizableItemConfigurationFactory() {
	}

	/**
	 * @return the single instance of this singleton class.
	 */
	public static ExternalizableItemConfigurationFactory getInstance() {
		// This lazy init is not synchronized, so racing first calls may each create an instance.
		// That is harmless, since the factory has no state.
		if (INSTANCE == null)
			INSTANCE = new ExternalizableItemConfigurationFactory();
		return INSTANCE;
	}

	/**
	 * Creates a new empty instance of the externalizable item config.
	 * 
	 * @return an empty instance
	 */
	public ExternalizableItemConfiguration newInstance() {
		return new ExternalizableItemConfiguration();
	}

	/**
	 * Creates a new empty array of the externalizable item config instances.
	 * 
	 * @param size
	 *            - the size of the requested array.
	 * 
	 * @return instance of the created array
	 */
	public ExternalizableItemConfiguration[] newArray(int size) {
		// The array returned holds only null slots.
		return new ExternalizableItemConfiguration[size];
	}
}
