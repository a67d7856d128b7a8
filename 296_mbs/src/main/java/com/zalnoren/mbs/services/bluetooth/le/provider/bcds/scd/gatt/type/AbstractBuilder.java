package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

/**
 * Represents the base abstract class for bean builders.
 */
abstract class AbstractBuilder<T> {

	private byte[] data;
	/**
	 * Set by build() so that the next getData() call copies the array before it is changed.
	 */
	private boolean readyToCopy = false;

	/**
	 * Constructs new AbstractBuilder with a data.
	 * 
	 * @param data
	 *            the data
	 */
	public AbstractBuilder(byte[] data) {
		this.data = data;
	}

	/**
	 * Constructs new instance of the bean.
	 * 
	 * @return the new bean
	 */
	public T build() {
		// The bean is created while the builder still owns data, so the bean shares that array.
		T bean = createBean();
		this.readyToCopy = true; // The byte[] data will be copied, when the next operation is executed
		return bean;
	}

	/**
	 * Returns the byte[] data for the builder. If {@link #build()} is called then a new byte[] array is returned.
	 * 
	 * @return the byte[] data
	 */
	protected byte[] getData() {
		// Copy-on-write: after build() the current array belongs to the bean, so changes go to a
		// fresh clone and never reach an already built bean. Subclasses must read and write
		// through getData(), not keep their own reference.
		if (this.readyToCopy) {
			this.data = data.clone();
			this.readyToCopy = false;	// The byte[] data was already copied
		}
		return this.data;
	}

	/**
	 * Creates new bean. All stored data for the bean must be passed over the {@code data} field.
	 * 
	 * @return the new bean
	 */
	protected abstract T createBean();
}
