/*
 * Writes and reads a functional item's name, tags and API attributes as a one-byte mask followed
 * only by the sections present. The fields come from an item kernel via setItemKernel or are given
 * directly via set. The DAPropertyManager from the constructor is needed only to rebuild the
 * attributes when reading.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Serializes and de-serializes into/from a byte array the name, tags and API attributes
 * of a DA API functional item.
 *
 */
public class ExternalizableItem implements Externalizable {
	/**
	 * Mask bits; their sections are written and read in this order: name, tags, attributes.
	 */
	private static final byte MASK_EMPTY = 0;
	private static final byte MASK_NAME = 1;
	private static final byte MASK_TAGS = 2;
	private static final byte MASK_API_ATTRIBUTES = 4;
	
	private DAPropertyManager propertyManager;
	
	private String name;
	private Set<String> tags;
	private DAPropertyArray<Object> apiAttributes;

	public ExternalizableItem(DAPropertyManager propertyManager) {
		this.propertyManager = propertyManager;
	}
	
	public void setItemKernel(FunctionalItemKernel kernel) {
		this.name = kernel.getName();
		this.tags = kernel.getTags();
		this.apiAttributes = kernel.getApiAttributes();
	}
	
	public void set(String name, Set<String> tags,
			DAPropertyArray<Object> apiAttributes) {
		this.name = name;
		this.tags = tags;
		this.apiAttributes = apiAttributes;
	}

	/**
	 * Name and attributes count when non-null, but tags only when non-empty, so tags must not be
	 * null here. Example: a named item with attributes and no tags gives 1 | 4 = 5, and only the
	 * name then the attributes follow the mask byte.
	 */
	private byte getMask() {
		byte mask = MASK_EMPTY;
		
		if(name != null) {
			mask |= MASK_NAME;
		}
		if(tags.size() > 0) {
			mask |= MASK_TAGS;
		}
		if(apiAttributes != null) {
			mask |= MASK_API_ATTRIBUTES;
		}
		
		return mask;
	}
	
	public void writeObject(OutputStream os) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, os);
		if((mask & MASK_NAME) == MASK_NAME) {
			PDataStream.writeUTF(name, os);
		}
		if((mask & MASK_TAGS) == MASK_TAGS) {
			StorageUtility.write_String_Set_NotEmpty(tags, os);
		}
		if((mask & MASK_API_ATTRIBUTES) == MASK_API_ATTRIBUTES) {
			StorageUtility.write_PropertyArray_Object(apiAttributes, os);
		}
	}

	public void readObject(InputStream is) throws Exception {
		// The mask byte comes first and decides every later read, so this order has to match
		// writeObject.
		byte mask = PDataStream.readByte(is);
		
		// An omitted name or attribute array reads back as null, while omitted tags become an
		// empty set.
		this.name = (mask & MASK_NAME) == MASK_EMPTY
				? null : PDataStream.readUTF(is).intern();
		if((mask & MASK_TAGS) == MASK_EMPTY) {
			this.tags = CommonUtility.emptySet();
		}
		else {
			this.tags = StorageUtility.read_String_Set_NotEmpty_Unmodifiable(is);
		}
		this.apiAttributes = (mask & MASK_API_ATTRIBUTES) == MASK_EMPTY
				? null : StorageUtility.read_PropertyArray_Object(propertyManager, is);
	}
	
	public String getName() {
		return name;
	}
	
	public Set<String> getTags() {
		return tags;
	}
	
	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}
}
