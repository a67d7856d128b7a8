/*
 * Holds one property value and its default flag, and serializes them in the version-17 storage
 * format. A CustomTypeHandlerImpl17 is passed to StorageUtility17, which can call it to write and
 * read bean objects and bean arrays. readObject reads the value and then the flag, in the order
 * writeObject writes them, and uses the class loader given at construction.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableDCOPropertyValueSpi17 implements Externalizable {
    private Object value;
    private boolean isDefault;

    private CustomTypeHandlerImpl17 customTypeHandler;
    private DeviceClassLoader deviceClassLoader;

    public ExternalizableDCOPropertyValueSpi17(DeviceClassLoader deviceClassLoader) {
        this.deviceClassLoader = deviceClassLoader;

        // Each instance creates its own handler. The handler has only static constants, so it
        // carries no state between calls.
        customTypeHandler = new CustomTypeHandlerImpl17();
    }

    public Object getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDCOPropertyValue(Object value, boolean isDefault) {
        this.value = value;
        this.isDefault = isDefault;
    }

    public void readObject(InputStream is) throws Exception {
        value = StorageUtility17.read_Value(is, deviceClassLoader, customTypeHandler);
        isDefault = PDataStream.readBoolean(is);
    }

    public void writeObject(OutputStream os) throws Exception {
        StorageUtility17.write_Value(value, os, customTypeHandler);
        PDataStream.writeBoolean(isDefault, os);
    }
}
