package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.InstanceFactory;

/**
 * An object factory for ExternalizableItemOperation. This class implements the
 * singleton pattern.
 */
public class ExternalizableItemOperationFactory implements
		InstanceFactory<ExternalizableItemOperation> {

	/**
	 * A static field for holding the factory instance.
	 */
	private static ExternalizableItemOperationFactory INSTANCE;

	/**
	 * A private constructor according to the singleton design pattern.
	 */
	private ExternalizableItemOperationFactory() {
	}

	/**
	 * @return the single instance of this singleton class.
	 */
	public static ExternalizableItemOperationFactory getInstance() {
		// This lazy init is not synchronized, so racing first calls may each create an instance.
		// That is harmless, since the factory has no state.
		if (INSTANCE == null)
			INSTANCE = new ExternalizableItemOperationFactory();
		return INSTANCE;
	}

	/**
	 * Creates a new empty instance of the externalizable item operation.
	 * 
	 * @return an empty instance
	 */
	public ExternalizableItemOperation newInstance() {
		return new ExternalizableItemOperation();
	}

	/**
	 * Creates a new empty array of the externalizable item operation instances.
	 * 
	 * @param size
	 *            - the size of the requested array.
	 * 
	 * @return instance of the created array
	 */
	public ExternalizableItemOperation[] newArray(int size) {
		// The array returned holds only null slots.
		return new ExternalizableItemOperation[size];
	}
}
