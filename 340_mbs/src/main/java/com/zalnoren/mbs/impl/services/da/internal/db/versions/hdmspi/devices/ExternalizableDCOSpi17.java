/*
 * Serializes the description of one device class object: its device class, type, properties,
 * operations, mapping data, UID, name, tags, attributes and a boolean flag. writeObject writes the
 * device class, then an int mask with one bit per optional section, then each section that is
 * present in a fixed order, and finally the flag. readObject reads the same sequence, so the
 * section order must match in both methods. Property entries are taken from an
 * ExternalizableDCOPropertySpiPool17 on read and released to it after being written. set or
 * readObject fills the fields, and clear drops the references.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ExternalizableDCOSpi17 {
    /**
     * Each set bit means its section follows in the stream. The sections are written and read in
     * bit order, from 0x01 for type up to 0x80 for attributes.
     */
    private static final int MASK_EMPTY = 0x00;

    private static final int MASK_TYPE = 0x01;
    private static final int MASK_PROPERTIES = 0x02;
    private static final int MASK_OPERATIONS = 0x04;
    private static final int MASK_MAPPING_DATA = 0x08;
    private static final int MASK_UID = 0x10;
    private static final int MASK_NAME = 0x20;
    private static final int MASK_TAGS = 0x40;
    private static final int MASK_ATTRIBUTES = 0x80;

    private String dc;
    private String type;
    /**
     * Gives the order in which property entries are written; properties holds the entry for each
     * name.
     */
    private String[] propertyNames;
    private String[] operationNames;
    private HashMap<String, ExternalizableDCOPropertySpi17> properties;
    private HashMap<String, Map<String, String>> operations;
    private ExternalizableMappingDCOSpi17 mappingDCOSpiData;
    private String uid;
    private String name;
    private Set<String> tags;
    private DAPropertyArray<Object> attributes;
    /**
     * Written after all masked sections and not controlled by the mask.
     */
    private boolean isImplementFI;

    public void set(String dc, String type, String[] propertyNames, String[] operationNames,
                    HashMap<String, ExternalizableDCOPropertySpi17> properties, HashMap<String, Map<String, String>> operations,
                    ExternalizableMappingDCOSpi17 mappingDCOSpiData, String uid, String name, Set<String> tags,
                    DAPropertyArray<Object> attributes, boolean isImplementFI) {
        this.dc = dc;
        this.type = type;
        this.propertyNames = propertyNames;
        this.operationNames = operationNames;
        this.properties = properties;
        this.operations = operations;
        this.mappingDCOSpiData = mappingDCOSpiData;
        this.uid = uid;
        this.name = name;
        this.tags = tags;
        this.attributes = attributes;
        this.isImplementFI = isImplementFI;
    }

    /**
     * The isImplementFI flag is not reset here; it keeps its value until set or readObject
     * overwrites it.
     */
    public void clear() {
        dc = null;
        type = null;
        propertyNames = null;
        operationNames = null;
        properties = null;
        operations = null;
        mappingDCOSpiData = null;
        uid = null;
        name = null;
        tags = null;
        attributes = null;
    }

    /**
     * Tags and attributes set their bit only when non-empty, so an empty set or array is not
     * written and is not assigned on read. For example, a non-null type and uid with nothing else
     * gives 0x01 | 0x10 = 0x11.
     */
    private int getMask() {
        int mask = MASK_EMPTY;
        if (type != null) {
            mask |= MASK_TYPE;
        }
        if (properties != null) {
            mask |= MASK_PROPERTIES;
        }
        if (operations != null) {
            mask |= MASK_OPERATIONS;
        }
        if (mappingDCOSpiData != null) {
            mask |= MASK_MAPPING_DATA;
        }
        if (uid != null) {
            mask |= MASK_UID;
        }
        if (name != null) {
            mask |= MASK_NAME;
        }
        if (tags != null && tags.size() > 0) {
            mask |= MASK_TAGS;
        }
        if (attributes != null && attributes.size() > 0) {
            mask |= MASK_ATTRIBUTES;
        }

        return mask;
    }

    public void writeObject(OutputStream os, String spiUID, String adapterName, ExternalizableDCOPropertySpiPool17 dcoPropertyPool17)
            throws Exception {
        int mask = getMask();
        // The device class is written before the mask and unconditionally, because readObject
        // reads it first.
        PDataStream.writeUTF(dc, os);
        PDataStream.writeInt(mask, os);
        if ((mask & MASK_TYPE) == MASK_TYPE) {
            PDataStream.writeUTF(type, os);
        }
        if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
            // The count covers only names with a property entry; names without one are skipped,
            // so the count matches the entries readObject reads back.
            int count = 0;
            for (int i = 0; i < propertyNames.length; ++i) {
                if (properties.get(propertyNames[i]) != null) {
                    ++count;
                }
            }
            PDataStream.writeInt(count, os);
            for (int i = 0; i < propertyNames.length; ++i) {
                ExternalizableDCOPropertySpi17 dcoProperty17 = properties.get(propertyNames[i]);
                if (dcoProperty17 != null) {
                    PDataStream.writeUTF(propertyNames[i], os);
                    dcoProperty17.writeObject(os, spiUID, dc, propertyNames[i], adapterName);

                    // Each entry is returned to the pool as soon as it is written, which pairs
                    // with the dcoPropertyPool.get() call in readObject.
                    dcoPropertyPool17.release(dcoProperty17);
                }
            }
        }
        if ((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
            // Unlike properties, every operation name is written with its map. A name with no
            // entry in operations passes null to write_String_String.
            PDataStream.writeInt(operationNames.length, os);
            for (int i = 0; i < operationNames.length; ++i) {
                PDataStream.writeUTF(operationNames[i], os);
                StorageUtility17.write_String_String(operations.get(operationNames[i]), os, 5, spiUID, dc, operationNames[i], adapterName);
            }
        }
        if ((mask & MASK_MAPPING_DATA) == MASK_MAPPING_DATA) {
            mappingDCOSpiData.writeObject(os);
        }
        if ((mask & MASK_UID) == MASK_UID) {
            PDataStream.writeUTF(uid, os);
        }
        if ((mask & MASK_NAME) == MASK_NAME) {
            PDataStream.writeUTF(name, os);
        }
        if ((mask & MASK_TAGS) == MASK_TAGS) {
            StorageUtility17.write_String_Set_NotEmpty(tags, os);
        }
        if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
            StorageUtility17.write_PropertyArray_Object(attributes, os);
        }
        // Written after all sections whatever the mask, matching the final read in readObject.
        PDataStream.writeBoolean(isImplementFI,os);
    }

    /**
     * Fields whose mask bit is clear are not assigned here. A reused instance therefore keeps
     * earlier values for those fields unless clear was called first.
     */
    public void readObject(InputStream is, DAPropertyManager propertyManager, ExternalizableDCOPropertySpiPool17 dcoPropertyPool) throws Exception {
        dc = PDataStream.readUTF(is).intern();

        int mask = PDataStream.readInt(is);
        if ((mask & MASK_TYPE) == MASK_TYPE) {
            type = PDataStream.readUTF(is).intern();
        }
        if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
            int size = PDataStream.readInt(is);
            propertyNames = new String[size];
            // The capacity equals the entry count and the load factor is 1.0, so the map holds
            // every entry without resizing.
            properties = new HashMap<String,ExternalizableDCOPropertySpi17>(size, 1.0f);
            for (int i = 0; i < size; ++i) {
                propertyNames[i] = PDataStream.readUTF(is).intern();
                
                // Entries come from the pool and are filled in place by their own readObject.
                ExternalizableDCOPropertySpi17 extDCOProperty17 = dcoPropertyPool.get();
                extDCOProperty17.readObject(is);
                
                properties.put(propertyNames[i], extDCOProperty17);
            }
        }
        if ((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
            int size = PDataStream.readInt(is);
            operationNames = new String[size];
            operations = new HashMap<String, Map<String, String>>(size, 1.0f);
            for (int i = 0; i < size; ++i) {
                operationNames[i] = PDataStream.readUTF(is).intern();
                operations.put(operationNames[i], StorageUtility17.read_String_String(is));
            }
        }
        if ((mask & MASK_MAPPING_DATA) == MASK_MAPPING_DATA) {
            // Mapping data is always a new object rather than a pooled one.
            mappingDCOSpiData = new ExternalizableMappingDCOSpi17();
            mappingDCOSpiData.readObject(is);
        }
        if ((mask & MASK_UID) == MASK_UID) {
            uid = PDataStream.readUTF(is).intern();
        }
        if ((mask & MASK_NAME) == MASK_NAME) {
            name = PDataStream.readUTF(is).intern();
        }
        if ((mask & MASK_TAGS) == MASK_TAGS) {
            tags = StorageUtility17.read_String_Set_NotEmpty(is);
        }
        if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
            attributes = StorageUtility17.read_PropertyArray_Object(propertyManager, is);
        }
        
        // The flag is read last, after every optional section, mirroring writeObject.
        isImplementFI = PDataStream.readBoolean(is);
    }

    public String getDeviceClass() {
        return dc;
    }

    public String[] getPropertyNames() {
        return propertyNames;
    }

    public String[] getOperationNames() {
        return operationNames;
    }

    public String getType() {
        return type;
    }

    public ExternalizableMappingDCOSpi17 getMappingDCOSpiData() {
        return mappingDCOSpiData;
    }

    public String getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public DAPropertyArray<Object> getAttributes() {
        return attributes;
    }
    
    public boolean isImplementFI() {
        return isImplementFI;
    }

    public HashMap<String, ExternalizableDCOPropertySpi17> getProperties() {
        return properties;
    }

    public HashMap<String, Map<String, String>> getOperations() {
        return operations;
    }
}
