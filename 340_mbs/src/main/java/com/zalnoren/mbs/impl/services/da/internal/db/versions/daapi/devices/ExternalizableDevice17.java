/*
 * Holds one device record and moves it to and from a byte stream. A caller fills the fields with
 * set before calling writeObject. readObject fills the same fields from a stream, and the getters
 * expose them. After the UID and the user-UID flag comes a presence byte from getMask, which tells
 * the reader which optional sections follow. The attributes section is written in every case.
 * readObject must consume the fields in exactly the order writeObject produced them.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.config.ConfigurationInfo17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.config.ConfigurationInfoImpl17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * The class is used when serialize the device in the database.
 */
public class ExternalizableDevice17 implements Externalizable {

  /**
   * Bit flags in the presence byte, one per optional section, so they combine; for example, tags
   * plus configuration info gives 0x1 | 0x4 = 0x5.
   */
  private static final byte MASK_EMPTY = 0;
  private static final byte MASK_API_TAGS = 0x1;
  private static final byte MASK_ITEM_UIDS = 0x1 << 1;
  private static final byte MASK_CONFIG_INFO = 0x1 << 2;
    
  /**
   * Needed only by readObject, to rebuild the attribute array.
   */
  private DAPropertyManager propertyManager;
  
  private String uid;
  private boolean isUserUID;
  private Set<String> apiTags;
  private DAPropertyArray<Object> attributes;
  private HashMap<String, String> itemUIDs;
  private ConfigurationInfo17 configurationInfo;

  public ExternalizableDevice17(DAPropertyManager propertyManager) {
    this.propertyManager = propertyManager;
  }
  
  /**
   * Stores the given references as they are. tags must not be null, because getMask calls size()
   * on it. itemUIDs and configurationInfo may be null to leave their sections out.
   */
  public void set(String uid, boolean isUserUID, Set<String> tags, DAPropertyArray<Object> attributes, HashMap<String, String> itemUIDs,  
      ConfigurationInfo17 configurationInfo) {
    
    this.uid = uid;
    this.isUserUID = isUserUID;
    this.apiTags = tags;
    this.attributes = attributes;
    this.itemUIDs = itemUIDs;
    this.configurationInfo = configurationInfo;
  }
  
  /**
   * Sets a bit only when the section has content. A set with no tags gets no bit, so it is not
   * written and reads back as an empty set. For example, no tags, an item map and no configuration
   * gives 0x2.
   */
  private byte getMask() {
    byte mask = MASK_EMPTY;
    
    if(apiTags.size() > 0) {
      mask = (byte)(mask | MASK_API_TAGS);
    }
    
    if(itemUIDs != null) {
      mask = (byte)(mask | MASK_ITEM_UIDS);
    }
    
    if(configurationInfo != null) {
      mask = (byte)(mask | MASK_CONFIG_INFO);
    }
    
    return mask;
  }

  public String getUID() {
    return uid;
  }

  public boolean isUserUID() {
    return isUserUID;
  }
  
  public Set<String> getApiTags() {
    return apiTags;
  }

  public DAPropertyArray<Object> getAttributes() {
    return attributes;
  }
  
  public HashMap<String, String> getItemUIDs() {
    return itemUIDs;
  }
  
  public ConfigurationInfo17 getConfigurationInfo() {
    return configurationInfo;
  }
  
  @Override
  public void writeObject(OutputStream os) throws Exception {
    PDataStream.writeUTF(uid, os);
    
    PDataStream.writeBoolean(isUserUID, os);
    
    // The mask goes before every optional section so readObject can decide what to read before it
    // reaches them.
    byte mask = getMask();
    PDataStream.writeByte(mask, os);
    
    if((mask & MASK_API_TAGS) == MASK_API_TAGS) {
      StorageUtility17.write_String_Set_NotEmpty(apiTags, os);
    }
    
    // No bit guards this section, so every stream carries attributes at this position.
    StorageUtility17.write_PropertyArray_Object(attributes, os);
    
    if((mask & MASK_ITEM_UIDS) == MASK_ITEM_UIDS) {
      StorageUtility17.write_String_String_NotNull(itemUIDs, os, -1, null, null, null, null);
    }
    
    if((mask & MASK_CONFIG_INFO) == MASK_CONFIG_INFO) {
      // The UID goes first and the version follows as its string form; readObject reads them in
      // that order and parses the version back with Version.parseVersion.
      PDataStream.writeUTF(configurationInfo.getUID(), os);
      PDataStream.writeUTF(configurationInfo.getVersion().toString(), os);
    }
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    // Interning lets the many records loaded from storage share one instance per distinct UID
    // string.
    uid = PDataStream.readUTF(is).intern();
    
    isUserUID = PDataStream.readBoolean(is);
    
    byte mask = PDataStream.readByte(is);
    
    // A clear bit yields the shared empty set instead of null, so callers of getApiTags never see
    // null after a read.
    if((mask & MASK_API_TAGS) == MASK_EMPTY) {
      apiTags = CommonUtility.emptySet();
    } else {
      apiTags = StorageUtility17.read_String_Set_NotEmpty_Unmodifiable(is);
    }
    
    attributes = StorageUtility17.read_PropertyArray_Object(propertyManager, is);
    
    // A clear bit restores null, so a device written with no item map or configuration reads back
    // the same way.
    itemUIDs = ((mask & MASK_ITEM_UIDS) == MASK_EMPTY) 
        ? null : StorageUtility17.read_String_String(is);
    
    configurationInfo = ((mask & MASK_CONFIG_INFO) == MASK_EMPTY) 
        ? null : new ConfigurationInfoImpl17(PDataStream.readUTF(is).intern(), 
            Version.parseVersion(PDataStream.readUTF(is).intern()));
  }
}
