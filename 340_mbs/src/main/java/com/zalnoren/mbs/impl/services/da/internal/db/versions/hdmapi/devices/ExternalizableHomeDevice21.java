/*
 * Stores a device's UID and an optional configuration identifier in a compact stream form.
 * writeObject writes the UID and then a one-byte mask; bit 0x02 says whether a configuration name
 * and version follow. readObject reads the same sequence and rebuilds the identifier as a
 * ConfigIDImpl15, or sets it to null when the bit is clear.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigID15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableHomeDevice21 implements Externalizable {
    private static final byte MASK_EMPTY = 0x00;

    private static final byte MASK_CONFIGURATION_ID = 0x02;

    private String uid;
    private ConfigID15 configurationID;

    public void set(String uid, ConfigID15 configurationID) {
        this.uid = uid;
        this.configurationID = configurationID;
    }

    public String getUID() {
        return uid;
    }

    public ConfigID15 getConfigurationID() {
        return configurationID;
    }

    private byte getMask() {
        byte mask = MASK_EMPTY;
        if (configurationID != null) {
            mask |= MASK_CONFIGURATION_ID;
        }

        return mask;
    }

    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeUTF(uid, os);

        // With no configuration identifier the mask is 0x00, and nothing is written after the mask
        // byte.
        byte mask = getMask();
        PDataStream.writeByte(mask, os);
        if (mask == MASK_EMPTY) {
            return ;
        }

        if ((mask & MASK_CONFIGURATION_ID) == MASK_CONFIGURATION_ID) {
            PDataStream.writeUTF(configurationID.getName(), os);
            PDataStream.writeInt(configurationID.getVersion(), os);
        }
    }

    public void readObject(InputStream is) throws Exception {
        // Interning lets repeated UIDs and configuration names read from storage share one String
        // instance.
        uid = PDataStream.readUTF(is).intern();

        byte mask = PDataStream.readByte(is);
        if (mask == MASK_EMPTY) {
            configurationID = null;

            return ;
        }

        // The name is read before the version, as written. A mask that has other bits set but not
        // 0x02 still yields null.
        configurationID = (mask & MASK_CONFIGURATION_ID) == 0 ? null :
            new ConfigIDImpl15(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
    }
}
