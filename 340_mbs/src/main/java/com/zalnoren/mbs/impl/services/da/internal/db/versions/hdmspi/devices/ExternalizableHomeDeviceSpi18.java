/*
 * Serializes and deserializes one home device record: writeObject writes four fixed fields, then
 * an int bit mask telling which optional fields follow, then each present field in bit order;
 * readObject reads the same layout back and sets absent fields to null. set fills the fields
 * before writing and the getters expose what readObject produced. Device class objects are taken
 * from and given back to the shared ExternalizableDCOSpiPool17, and their properties are read and
 * written with the given property pool and manager.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The externalizable object of a HomeDeviceSpi object in storage version 18: the version 17 device
 * class objects with the version 18 status error.
 */
public class ExternalizableHomeDeviceSpi18 implements Externalizable {

  /**
   * Each mask bit marks one optional field as present in the stream; a mask of 0 means only the
   * four fixed fields were written.
   */
  private static final int MASK_EMPTY = 0; //0
  private static final int MASK_ADAPTER_VERSION = 1; //1
  private static final int MASK_SPI_NAME = (1 << 1); //2
  private static final int MASK_SPI_VENDOR = (1 << 2); //4
  private static final int MASK_SPI_VERSION = (1 << 3); //8
  private static final int MASK_SPI_TYPE = (1 << 4); //16
  private static final int MASK_SPI_PROPERTIES = (1 << 5); //32
  /**
   * The error takes two bits: MASK_ERROR_CODE is set for any non-null error, and
   * MASK_ERROR_MESSAGE only in addition to it, when the error has a message.
   */
  private static final int MASK_ERROR_CODE = (1 << 6); //64
  private static final int MASK_ERROR_MESSAGE = (1 << 7); //128
  private static final int MASK_ADDING_PROPERTIES = (1 << 8); //256
  private static final int MASK_PARENT_INITIAL_UID = (1 << 9); //512
  private static final int MASK_CHILD_INITIAL_UIDS = (1 << 10); //1024
  private static final int MASK_DCOS_SPI = (1 << 11); //2048
  private static final int MASK_SPI_TAGS = (1 << 12); //4096
  /**
   * readObject decodes masks written earlier by writeObject with these same values, so changing
   * one breaks the reading of records already written.
   */
  private static final int MASK_SPI_ATTRIBUTES = (1 << 13); //8192

  /**
   * The pools and the property manager are fixed at construction; readObject takes device class
   * objects from dcoSpiPool17 and writeObject returns them to it.
   */
  private ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17;
  private ExternalizableDCOSpiPool17 dcoSpiPool17;
  private DAPropertyManager propertyManager;

  private String spiUID;
  private String adapterName;
  private String adapterVersion;
  private boolean isAddedByUser;
  private Long timestampAdded;
  private String spiName;
  private String spiVendor;
  private String spiVersion;
  private String spiType;
  private DAPropertyArray<String> spiProperties;
  private StatusErrorInternal18 error;
  private HashMap<String, Object> addingProperties;
  private String parentInitialUID;
  private ArrayList<String> childInitialUIDs;
  /**
   * Filled by readObject with one object from dcoSpiPool17 per stored element, or by set with the
   * caller's array; after writeObject each element has been given back to the pool, so the array
   * must not be used again.
   */
  private ExternalizableDCOSpi17[] dcosSpi;
  private Set<String> spiTags;
  private DAPropertyArray<Object> spiAttributes;

  public ExternalizableHomeDeviceSpi18(final DAPropertyManager propertyManager,
                                       final ExternalizableDCOSpiPool17 dcoSpiPool17,
                                       final ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17) {
    this.propertyManager = propertyManager;
    this.dcoSpiPool17 = dcoSpiPool17;
    this.dcoPropertySpiPool17 = dcoPropertySpiPool17;
  }

  /**
   * Set the fields of the externalizable object.
   */
  public void set(String spiUID, String adapterName, boolean isAddedByUser, Long timestampAdded, String adapterVersion,
                  String spiName, String spiVendor, String spiVersion, String spiType, DAPropertyArray<String> spiProperties,
                  StatusErrorInternal18 error, HashMap<String, Object> addingProperties, String parentInitialUID,
                  ArrayList<String> childInitialUIDs, ExternalizableDCOSpi17[] dcosSpi, Set<String> spiTags,
                  DAPropertyArray<Object> spiAttributes) {
    // Stores the references as given; the arrays, lists, sets and maps are not copied, so changes
    // the caller makes before writeObject show in the written record.
    this.spiUID = spiUID;
    this.adapterName = adapterName;
    this.isAddedByUser = isAddedByUser;
    this.timestampAdded = timestampAdded;
    this.adapterVersion = adapterVersion;
    this.spiName = spiName;
    this.spiVendor = spiVendor;
    this.spiVersion = spiVersion;
    this.spiType = spiType;
    this.spiProperties = spiProperties;
    this.error = error;
    this.addingProperties = addingProperties;
    this.parentInitialUID = parentInitialUID;
    this.childInitialUIDs = childInitialUIDs;
    this.dcosSpi = dcosSpi;
    this.spiTags = spiTags;
    this.spiAttributes = spiAttributes;
  }

  /**
   * Get vector with values indicates what data will be stored.
   * @return bit mask with available information
   */
  private int getMask() {
    // Starting from 0, one bit is added per non-null field; e.g. a record with only spiName and an
    // error with a message gives 2 | 64 | 128 = 194.
    int mask = MASK_EMPTY;

    if (adapterVersion != null) {
      mask |= MASK_ADAPTER_VERSION;
    }

    if (spiName != null) {
      mask |= MASK_SPI_NAME;
    }

    if (spiVendor != null) {
      mask |= MASK_SPI_VENDOR;
    }

    if (spiVersion != null) {
      mask |= MASK_SPI_VERSION;
    }

    if (spiType != null) {
      mask |= MASK_SPI_TYPE;
    }

    if (spiProperties != null) {
      mask |= MASK_SPI_PROPERTIES;
    }

    if (error != null) {
      mask |= MASK_ERROR_CODE;

      // The message bit is only checked inside the error branch, so MASK_ERROR_MESSAGE never
      // appears without MASK_ERROR_CODE.
      if (error.getMessage() != null) {
        mask |= MASK_ERROR_MESSAGE;
      }
    }

    if (addingProperties != null) {
      mask |= MASK_ADDING_PROPERTIES;
    }

    if (parentInitialUID != null) {
      mask |= MASK_PARENT_INITIAL_UID;
    }

    if (childInitialUIDs != null) {
      mask |= MASK_CHILD_INITIAL_UIDS;
    }

    if (dcosSpi != null) {
      mask |= MASK_DCOS_SPI;
    }

    // Tags and attributes set their bit only when non-empty, so an empty set or array is written
    // as absent and read back as null.
    if ((spiTags != null) && (spiTags.size() > 0)) {
      mask |= MASK_SPI_TAGS;
    }

    if ((spiAttributes != null) && (spiAttributes.size() > 0)) {
      mask |= MASK_SPI_ATTRIBUTES;
    }

    return mask;
  }

  public String getSpiUID() {
    return spiUID;
  }

  public String getAdapterName() {
    return adapterName;
  }

  public String getAdapterVersion() {
    return adapterVersion;
  }

  public boolean isAddedByUser() {
    return isAddedByUser;
  }

  public Long getTimestampAdded() {
    return timestampAdded;
  }

  public String getSpiName() {
    return spiName;
  }

  public String getSpiVendor() {
    return spiVendor;
  }

  public String getSpiVersion() {
    return spiVersion;
  }

  public String getSpiType() {
    return spiType;
  }

  public DAPropertyArray<String> getSpiProperties() {
    return spiProperties;
  }

  public StatusErrorInternal18 getError() {
    return error;
  }

  public HashMap<String, Object> getAddingProperties() {
    return addingProperties;
  }

  public String getParentInitialUID() {
    return parentInitialUID;
  }

  public ArrayList<String> getChildInitialUIDs() {
    return childInitialUIDs;
  }

  public ExternalizableDCOSpi17[] getDCO() {
    return dcosSpi;
  }

  public Set<String> getSpiTags() {
    return spiTags;
  }

  public DAPropertyArray<Object> getSpiAttributes() {
    return spiAttributes;
  }

  public void writeObject(OutputStream os) throws Exception {

    // The UID, adapter name, added-by-user flag and timestamp are written for every record, before
    // the mask, and readObject reads them in this same order.
    PDataStream.writeUTF(spiUID, os);
    PDataStream.writeUTF(adapterName, os);
    PDataStream.writeBoolean(isAddedByUser, os);
    PDataStream.writeLong(timestampAdded, os);

    int mask = getMask();
    // The mask comes before any optional field so that readObject knows which ones to read.
    PDataStream.writeInt(mask, os);

    if (mask == MASK_EMPTY) {
      return;
    }

    // The optional fields below follow in increasing bit order, and readObject must read them in
    // exactly this order.
    if ((mask & MASK_ADAPTER_VERSION) == MASK_ADAPTER_VERSION) {
      PDataStream.writeUTF(adapterVersion, os);
    }

    if ((mask & MASK_SPI_NAME) == MASK_SPI_NAME) {
      PDataStream.writeUTF(spiName, os);
    }

    if ((mask & MASK_SPI_VENDOR) == MASK_SPI_VENDOR) {
      PDataStream.writeUTF(spiVendor, os);
    }

    if ((mask & MASK_SPI_VERSION) == MASK_SPI_VERSION) {
      PDataStream.writeUTF(spiVersion, os);
    }

    if ((mask & MASK_SPI_TYPE) == MASK_SPI_TYPE) {
      PDataStream.writeUTF(spiType, os);
    }

    if ((mask & MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES) {
      StorageUtility17.write_PropertyArray_String(spiProperties, os);
    }

    if ((mask & MASK_ERROR_CODE) == MASK_ERROR_CODE) {
      // The flag and code are always written together, and the message is optional inside the
      // error block; e.g. mask bit 64 alone writes flag and code, 64 | 128 adds the message.
      PDataStream.writeBoolean(error.isPredefinedCode(), os);
      PDataStream.writeInt(error.getCode(), os);

      if ((mask & MASK_ERROR_MESSAGE) == MASK_ERROR_MESSAGE) {
        PDataStream.writeUTF(error.getMessage(), os);
      }
    }

    if ((mask & MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES) {
      StorageUtility17.write_String_Object_NotNull(addingProperties, os, 3, spiUID, null, null, adapterName);
    }

    if ((mask & MASK_PARENT_INITIAL_UID) ==  MASK_PARENT_INITIAL_UID) {
      PDataStream.writeUTF(parentInitialUID, os);
    }

    if ((mask & MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS) {
      StorageUtility17.write_StringList(childInitialUIDs, os);
    }

    if ((mask & MASK_DCOS_SPI) == MASK_DCOS_SPI) {
      PDataStream.writeInt(dcosSpi.length, os);

      for (int i = 0; i < dcosSpi.length; i++) {
        dcosSpi[i].writeObject(os, spiUID, adapterName, dcoPropertySpiPool17);
        // Each device class object goes back to the pool right after it is written, so dcosSpi's
        // elements may be reused elsewhere once writeObject returns.
        dcoSpiPool17.release(dcosSpi[i]);
      }
    }

    if ((mask & MASK_SPI_TAGS) == MASK_SPI_TAGS) {
      StorageUtility17.write_String_Set_NotEmpty(spiTags, os);
    }

    if ((mask & MASK_SPI_ATTRIBUTES) == MASK_SPI_ATTRIBUTES) {
      StorageUtility17.write_PropertyArray_Object(spiAttributes, os);
    }
  } //end writeObject

  public void readObject(InputStream is) throws Exception {
    // The fixed fields come first, in writeObject's order; strings are interned, so equal UIDs and
    // names read from many records share one instance.
    spiUID = PDataStream.readUTF(is).intern();
    adapterName = PDataStream.readUTF(is).intern();
    isAddedByUser = PDataStream.readBoolean(is);
    // readObject always sets a non-null Long here, whatever set was given.
    timestampAdded = new Long(PDataStream.readLong(is));

    int mask = PDataStream.readInt(is);

    // A zero mask resets every optional field to null, because this object may still hold values
    // from an earlier set or read.
    if (mask == MASK_EMPTY) {
      adapterVersion = null;
      spiName = null;
      spiVendor = null;
      spiVersion = null;
      spiType = null;
      spiProperties = null;
      error = null;
      addingProperties = null;
      parentInitialUID = null;
      childInitialUIDs = null;
      dcosSpi = null;
      spiTags = null;
      spiAttributes = null;

      return;
    }

    // Each optional field is read only when its bit is set and nulled otherwise, in the order
    // writeObject wrote them; e.g. mask 194 reads spiName, then the error flag and code, then the
    // message.
    adapterVersion = (mask & MASK_ADAPTER_VERSION) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    spiName = (mask & MASK_SPI_NAME) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    spiVendor = (mask & MASK_SPI_VENDOR) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    spiVersion = (mask & MASK_SPI_VERSION) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    spiType = (mask & MASK_SPI_TYPE) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    spiProperties = (mask & MASK_SPI_PROPERTIES) == MASK_EMPTY ? null :
                      StorageUtility17.read_PropertyArray_String(propertyManager, is);

    if ((mask & MASK_ERROR_CODE) == MASK_EMPTY) {
      error = null;
    } else {
      final boolean isPredefinedCode = PDataStream.readBoolean(is);
      final int code = PDataStream.readInt(is);
      final String message = (mask & MASK_ERROR_MESSAGE) == MASK_EMPTY ? null : PDataStream.readUTF(is).intern();
      // The three parts go to StatusErrorInternal18.create; the message is null when only the code
      // bit was set.
      error = StatusErrorInternal18.create(isPredefinedCode, code, message);
    }

    addingProperties = (mask & MASK_ADDING_PROPERTIES) == MASK_EMPTY ? null :
                      StorageUtility17.read_String_Object(is);

    parentInitialUID = (mask & MASK_PARENT_INITIAL_UID) == MASK_EMPTY ? null :
                      PDataStream.readUTF(is).intern();

    childInitialUIDs = (mask & MASK_CHILD_INITIAL_UIDS) == MASK_EMPTY ? null :
                      StorageUtility17.read_StringList(is);

    if ((mask & MASK_DCOS_SPI) == MASK_EMPTY) {
      dcosSpi = null;
    } else {
      // The array length is the count written before the elements; each slot takes an object from
      // dcoSpiPool17 and fills it from the stream.
      dcosSpi = new ExternalizableDCOSpi17[PDataStream.readInt(is)];

      for (int i = 0; i < dcosSpi.length; i++) {
        dcosSpi[i] = dcoSpiPool17.get();
        dcosSpi[i].readObject(is, propertyManager, dcoPropertySpiPool17);
      }
    }

    if ((mask & MASK_SPI_TAGS) == MASK_EMPTY) {
      spiTags = null;
    } else {
      // An empty set is never written, so a set bit means at least one tag follows.
      spiTags = StorageUtility17.read_String_Set_NotEmpty(is);
    }

    if ((mask & MASK_SPI_ATTRIBUTES) == MASK_EMPTY) {
      spiAttributes = null;
    } else {
      // Likewise the attributes bit is only set for a non-empty array, so an empty array written
      // earlier reads back as null.
      spiAttributes = StorageUtility17.read_PropertyArray_Object(propertyManager, is);
    }
  }
}
