/*
 * Holds one item record (name, tags and attributes) and moves it to and from a byte stream. The
 * caller fills the fields with set before writeObject; readObject restores them for the getters. A
 * leading presence byte marks whether a name and tags follow. The attributes section is written in
 * every case, last.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * The class is used when serialize the item in the database.
 */
public class ExternalizableItem17 implements Externalizable {

  /**
   * Presence bits: 0x1 for the name and 0x2 for tags; an item with both gives 0x3.
   */
  private static final byte MASK_EMPTY = 0;
  private static final byte MASK_NAME = 0x1;
  private static final byte MASK_TAGS = 0x1 << 1;
    
  private DAPropertyManager propertyManager;
  
  private String name;
  private Set<String> tags;
  private DAPropertyArray<Object> attributes;

  public ExternalizableItem17(DAPropertyManager propertyManager) {
    this.propertyManager = propertyManager;
  }
  
  /**
   * tags must not be null, because getMask calls size() on it; a null name leaves the name section
   * out.
   */
  public void set(String name, Set<String> tags, DAPropertyArray<Object> attributes) {
    this.name = name;
    this.tags = tags;
    this.attributes = attributes;
  }
  
  private byte getMask() {
    byte mask = MASK_EMPTY;
    
    if(name != null) {
      mask = (byte)(mask | MASK_NAME);
    }
    
    // An empty set gets no bit, so it is not written and reads back as the shared empty set.
    if(tags.size() > 0) {
      mask = (byte)(mask | MASK_TAGS);
    }
    
    return mask;
  }
  
  @Override
  public void writeObject(OutputStream os) throws Exception {
    byte mask = getMask();
    PDataStream.writeByte(mask, os);
    
    if((mask & MASK_NAME) == MASK_NAME) {
      PDataStream.writeUTF(name, os);
    }
    
    if((mask & MASK_TAGS) == MASK_TAGS) {
      StorageUtility17.write_String_Set_NotEmpty(tags, os);
    }
    
    // No bit guards the attributes, so the reader always expects them after the optional sections.
    StorageUtility17.write_PropertyArray_Object(attributes, os);
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    byte mask = PDataStream.readByte(is);
    
    // A clear bit restores a null name; otherwise the name is interned so that records with the
    // same name share one string.
    this.name = ((mask & MASK_NAME) == MASK_EMPTY) ? null : PDataStream.readUTF(is).intern();
    
    if((mask & MASK_TAGS) == MASK_TAGS) {
      tags = StorageUtility17.read_String_Set_NotEmpty_Unmodifiable(is);
    } else {
      tags = CommonUtility.emptySet();
    }
    
    this.attributes = StorageUtility17.read_PropertyArray_Object(propertyManager, is);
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
}
