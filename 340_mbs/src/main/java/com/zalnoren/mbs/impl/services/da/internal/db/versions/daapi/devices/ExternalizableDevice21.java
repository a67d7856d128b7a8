/*
 * Holds one device record and moves it to and from a byte stream. A caller fills the fields with
 * set, then calls writeObject. readObject fills the same fields from a stream, and the getters
 * expose them. The UID and user-UID flag are followed by a presence byte from getMask. Each of the
 * four following sections (tags, API attributes, item UIDs and configuration info) is written only
 * when its bit is set. readObject must read the sections in the same order writeObject wrote them,
 * or every later field is misaligned.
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
public class ExternalizableDevice21 implements Externalizable {

  /**
   * Bit flags in the presence byte, one per optional section, so they combine; for example, tags,
   * attributes and configuration give 0x1 | 0x2 | 0x8 = 0x0B.
   */
  private static final byte MASK_EMPTY = 0;
  private static final byte MASK_API_TAGS = 0x1;
  private static final byte MASK_API_ATTRIBUTES = 0x1 << 1;
  private static final byte MASK_ITEM_UIDS = 0x1 << 2;
  private static final byte MASK_CONFIG_INFO = 0x1 << 3;
    
  /**
   * Used only by readObject, to rebuild the attribute array.
   */
  private DAPropertyManager propertyManager;
  
  private String uid;
  private boolean isUserUID;
  private Set<String> apiTags;
  private DAPropertyArray<Object> apiAttributes;
  private HashMap<String, String> itemUIDs;
  private ConfigurationInfo17 configurationInfo;

  public ExternalizableDevice21(DAPropertyManager propertyManager) {
    this.propertyManager = propertyManager;
  }
  
  /**
   * Stores the given references as they are. tags must not be null, because getMask calls size()
   * on it. apiAttributes, itemUIDs and configurationInfo may each be null to leave their sections
   * out.
   */
  public void set(String uid, boolean isUserUID, Set<String> tags, 
      DAPropertyArray<Object> apiAttributes, HashMap<String, String> itemUIDs,
      ConfigurationInfo17 configurationInfo) {
    
    this.uid = uid;
    this.isUserUID = isUserUID;
    this.apiTags = tags;
    this.apiAttributes = apiAttributes;
    this.itemUIDs = itemUIDs;
    this.configurationInfo = configurationInfo;
  }
  
  /**
   * An empty tag set sets no bit, as does a null section. For example, with tags and an item map
   * but no attributes or configuration, the result is 0x1 | 0x4 = 0x5.
   */
  private byte getMask() {
    byte mask = MASK_EMPTY;
    
    if(apiTags.size() > 0) {
      mask = (byte)(mask | MASK_API_TAGS);
    }
    
    if(apiAttributes != null) {
      mask = (byte)(mask | MASK_API_ATTRIBUTES);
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

  public DAPropertyArray<Object> getApiAttributes() {
    return apiAttributes;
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
    
    // The mask must precede all optional sections, because readObject decides from it which
    // sections to read.
    byte mask = getMask();
    PDataStream.writeByte(mask, os);
    
    if((mask & MASK_API_TAGS) == MASK_API_TAGS) {
      StorageUtility17.write_String_Set_NotEmpty(apiTags, os);
    }
    
    // Attributes are written only when present; a null array leaves no bytes here and reads back
    // as null.
    if((mask & MASK_API_ATTRIBUTES) == MASK_API_ATTRIBUTES) {
      StorageUtility17.write_PropertyArray_Object(apiAttributes, os);
    }
    
    if((mask & MASK_ITEM_UIDS) == MASK_ITEM_UIDS) {
      StorageUtility17.write_String_String_NotNull(itemUIDs, os, -1, null, null, null, null);
    }
    
    // The UID goes first and the version follows as its string form, which readObject parses back
    // with Version.parseVersion.
    if((mask & MASK_CONFIG_INFO) == MASK_CONFIG_INFO) {
      PDataStream.writeUTF(configurationInfo.getUID(), os);
      PDataStream.writeUTF(configurationInfo.getVersion().toString(), os);
    }
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    // Interning lets the records loaded from storage share one instance per distinct UID string.
    uid = PDataStream.readUTF(is).intern();
    
    isUserUID = PDataStream.readBoolean(is);
    
    byte mask = PDataStream.readByte(is);
    
    // A clear tag bit yields the shared empty set, so getApiTags returns a set rather than null
    // after a read.
    if((mask & MASK_API_TAGS) == MASK_EMPTY) {
      apiTags = CommonUtility.emptySet();
    } else {
      apiTags = StorageUtility17.read_String_Set_NotEmpty_Unmodifiable(is);
    }
    
    // Each remaining section is read only when its bit is set, in write order; otherwise the field
    // is null, matching a null passed to set.
    apiAttributes = ((mask & MASK_API_ATTRIBUTES) == MASK_EMPTY) ? null
        : StorageUtility17.read_PropertyArray_Object(propertyManager, is);
    
    itemUIDs = ((mask & MASK_ITEM_UIDS) == MASK_EMPTY) 
        ? null : StorageUtility17.read_String_String(is);
    
    configurationInfo = ((mask & MASK_CONFIG_INFO) == MASK_EMPTY) 
        ? null : new ConfigurationInfoImpl17(PDataStream.readUTF(is).intern(), 
            Version.parseVersion(PDataStream.readUTF(is).intern()));
  }
}
