/*
 * Writes a device's API data (name, vendor, version, type and a string property array) and a
 * one-byte configuration status to a stream, and reads them back. The fields are filled either
 * through set or through readObject, and callers read them through the getters. writeObject writes
 * the status byte, then an int bit mask from getMask with one bit for each non-null field, then
 * only the fields that are present, in a fixed order. readObject reads the same layout back and
 * sets each absent field to null. The property manager given to the constructor is used only to
 * rebuild the property array when reading.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableDeviceInternal21 implements Externalizable {
  
  /*
   * Configuration Status
   */
  
  public static final byte                CONFIG_STATUS_CONFIGURED      = 102;
  
  public static final byte                CONFIG_STATUS_NOT_CONFIGURED  = 103;
  
  /*
   * Mask
   */
  
  private static final int                MASK_EMPTY                    = 0;
  
  /**
   * Each mask constant is a distinct power of two, so the bits can be ORed together. readObject
   * decodes stored data with these same values, so changing one would misread records written
   * before the change.
   */
  private static final int                MASK_API_NAME                 = 1;
  
  private static final int                MASK_API_VENDOR               = 2;
  
  private static final int                MASK_API_VERSION              = 4;
  
  private static final int                MASK_API_TYPE                 = 8;
  
  private static final int                MASK_API_PROPERTIES           = 16;
  
  /*
   * PropertyManager
   */
  
  private DAPropertyManager                    propertyManager;
  
  /*
   * API Data
   */
  
  private String                          apiName;
  
  private String                          apiVendor;
  
  private String                          apiVersion;
  
  private String                          apiType;
  
  private DAPropertyArray<String> apiProperties;
  
  /*
   * Configuration status
   */
  
  private byte                            configStatus;
  
  /**
   * Constructor
   * 
   * @param propertyManager
   */
  public ExternalizableDeviceInternal21(DAPropertyManager propertyManager) {
    super();
    
    this.propertyManager = propertyManager;
  }
  
  /**
   * Used by inner code to initialize ExternalizableDeviceInternal
   * 
   * @param apiName
   * @param apiVendor
   * @param apiVersion
   * @param apiType
   * @param apiProperties
   * @param configStatus
   */
  public void set(final String apiName, final String apiVendor, final String apiVersion,
      final String apiType, final DAPropertyArray<String> apiProperties, final byte configStatus) {
    this.apiName = apiName;
    this.apiVendor = apiVendor;
    this.apiVersion = apiVersion;
    this.apiType = apiType;
    this.apiProperties = apiProperties;
    this.configStatus = configStatus;
  }
  
  /**
   * 
   * @return mask value
   */
  private int getMask() {
    // Sets one bit for each non-null field, e.g. with only apiName and apiType present the mask is
    // 1 | 8 = 9.
    int mask = MASK_EMPTY;
    
    if (apiName != null) {
      mask |= MASK_API_NAME;
    }
    
    if (apiVendor != null) {
      mask |= MASK_API_VENDOR;
    }
    
    if (apiVersion != null) {
      mask |= MASK_API_VERSION;
    }
    
    if (apiType != null) {
      mask |= MASK_API_TYPE;
    }
    
    if (apiProperties != null) {
      mask |= MASK_API_PROPERTIES;
    }
    
    return mask;
  }
  
  /**
   * Getter of API Name
   * 
   * @return API Name
   */
  public String getApiName() {
    return apiName;
  }
  
  /**
   * Getter of API Vendor
   * 
   * @return API Vendor
   */
  public String getApiVendor() {
    return apiVendor;
  }
  
  /**
   * Getter of API Version
   * 
   * @return API Version
   */
  public String getApiVersion() {
    return apiVersion;
  }
  
  /**
   * Getter of API Type
   * 
   * @return API Type
   */
  public String getApiType() {
    return apiType;
  }
  
  /**
   * Getter of API Properties
   * 
   * @return API Properties
   */
  public DAPropertyArray<String> getApiProperties() {
    return apiProperties;
  }
  
  /**
   * Getter of Config Status
   * 
   * @return Config Status
   */
  public byte getConfigStatus() {
    return configStatus;
  }
  
  /**
   * Write Object to output stream
   * 
   * @param os
   *            output stream
   * @throws Exception
   */
  @Override
  public void writeObject(final OutputStream os) throws Exception {
    // The write order here (status byte, mask, name, vendor, version, type, properties) must match
    // the read order in readObject exactly, because nothing in the stream marks where one field
    // ends.
    PDataStream.writeByte(configStatus, os);
    
    final int mask = getMask();
    PDataStream.writeInt(mask, os);
    
    // mask == 0
    if (mask == MASK_EMPTY) {
      // With an empty mask only the status byte and the mask are written.
      return;
    }
    
    if ((mask & MASK_API_NAME) == MASK_API_NAME) {
      PDataStream.writeUTF(apiName, os);
    }
    
    if ((mask & MASK_API_VENDOR) == MASK_API_VENDOR) {
      PDataStream.writeUTF(apiVendor, os);
    }
    
    if ((mask & MASK_API_VERSION) == MASK_API_VERSION) {
      PDataStream.writeUTF(apiVersion, os);
    }
    
    if ((mask & MASK_API_TYPE) == MASK_API_TYPE) {
      PDataStream.writeUTF(apiType, os);
    }
    
    if ((mask & MASK_API_PROPERTIES) == MASK_API_PROPERTIES) {
      StorageUtility17.write_PropertyArray_String(apiProperties, os);
    }
  }
  
  /**
   * Read Object from input stream
   * 
   * @param is
   *            input stream
   * @throws Exception
   */
  @Override
  public void readObject(final InputStream is) throws Exception {
    // readObject may be called on an object that already holds values, so every field is either
    // read or reset to null below.
    configStatus = PDataStream.readByte(is);
    
    final int mask = PDataStream.readInt(is);
    
    // mask == 0
    if (mask == MASK_EMPTY) {
      // Clears earlier values so that a record with no API data leaves nothing stale behind.
      apiName = null;
      apiVendor = null;
      apiVersion = null;
      apiType = null;
      apiProperties = null;
      return;
    }
    
    // Each field consumes stream data only when its bit is set and is null otherwise, so these
    // statements must stay in the writing order. Strings are interned so that equal values read
    // from many records share one instance.
    apiName = (mask & MASK_API_NAME) != MASK_API_NAME ? null : PDataStream.readUTF(is).intern();
    apiVendor = (mask & MASK_API_VENDOR) != MASK_API_VENDOR ? null : PDataStream.readUTF(is)
        .intern();
    apiVersion = (mask & MASK_API_VERSION) != MASK_API_VERSION ? null : PDataStream.readUTF(is)
        .intern();
    apiType = (mask & MASK_API_TYPE) != MASK_API_TYPE ? null : PDataStream.readUTF(is).intern();
    
    // Properties come last in the record and are rebuilt through the property manager given to the
    // constructor.
    apiProperties = (mask & MASK_API_PROPERTIES) != MASK_API_PROPERTIES ? null
        : StorageUtility17.read_PropertyArray_String(propertyManager, is);
  }
  
}
