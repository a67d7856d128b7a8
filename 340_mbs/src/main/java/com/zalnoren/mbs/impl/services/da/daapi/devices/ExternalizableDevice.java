/*
 * Writes and reads one DA API device record as a byte stream: the UID, the user-UID flag, then a
 * one-byte mask whose bits say which optional sections follow. The fields are filled either from a
 * live device by setDevice or directly by set, and then writeObject is called. readObject refills
 * the same fields, and the getters expose them. The DAPropertyManager passed to the constructor is
 * used only to rebuild the API attributes when reading.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationInfoImpl;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * Serializes and de-serializes into/from a byte array the data about a DA API device:
 * UID, API tags, API attributes, item UIDs and configuration info. 
 *
 */
public class ExternalizableDevice implements Externalizable {
	/**
	 * These are bit flags for the mask byte. A section appears in the stream only when its bit is
	 * set, always in the order tags, attributes, item UIDs, configuration info.
	 */
	private static final byte MASK_EMPTY = 0;
	private static final byte MASK_API_TAGS = 1;
	private static final byte MASK_API_ATTRIBUTES = 2;
	private static final byte MASK_ITEM_UIDS = 4;
	private static final byte MASK_CONFIG_INFO = 8;
	
	private DAPropertyManager propertyManager;
	
	private String uid;
	private boolean isUserUID;
	
	private Set<String> apiTags;
	private DAPropertyArray<Object> apiAttributes;
	private HashMap<String, String> itemUIDs;
	private ConfigurationInfo configurationInfo;
	
	public ExternalizableDevice(DAPropertyManager propertyManager) {
		this.propertyManager = propertyManager;
	}
	
	/**
	 * Fills every field from the device; apiTags and the item UID map must be non-null before
	 * writing, because getMask calls size() on both.
	 */
	public void setDevice(DeviceImpl device) {
		uid = device.getUID();
		isUserUID = device.isUserUID();
		
		apiTags = device.getTags();
		apiAttributes = device.getApiAttributes();
		itemUIDs = device.getDeviceItems().getItemUIDs();
		configurationInfo = device.getConfigurationInfo();
	}
	
	public void set(String uid, boolean isUserUID, Set<String> apiTags,
			DAPropertyArray<Object> apiAttributes, HashMap<String, String> itemUIDs,
			ConfigurationInfo configurationInfo) {
		this.uid = uid;
		this.isUserUID = isUserUID;
		this.apiTags = apiTags;
		this.apiAttributes = apiAttributes;
		this.itemUIDs = itemUIDs;
		this.configurationInfo = configurationInfo;
	}

	/**
	 * Tags and item UIDs count only when non-empty, while attributes and configuration info count
	 * when non-null. Example: two tags, no attributes, one item UID and no configuration gives 1 |
	 * 4 = 5.
	 */
	private byte getMask() {
		byte mask = MASK_EMPTY;
		
		if(apiTags.size() > 0) {
			mask |= MASK_API_TAGS;
		}
		if(apiAttributes != null) {
			mask |= MASK_API_ATTRIBUTES;
		}
		if(itemUIDs.size() > 0) {
			mask |= MASK_ITEM_UIDS;
		}
		if(configurationInfo != null) {
			mask |= MASK_CONFIG_INFO;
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
	
	public ConfigurationInfo getConfigurationInfo() {
		return configurationInfo;
	}
	
	public void writeObject(OutputStream os) throws Exception {
		PDataStream.writeUTF(uid, os);
		PDataStream.writeBoolean(isUserUID, os);
		
		// The mask goes out before any section because readObject relies on it to know which
		// sections to read.
		byte mask = getMask();
		PDataStream.writeByte(mask, os);
		if((mask & MASK_API_TAGS) == MASK_API_TAGS) {
			StorageUtility.write_String_Set_NotEmpty(apiTags, os);
		}
		if((mask & MASK_API_ATTRIBUTES) == MASK_API_ATTRIBUTES) {
			StorageUtility.write_PropertyArray_Object(apiAttributes, os);
		}
		if((mask & MASK_ITEM_UIDS) == MASK_ITEM_UIDS) {
			StorageUtility.write_String_String_NotNull(itemUIDs, os, -1, null, null, null, null);
		}
		if((mask & MASK_CONFIG_INFO) == MASK_CONFIG_INFO) {
			// Configuration info is stored as two strings, its UID and its version text; on
			// reading, Version.parseVersion turns the text back into a version.
			PDataStream.writeUTF(configurationInfo.getUID(), os);
			PDataStream.writeUTF(configurationInfo.getVersion().toString(), os);
		}
	}

	public void readObject(InputStream is) throws Exception {
		// Fields are read in exactly the write order, and strings are interned.
		uid = PDataStream.readUTF(is).intern();
		isUserUID = PDataStream.readBoolean(is);
		
		byte mask = PDataStream.readByte(is);
		// Absent tags become an empty set, but absent attributes, item UIDs and configuration info
		// become null. So a device written with an empty item UID map reads back null, not an
		// empty map.
		if((mask & MASK_API_TAGS) == MASK_EMPTY) {
			apiTags = CommonUtility.emptySet();
		}
		else {
			apiTags = StorageUtility.read_String_Set_NotEmpty_Unmodifiable(is);
		}
		apiAttributes = (mask & MASK_API_ATTRIBUTES) == MASK_EMPTY
				? null : StorageUtility.read_PropertyArray_Object(propertyManager, is);
		itemUIDs = (mask & MASK_ITEM_UIDS) == MASK_EMPTY
				? null : StorageUtility.read_String_String(is);
		configurationInfo = (mask & MASK_CONFIG_INFO) == MASK_EMPTY
				? null : new ConfigurationInfoImpl(PDataStream.readUTF(is).intern(), Version.parseVersion(PDataStream.readUTF(is).intern()));
	}
}
