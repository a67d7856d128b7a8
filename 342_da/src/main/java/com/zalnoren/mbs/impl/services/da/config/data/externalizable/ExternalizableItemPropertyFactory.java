package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.InstanceFactory;

/**
 * An object factory for ExternalizableItemProperty. This class implements the
 * singleton pattern.
 */
public class ExternalizableItemPropertyFactory implements
		InstanceFactory<ExternalizableItemProperty> {
	/**
	 * A static field for holding the factory instance.
	 */
	private static ExternalizableItemPropertyFactory INSTANCE;

	/**
	 * A private constructor according to the singleton design pattern.
	 */
	private ExternalizableItemPropertyFactory() {
	}

	/**
	 * @return the single instance of this singleton class.
	 */
	public static ExternalizableItemPropertyFactory getInstance() {
		// This lazy init is not synchronized, so racing first calls may each create an instance.
		// That is harmless, since the factory has no state.
		if (INSTANCE == null)
			INSTANCE = new ExternalizableItemPropertyFactory();
		return INSTANCE;
	}

	/**
	 * Creates a new empty instance of the externalizable item property.
	 * 
	 * @return an empty instance
	 */
	public ExternalizableItemProperty newInstance() {
		return new ExternalizableItemProperty();
	}

	/**
	 * Creates a new empty array of the externalizable item property instances.
	 * 
	 * @param size
	 *            - the size of the requested array.
	 * 
	 * @return instance of the created array
	 */
	public ExternalizableItemProperty[] newArray(int size) {
		// The array returned holds only null slots.
		return new ExternalizableItemProperty[size];
	}
}
