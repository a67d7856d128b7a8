/*
 * Holds the stored state of a home device and converts it to and from a byte stream. init copies
 * from a live device only the values that the PersistentProtocolAdapter MASK_ bits select.
 * writeObject writes a header mask with the bits of null values cleared, then each present value
 * in a fixed order. readObject rebuilds the fields from that header in the same order. The UID is
 * never written; the caller sets it with setUID.
 */
package com.zalnoren.mbs.services.hdm.util.spi;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The stored state of a persistent home device: the values that the adapter's storage mask selects
 * (PersistentProtocolAdapter.MASK_*). The UID is not stored in the record: it is the record's name.
 */
public class ExternalizableHomeDevice implements Externalizable {

    private int mask;
    private String uid;
    private String name;
    private String vendor;
    private String version;
    private String[] deviceClasses;
    private int status;
    private String parentUID;
    private HomeDeviceError error;
    private Map properties;
    private String type;

    /**
     * Takes the values of the device that the mask selects.
     *
     * @param device the device to store
     * @param mask the PersistentProtocolAdapter.MASK_* bits of the values to store
     */
    public void init(HomeDeviceSpi device, int mask) {
        // After init this is the requested mask; after readObject it is the header read back,
        // which can have fewer bits set.
        this.mask = mask;
        // The UID is taken whatever the mask says, because it names the record rather than being
        // part of it.
        uid = device.getUID();
        name = (mask & PersistentProtocolAdapter.MASK_NAME) != 0 ? device.getName() : null;
        vendor = (mask & PersistentProtocolAdapter.MASK_VENDOR) != 0 ? device.getVendor() : null;
        version = (mask & PersistentProtocolAdapter.MASK_VERSION) != 0 ? device.getVersion() : null;
        type = (mask & PersistentProtocolAdapter.MASK_TYPE) != 0 ? device.getType() : null;
        // An unselected status becomes 0; there is no null to mark it as absent.
        status = (mask & PersistentProtocolAdapter.MASK_STATUS) != 0 ? device.getStatus() : 0;
        parentUID = (mask & PersistentProtocolAdapter.MASK_PARENT_UID) != 0 ? device.getParentUID() : null;
        error = (mask & PersistentProtocolAdapter.MASK_ERROR) != 0 ? device.getError() : null;
        properties = (mask & PersistentProtocolAdapter.MASK_PROPERTIES) != 0 ? device.getProperties() : null;
        deviceClasses = null;
        // Only the class names of the device class objects are kept; if the device returns no
        // array, deviceClasses stays null and its bit is later cleared.
        if ((mask & PersistentProtocolAdapter.MASK_DEVICE_CLASSES) != 0) {
            DeviceClassObjectSpi[] dcos = device.getDeviceClassObjects();
            if (dcos != null) {
                deviceClasses = new String[dcos.length];
                for (int i = 0; i < dcos.length; i++) {
                    deviceClasses[i] = dcos[i].getDeviceClass();
                }
            }
        }
    }

    public void writeObject(OutputStream os) throws Exception {
        // Clears the bit of each null value so that the reader never expects that value. Example:
        // with mask NAME|VENDOR and a null vendor, present becomes NAME and only the name string
        // follows the header. Status has no null form, so its bit is kept.
        int present = mask;
        if (name == null) present &= ~PersistentProtocolAdapter.MASK_NAME;
        if (vendor == null) present &= ~PersistentProtocolAdapter.MASK_VENDOR;
        if (version == null) present &= ~PersistentProtocolAdapter.MASK_VERSION;
        if (type == null) present &= ~PersistentProtocolAdapter.MASK_TYPE;
        if (parentUID == null) present &= ~PersistentProtocolAdapter.MASK_PARENT_UID;
        if (error == null) present &= ~PersistentProtocolAdapter.MASK_ERROR;
        if (properties == null) present &= ~PersistentProtocolAdapter.MASK_PROPERTIES;
        if (deviceClasses == null) present &= ~PersistentProtocolAdapter.MASK_DEVICE_CLASSES;
        // The header comes first because readObject takes every later branch from it.
        PDataStream.writeInt(present, os);
        // This order (name, vendor, version, type, status, parent UID, error, properties, device
        // classes) must match readObject exactly, or each later value is read from the wrong
        // bytes.
        if ((present & PersistentProtocolAdapter.MASK_NAME) != 0) PDataStream.writeUTF(name, os);
        if ((present & PersistentProtocolAdapter.MASK_VENDOR) != 0) PDataStream.writeUTF(vendor, os);
        if ((present & PersistentProtocolAdapter.MASK_VERSION) != 0) PDataStream.writeUTF(version, os);
        if ((present & PersistentProtocolAdapter.MASK_TYPE) != 0) PDataStream.writeUTF(type, os);
        if ((present & PersistentProtocolAdapter.MASK_STATUS) != 0) PDataStream.writeInt(status, os);
        if ((present & PersistentProtocolAdapter.MASK_PARENT_UID) != 0) PDataStream.writeUTF(parentUID, os);
        if ((present & PersistentProtocolAdapter.MASK_ERROR) != 0) {
            // The error is written as its code, then a flag that says whether a message follows,
            // then the message only when there is one.
            PDataStream.writeInt(error.getCode(), os);
            PDataStream.writeBoolean(error.getMessage() != null, os);
            if (error.getMessage() != null) {
                PDataStream.writeUTF(error.getMessage(), os);
            }
        }
        if ((present & PersistentProtocolAdapter.MASK_PROPERTIES) != 0) {
            PDataStream.writeInt(properties.size(), os);
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys and values are written through String.valueOf, so they read back as
                // Strings; a null value comes back as the text "null".
                PDataStream.writeUTF(String.valueOf(entry.getKey()), os);
                PDataStream.writeUTF(String.valueOf(entry.getValue()), os);
            }
        }
        if ((present & PersistentProtocolAdapter.MASK_DEVICE_CLASSES) != 0) {
            PDataStream.writeInt(deviceClasses.length, os);
            for (int i = 0; i < deviceClasses.length; i++) {
                PDataStream.writeUTF(deviceClasses[i], os);
            }
        }
    }

    public void readObject(InputStream is) throws Exception {
        // Everything read below depends on this header, so it must be the first value in the
        // stream.
        mask = PDataStream.readInt(is);
        name = (mask & PersistentProtocolAdapter.MASK_NAME) != 0 ? PDataStream.readUTF(is) : null;
        vendor = (mask & PersistentProtocolAdapter.MASK_VENDOR) != 0 ? PDataStream.readUTF(is) : null;
        version = (mask & PersistentProtocolAdapter.MASK_VERSION) != 0 ? PDataStream.readUTF(is) : null;
        type = (mask & PersistentProtocolAdapter.MASK_TYPE) != 0 ? PDataStream.readUTF(is) : null;
        status = (mask & PersistentProtocolAdapter.MASK_STATUS) != 0 ? PDataStream.readInt(is) : 0;
        parentUID = (mask & PersistentProtocolAdapter.MASK_PARENT_UID) != 0 ? PDataStream.readUTF(is) : null;
        // Fields that the header leaves out are reset to null, so a reused instance keeps no old
        // values.
        error = null;
        if ((mask & PersistentProtocolAdapter.MASK_ERROR) != 0) {
            int code = PDataStream.readInt(is);
            error = new HomeDeviceError(code, PDataStream.readBoolean(is) ? PDataStream.readUTF(is) : null);
        }
        properties = null;
        if ((mask & PersistentProtocolAdapter.MASK_PROPERTIES) != 0) {
            int size = PDataStream.readInt(is);
            // A capacity of twice the entry count keeps the map under HashMap's 0.75 load factor
            // while it is filled. For example, 10 entries ask for 20, which is rounded up to 32,
            // so no rehash happens.
            properties = new HashMap(size * 2);
            for (int i = 0; i < size; i++) {
                String key = PDataStream.readUTF(is);
                properties.put(key, PDataStream.readUTF(is));
            }
        }
        deviceClasses = null;
        if ((mask & PersistentProtocolAdapter.MASK_DEVICE_CLASSES) != 0) {
            // The array length comes from the count that writeObject put before the names.
            deviceClasses = new String[PDataStream.readInt(is)];
            for (int i = 0; i < deviceClasses.length; i++) {
                deviceClasses[i] = PDataStream.readUTF(is);
            }
        }
    }

    /**
     * readObject leaves uid unchanged, so after reading a record the caller sets it to the
     * record's name here.
     */
    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getParentUID() {
        return parentUID;
    }

    public HomeDeviceError getError() {
        return error;
    }

    public Map getProperties() {
        return properties;
    }

    public String[] getDeviceClasses() {
        return deviceClasses;
    }
}
