/*
 * Serializes an optional mapping identifier, a string-to-string configuration map and a source
 * device class to and from a stream. writeObject first writes an int bitmask from getMask, then
 * writes only the flagged fields in a fixed order: UID, config, source. readObject reads the mask
 * and then the same fields in the same order, so the two methods must stay in step. Fields left
 * out of the mask stay null after reading.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * External DCO that contains a mapping.
 */
public class ExternalizableMappingDCOSpi17 implements Externalizable {

  
  /**
   * One bit per field, so a mask can combine several fields.
   */
  private static final int MASK_EMPTY                  = 0x0;
  private static final int MASK_MAPPING_UID            = 0x1;
  private static final int MASK_MAPPING_CONFIG         = 0x2;
  private static final int MASK_MAPPING_SOURCE         = 0x4;
  

  private String mappingUID;
  private Map<String, String> mappingConfig;
  private String mappingSourceDeviceClass;

  /**
   * Leaves all fields null until readObject sets the ones named in the stream's mask.
   */
  public ExternalizableMappingDCOSpi17() {
    
  }
  
  public ExternalizableMappingDCOSpi17(String mappingUID, Map<String, String> mappingConfig, 
          String mappingSourceDeviceClass) {
    
    this.mappingUID = mappingUID;
    this.mappingConfig = mappingConfig;
    this.mappingSourceDeviceClass = mappingSourceDeviceClass;
  }

  @Override
  public void writeObject(OutputStream os) throws Exception {
    int mask = getMask();
    PDataStream.writeInt(mask, os);
    
    if ((mask & MASK_MAPPING_UID) == MASK_MAPPING_UID) {
      PDataStream.writeUTF(mappingUID, os);
    }
    
    if ((mask & MASK_MAPPING_CONFIG) == MASK_MAPPING_CONFIG) {
      StorageUtility17.write_String_String_NotNull(mappingConfig, os, 7, null, null, null, null);
    }
    
    if ((mask & MASK_MAPPING_SOURCE) == MASK_MAPPING_SOURCE) {
      PDataStream.writeUTF(mappingSourceDeviceClass, os);
    }
    
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    int mask = PDataStream.readInt(is);
    
    if ((mask & MASK_MAPPING_UID) == MASK_MAPPING_UID) {
      // Interning makes equal strings read from the stream share one instance.
      mappingUID = PDataStream.readUTF(is).intern();
    }
    
    if ((mask & MASK_MAPPING_CONFIG) == MASK_MAPPING_CONFIG) {
      mappingConfig = StorageUtility17.read_String_String(is);
    }
    
    if ((mask & MASK_MAPPING_SOURCE) == MASK_MAPPING_SOURCE) {
      mappingSourceDeviceClass = PDataStream.readUTF(is).intern();
    }
  }
  
  /**
   * Sets the bit of each non-null field; for example, with UID and source set and config null, the
   * mask is 0x1 | 0x4 = 0x5.
   */
  private int getMask() {
    int mask = MASK_EMPTY;
    if (mappingUID != null) {
      mask |= MASK_MAPPING_UID;
    }
    
    if (mappingConfig != null) {
      mask |= MASK_MAPPING_CONFIG;
    }
    
    if (mappingSourceDeviceClass != null) {
      mask |= MASK_MAPPING_SOURCE;
    }
    
    return mask;
  }
  
  public String getMappingUID() {
    return mappingUID;
  }
  
  public Map<String, String> getMappingConfig() {
    return mappingConfig;
  }
  
  public String getMappingSourceDeviceClass() {
    return mappingSourceDeviceClass;
  }
}
