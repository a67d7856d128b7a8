/*
 * Holds a device's API name, vendor, version and type strings plus a configuration status byte,
 * and streams them through PDataStream. writeObject writes the status byte, then an int bitmask
 * from getMask telling which strings are non-null, then only those strings in the fixed order
 * name, vendor, version, type. readObject reads the same layout in the same order, so the two
 * methods must change together. Strings absent from the mask come back as null and present ones
 * are interned. set fills all fields at once before a write.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableDeviceInternal17 implements Externalizable
{
  /**
   * The configuration status of the device is "configured".
   */
  public static final byte CONFIG_STATUS_CONFIGURED     = (byte) 102;
  /**
   * The configuration status of the device is "not configured".
   */
  public static final byte CONFIG_STATUS_NOT_CONFIGURED = (byte) 103;
  
  /**
   * One bit per optional string; an empty mask means no string follows the status byte and the
   * mask.
   */
  private static final int MASK_EMPTY = 0;
  private static final int MASK_API_NAME =    0x1;
  private static final int MASK_API_VENDOR =  0x2;
  private static final int MASK_API_VERSION = 0x4;
  private static final int MASK_API_TYPE =    0x8;
  
  private String apiName;
  private String apiVendor;
  private String apiVersion;
  private String apiType;
  private byte configStatus;
  
  public ExternalizableDeviceInternal17() {}
  
  public void set(String apiName, String apiVendor, String apiVersion, String apiType, byte configStatus)
  {
    this.apiName = apiName;
    this.apiVendor = apiVendor;
    this.apiVersion = apiVersion;
    this.apiType = apiType;
    this.configStatus = configStatus;
  }
  
  /**
   * Builds the presence mask from the non-null fields; for example, only name and type set gives
   * 0x1 | 0x8 = 9.
   */
  private int getMask()
  {
    int mask = MASK_EMPTY;
    if (apiName != null)
    {
      mask |= MASK_API_NAME;
    }
    if (apiVendor != null)
    {
      mask |= MASK_API_VENDOR;
    }
    if (apiVersion != null) {
      mask |= MASK_API_VERSION;
    }
    if (apiType != null) {
      mask |= MASK_API_TYPE;
    }
    return mask;
  }
  
  public String getApiName(){
    return this.apiName;
  }
  
  public String getApiVendor(){
    return this.apiVendor;
  }
  
  public String getApiVersion(){
    return this.apiVersion;
  }
  
  public String getApiType(){
    return this.apiType;
  }
  
  public byte getConfigStatus()
  {
    return this.configStatus;
  }
  
  @Override
  public void writeObject(OutputStream os) throws Exception
  {
    PDataStream.writeByte(configStatus, os);
    int mask = getMask();
    PDataStream.writeInt(mask, os);
    // With no strings present the record ends after the mask, which readObject mirrors with its
    // own early return.
    if (mask == MASK_EMPTY)
    {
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
    
  }
  
  @Override
  public void readObject(InputStream is) throws Exception
  {
    this.configStatus = PDataStream.readByte(is);
    int mask = PDataStream.readInt(is);
    // Clears every string so an instance read twice does not keep values from an earlier read.
    if (mask == MASK_EMPTY)
    {
      apiName = null;
      apiVendor = null;
      apiVersion = null;
      apiType = null;
      return;
    }
    
    // Reads must follow the write order; for mask 9 the first string goes to apiName and the
    // second to apiType, and vendor and version stay null.
    apiName = (mask & MASK_API_NAME) != 0 ? PDataStream.readUTF(is).intern() : null;
    apiVendor = (mask & MASK_API_VENDOR) != 0 ? PDataStream.readUTF(is).intern() : null;
    apiVersion = (mask & MASK_API_VERSION) != 0 ? PDataStream.readUTF(is).intern() : null;
    apiType = (mask & MASK_API_TYPE) != 0 ? PDataStream.readUTF(is).intern() : null;
  }

}
