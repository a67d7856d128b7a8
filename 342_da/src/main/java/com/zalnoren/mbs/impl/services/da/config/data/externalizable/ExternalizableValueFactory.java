/*
 * Supplies new empty ExternalizableValue instances and arrays, so that ExternalizableUtil's
 * collection and map readers can create elements before filling them from a stream.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.InstanceFactory;

public class ExternalizableValueFactory implements InstanceFactory<ExternalizableValue> {

    private static ExternalizableValueFactory INSTANCE;

    private ExternalizableValueFactory() {
    }

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static ExternalizableValueFactory getInstance() {
        if (INSTANCE == null) INSTANCE = new ExternalizableValueFactory();
        return INSTANCE;
    }

    public ExternalizableValue newInstance() {
        return new ExternalizableValue();
    }

    public ExternalizableValue[] newArray(final int size) {
        return new ExternalizableValue[size];
    }

}
