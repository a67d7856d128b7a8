/*
 * Serializes one device class entry to a byte stream and reads it back, storing only the parts
 * that are present, as flagged in a leading bit mask. A caller fills the fields with set and calls
 * writeObject; getMask decides which sections follow the class name. readObject consumes the same
 * sections in the same order, and the getters expose the result. Property objects are shared with
 * an ExternalizableDCOPropertySpiPool17: writing releases each one to the pool after it is
 * written, and reading takes fresh ones from it. The isImplementFI flag sits outside the mask and
 * always comes last.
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

/**
 * The externalizable object of a device class object.
 */
public class ExternalizableDCOSpi19 {
  /**
   * Each section has its own bit, so the stored int is the OR of the bits for the sections
   * present. writeObject and readObject visit the bits from lowest to highest, which is also the
   * order of sections in the stream.
   */
  private static final int MASK_EMPTY = 0; //0
  private static final int MASK_TYPE = 1; //1
  private static final int MASK_PROPERTIES = 2; //1 << 1
  private static final int MASK_OPERATIONS = 4; //1 << 2
  private static final int MASK_MAPPING_DATA = 8; //1 << 3
  private static final int MASK_UID = 16; //1 << 4
  private static final int MASK_NAME = 32; //1 << 5
  private static final int MASK_TAGS = 64; //1 << 6
  private static final int MASK_ATTRIBUTES = 128; //1 << 7

  /**
   * dc has no mask bit and is always written first, ahead of the mask itself.
   */
  private String dc;
  private String type;
  private String[] propertyNames;
  private String[] operationNames;
  private HashMap<String, ExternalizableDCOPropertySpi17> properties;
  private HashMap<String, Map<String, String>> operations;
  private ExternalizableMappingDCOSpi17 mappingDCOSpiData;
  private String uid;
  private String name;
  private Set<String> tags;
  private DAPropertyArray<Object> attributes;
  private boolean isImplementFI;

  /**
   * Set the fields of the externalizable object.
   */
  public void set(String dc, String type, String[] propertyNames, String[] operationNames, HashMap<String,
                  ExternalizableDCOPropertySpi17> properties, HashMap<String, Map<String, String>> operations,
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
   * Clear externalizable object.
   */
  public void clear() {
    // isImplementFI is not reset here; set and readObject both assign it, so the next fill
    // replaces it.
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
   * Get vector with values indicates what data will be stored.
   * @return bit mask with available information
   */
  private int getMask() {
    // For example, with only type and uid non-null the mask is 1 | 16 = 17. writeObject then emits
    // dc, 17, type and uid, followed by the isImplementFI flag.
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

    // An empty tag set leaves the bit clear, so nothing is written and a reader does not get an
    // empty set back; attributes below behave the same way.
    if ((tags != null) && (tags.size() > 0)) {
      mask |= MASK_TAGS;
    }

    if ((attributes != null) && (attributes.size() > 0)) {
      mask |= MASK_ATTRIBUTES;
    }

    return mask;
  }

  /**
   * Write externalizable object to the stream.
   * @param os output stream
   * @param spiUID uid of the adapter SPI
   * @param adapterName name of the adapter implementation
   * @param dcoPropertyPool17 external pool
   * @throws Exception
   */
  public void writeObject(OutputStream os, String spiUID, String adapterName, ExternalizableDCOPropertySpiPool17 dcoPropertyPool17) throws Exception {

    // Sections must be written in exactly the order readObject reads them, because the stream
    // carries no markers other than the mask and the per-property boolean.
    int mask = getMask();
    PDataStream.writeUTF(dc, os);
    PDataStream.writeInt(mask, os);

    if ((mask & MASK_TYPE) == MASK_TYPE) {
      PDataStream.writeUTF(type, os);
    }

    if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
      // The bit depends only on properties being non-null, yet the count and the loop use
      // propertyNames, so both must be set together.
      PDataStream.writeInt(propertyNames.length, os);

      for (int i = 0; i < propertyNames.length; i++) {
        ExternalizableDCOPropertySpi17 dcoProperty17 =
            properties.get(propertyNames[i]);

        PDataStream.writeUTF(propertyNames[i], os);

        // A name with no entry in the map is still written, followed by false, so the reader
        // rebuilds the full name array while leaving that name out of the map.
        if (dcoProperty17 != null) {
          PDataStream.writeBoolean(true, os);
          dcoProperty17.writeObject(os, spiUID, dc, propertyNames[i], adapterName);
          // The property is handed back to the pool once it is written; the properties map still
          // holds the same reference after writeObject returns.
          dcoPropertyPool17.release(dcoProperty17);
        } else {
          PDataStream.writeBoolean(false, os);
        }
      }
    }

    if ((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
      PDataStream.writeInt(operationNames.length, os);

      for (int i = 0; i < operationNames.length; i++) {
        PDataStream.writeUTF(operationNames[i], os);
        // Every operation name is followed by its map, looked up by name; the device class,
        // operation name and adapter name are passed to the storage helper along with the map.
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

    // Written unconditionally after all masked sections, so readObject reads it last whatever the
    // mask holds.
    PDataStream.writeBoolean(isImplementFI, os);
  }

  /**
   * Read externalizable object from the stream.
   * @param is input stream
   * @param propertyManager property manager
   * @param dcoPropertyPool external pool
   * @throws Exception
   */
  public void readObject(final InputStream is, final DAPropertyManager propertyManager, ExternalizableDCOPropertySpiPool17 dcoPropertyPool) throws Exception {
    // Strings read back are interned, so equal names across many entries share one instance.
    dc = PDataStream.readUTF(is).intern();
    int mask = PDataStream.readInt(is);

    // A section whose bit is clear is skipped and its field is not assigned, so the field keeps
    // any earlier value, which clear resets to null.
    if ((mask & MASK_TYPE) == MASK_TYPE) {
      type = PDataStream.readUTF(is).intern();
    }

    if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
      int size = PDataStream.readInt(is);
      propertyNames = new String[size];
      // Giving the map an initial capacity of size and a load factor of 1.0 lets all size entries
      // fit without a resize; for example, size 6 gives a table of 8 with threshold 8.
      properties = new HashMap<String, ExternalizableDCOPropertySpi17> (size, 1.0f);

      for (int i = 0; i < size; i++) {
        propertyNames[i] = PDataStream.readUTF(is).intern();
        // A name written with the false marker has no body and stays out of the map, as it was
        // when written.
        if (PDataStream.readBoolean(is)) {
          // Property objects come from the shared pool and are filled from the stream in place.
          ExternalizableDCOPropertySpi17 extDCOProperty17 =
              dcoPropertyPool.get();
          extDCOProperty17.readObject(is);
          properties.put(propertyNames[i], extDCOProperty17);
        }
      }
    }

    if ((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
      int size = PDataStream.readInt(is);
      operationNames = new String[size];
      operations = new HashMap<String, Map<String, String>> (size, 1.0f);

      for (int i = 0; i < size; i++) {
        operationNames[i] = PDataStream.readUTF(is).intern();
        // Each operation map is read right after its name, mirroring the write loop.
        operations.put(operationNames[i], StorageUtility17.read_String_String(is));
      }
    }

    if ((mask & MASK_MAPPING_DATA) == MASK_MAPPING_DATA) {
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
