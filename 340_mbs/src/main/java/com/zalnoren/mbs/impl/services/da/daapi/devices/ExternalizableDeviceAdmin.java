/*
 * Writes and reads a device administrator's name and tags as an int mask followed only by the
 * sections present. setDeviceAdmin fills the fields before writing, and readObject restores them
 * for the getters.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Serializes and de-serializes into/from a byte array the name and tags of a DA API device administrator. 
 *
 */
public class ExternalizableDeviceAdmin implements Externalizable {
	/**
	 * The mask is written with writeInt, so it takes four bytes in the stream, not one.
	 */
	private static final int MASK_EMPTY = 0;
	private static final int MASK_NAME = 1;
	private static final int MASK_TAGS = 2;
	
	private String name;
	private Set<String> tags;

	public void setDeviceAdmin(DeviceAdminImpl deviceAdmin) {
		this.name = deviceAdmin.getName();
		this.tags = deviceAdmin.getTags();
	}
	
	/**
	 * A field is included when it is non-null; tags are not checked for emptiness here. Example: a
	 * name with null tags gives mask 1, so only the name string follows.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		
		if(name != null) {
			mask |= MASK_NAME;
		}
		if(tags != null) {
			mask |= MASK_TAGS;
		}
		
		return mask;
	}

	public void writeObject(OutputStream os) throws Exception {
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		
		if((mask & MASK_NAME) == MASK_NAME) {
			PDataStream.writeUTF(name, os);
		}
		
		if((mask & MASK_TAGS) == MASK_TAGS) {
			StorageUtility.write_String_Set_NotEmpty(tags, os);
		}
	}

	public void readObject(InputStream is) throws Exception {
		int mask = PDataStream.readInt(is);
		
		this.name = (mask & MASK_NAME) == MASK_EMPTY
				? null : PDataStream.readUTF(is).intern();
		// Missing tags read back as an empty set, never null, so tags that were null when written
		// return as empty.
		if((mask & MASK_TAGS) == MASK_TAGS) {
			this.tags = StorageUtility.read_String_Set_NotEmpty_Unmodifiable(is);
		}
		else {
			this.tags = CommonUtility.emptySet();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public Set<String> getTags() {
		return tags;
	}
}
