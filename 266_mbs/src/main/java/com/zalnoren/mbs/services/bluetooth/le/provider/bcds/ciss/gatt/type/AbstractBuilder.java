package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import org.osgi.annotation.versioning.ProviderType;

/*
 * Abstract builder mechanism; the data is copied on the first change after build()
 */
@ProviderType
abstract class AbstractBuilder<T> {

	/**
	 * Shared with every bean built since the last copy, until getData() detaches it.
	 */
	private byte[] data;

	private boolean readyToCopy = false;

	/**
	 * The array is not copied here, so the caller must not modify it after handing it over.
	 */
	public AbstractBuilder( byte[] data ) {
		this.data = data;
	}

	public T build() {
		T bean = createBean();
		// Marks the buffer as shared with the returned bean, so the next setter works on a fresh
		// copy and the built bean never changes.
		readyToCopy = true;
		return bean;
	}

	protected byte[] getData() {
		if ( readyToCopy ) {
			// Copy-on-write: only the first write after build() pays for the clone; later writes
			// reuse the copy.
			data = data.clone();
			readyToCopy = false;
		}
		return data;
	}

	protected abstract T createBean();
}
