/*
 * Holds one stored property value and a flag saying whether that value is the default, and moves
 * both to and from a stream. writeObject writes the value through StorageUtility14 and then the
 * boolean, and readObject reads them back in the same order. The class loader given to the
 * constructor is used only when reading, to resolve value types.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableDCOPropertyValueSpi14 implements Externalizable {
    private Object value;
    private boolean isDefault;
    private DeviceClassLoader deviceClassLoader;

    public ExternalizableDCOPropertyValueSpi14(DeviceClassLoader deviceClassLoader) {
        this.deviceClassLoader = deviceClassLoader;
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

    /**
     * The order must match writeObject, value first and then the flag, or the boolean would be
     * read from the value's bytes.
     */
    public void readObject(InputStream is) throws Exception {
        value = StorageUtility14.read_ConfigTreeValue(is, deviceClassLoader);
        isDefault = PDataStream.readBoolean(is);
    }

    public void writeObject(OutputStream os) throws Exception {
        StorageUtility14.write_ConfigTreeValue(value, os);
        PDataStream.writeBoolean(isDefault, os);
    }
}
