package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Abstract builder class used by the bean builders of the package
 */
@ProviderType
abstract class AbstractBuilder<T> {
    /**
     * Shared with every bean built since the last change, until the next getData call replaces it
     * with a copy.
     */
    private byte[] data;
    /**
     * True once a bean holds a reference to data, so the next access must copy before anything is
     * written.
     */
    private boolean readyToCopy = false;

    /**
     * Builder created with initialized data
     * @param data the data bits
     */
    public AbstractBuilder(byte[] data) {
        // Not copied; the builder takes over the caller's array, so the caller must not change it
        // afterwards.
        this.data = data;
    }

    /**
     * Builds a bean from the current state of the builder.
     * @return the built bean object
     */
    public T build() {
        T bean = createBean();
        // Set only after createBean has taken the array, so the bean keeps this copy and later
        // setters work on a fresh clone.
        readyToCopy = true;
        return bean;
    }

    /**
     * Returns the data, copying it first if a bean has been built from it, so built beans stay unchanged.
     * Used also in set-S methods
     * @return the bits data
     */
    protected byte[] getData() {
        // Copy-on-write: two builds with no setter in between hand both beans the same array,
        // which is fine because neither changes it.
        if (readyToCopy) {
            data = data.clone();
            readyToCopy = false;
        }
        return data;
    }

    /**
     * Creates new bean according the state of the builder
     * @return the new bean
     */
    protected abstract T createBean();
}
