/*
 * Writes and reads a home device reference as its UID followed by an optional configuration ID,
 * with a mask byte between them recording which optional parts follow. setDevice, set or clear
 * fill the fields before writeObject, and readObject must consume the stream in the same order
 * writeObject produced it.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationIDImpl;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Externalizable form of a home device, holding its UID and configuration ID.
 */

public class ExternalizableHomeDevice implements Externalizable {
    
    private static final byte MASK_EMPTY = 0x00;
    /**
     * Bit set in the mask when a configuration name and version follow the mask byte.
     */
    private static final byte MASK_CONFIGURATION_ID =  0x02;
    
    private String uid;
    private ConfigurationID configurationID;
    
    public void clear() {
        uid = null;
        configurationID = null;
    }
    
    public void setDevice(HomeDeviceImpl device) {
        uid = device.getUID();
        configurationID = device.getConfigurationID();
    }

    public void set(String uid) {
        this.uid = uid;
        this.configurationID = null;
    }
    
    public String getUID() {
        return uid;
    }
    
    public ConfigurationID getConfigurationID() {
        return configurationID;
    }
    /**
     * Builds the mask from the fields present; with no configuration ID it stays MASK_EMPTY.
     */
    private byte getMask() {
        byte mask = 0x00;
        
        if (configurationID != null) {
            mask |= MASK_CONFIGURATION_ID;
        }
        return mask;
    }
    
    /**
     * Stream layout: UID as UTF, then the mask byte, then, if the configuration bit is set, the
     * configuration name as UTF and its version as int.
     */
    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeUTF(uid, os);
        
        byte mask = getMask();
        PDataStream.writeByte(mask, os);
        
        // An empty mask ends the record right after the mask byte.
        if (mask == MASK_EMPTY) {
            return;
        }
        if ((mask & MASK_CONFIGURATION_ID) == MASK_CONFIGURATION_ID) {
            PDataStream.writeUTF(this.configurationID.getName(), os);
            PDataStream.writeInt(this.configurationID.getVersion(), os);
        }
    }

    public void readObject(InputStream is) throws Exception {
        // The UID and configuration name are interned, so equal strings read from streams share
        // one instance.
        uid = PDataStream.readUTF(is).intern();
        byte mask = PDataStream.readByte(is);
        
        // An empty mask means nothing follows, so the configuration ID is reset to null, dropping
        // any earlier value.
        if (mask == MASK_EMPTY) {
            configurationID = null;
            return;
        }
        // The name is read before the version, matching the order in which writeObject writes
        // them.
        configurationID = (mask & MASK_CONFIGURATION_ID) == MASK_EMPTY ? null : 
            new ConfigurationIDImpl(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
    }
}
