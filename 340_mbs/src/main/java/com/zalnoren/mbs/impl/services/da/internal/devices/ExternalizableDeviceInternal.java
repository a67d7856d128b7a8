/*
 * Serialises one device record to and from a byte stream as a config status byte, an int bit mask
 * naming which of the five API fields are non-null, then only those fields in the fixed order
 * name, vendor, version, type, properties. The same instance is reused: setDevice fills it before
 * a write, readObject refills it on a read, and clear drops the references afterwards. writeObject
 * and readObject must keep the same field order, because the mask tells only which fields are
 * present, not where they are.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableDeviceInternal implements Externalizable {
	
	// Data mask
	private static final int MASK_EMPTY = 0;				// 0 00000 0 0 0 0 0 0
	private static final int MASK_API_NAME = 1;				// 0 00000 0 0 0 0 0 1
	private static final int MASK_API_VENDOR = 2;			// 0 00000 0 0 0 0 1 0
	private static final int MASK_API_VERSION = 4;			// 0 00000 0 0 0 1 0 0
	private static final int MASK_API_TYPE = 8;				// 0 00000 0 0 1 0 0 0
	private static final int MASK_API_PROPERTIES = 16;		// 0 00000 0 1 0 0 0 0
	
	private DAPropertyManager propertyManager;
	
	private String apiName;
	private String apiVendor;
	private String apiVersion;
	private String apiType;
	private DAPropertyArray<String> apiProperties;

	private byte configStatus;
	
	// The externalizable device is used for read and write.
	public ExternalizableDeviceInternal(DAPropertyManager propertyManager) {
		this.propertyManager = propertyManager;
	}
	
	public void clear() {
		apiName = null;
		apiVendor = null;
		apiVersion = null;
		apiType = null;
		apiProperties = null;
		
		// Leaves the buffer with no field references and a fixed configStatus instead of the last
		// device's value.
		configStatus = 103;
	}
	
	public void setDevice(HomeDeviceInternal deviceInternal) {
		apiName = deviceInternal.getApiName();
		apiVendor = deviceInternal.getApiVendor();
		apiVersion = deviceInternal.getApiVersion();
		apiType = deviceInternal.getApiType();
		apiProperties = deviceInternal.getApiProperties();
		
		configStatus = deviceInternal.getConfigStatus();
	}
	
	/**
	 * Recomputed from the current fields on each write, so a field set to null is simply left out
	 * of the stream.
	 */
	private int getMask() {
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

	public String getApiName() {
		return apiName;
	}
	
	public String getApiVendor() {
		return apiVendor;
	}
	
	public String getApiVersion() {
		return apiVersion;
	}
	
	public String getApiType() {
		return apiType;
	}
	
	public DAPropertyArray<String> getApiProperties() {
		return apiProperties;
	}

	public byte getConfigStatus() {
		return configStatus;
	}

	@Override
	public void writeObject(OutputStream os) throws Exception {
		// configStatus is written first and regardless of the mask, so readObject must read it
		// before the mask.
		PDataStream.writeByte(configStatus, os);
		
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		
		// With mask 0 nothing follows the mask in the stream.
		if (mask == MASK_EMPTY) {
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
			// Properties always come after every string field; for example, mask 17 writes the
			// name and then the properties.
			StorageUtility.write_PropertyArray_String(apiProperties, os);
		}
	}
	
	@Override
	public void readObject(InputStream is) throws Exception {
		configStatus = PDataStream.readByte(is);
		
		int mask = PDataStream.readInt(is);
		
		// Every field is assigned, to null when absent, so no value survives from an earlier
		// record read into this reused instance.
		if (mask == MASK_EMPTY) {
			apiName = null;
			apiVendor = null;
			apiVersion = null;
			apiType = null;
			apiProperties = null;
			
			return;
		}
		
		// Strings are interned, so equal API values across devices share one instance.
		apiName = ((mask & MASK_API_NAME) == MASK_EMPTY) ? null : PDataStream.readUTF(is).intern();

		apiVendor = ((mask & MASK_API_VENDOR) == MASK_EMPTY) ? null : PDataStream.readUTF(is).intern();
		
		apiVersion = ((mask & MASK_API_VERSION) == MASK_EMPTY) ? null : PDataStream.readUTF(is).intern();

		apiType = ((mask & MASK_API_TYPE) == MASK_EMPTY) ? null : PDataStream.readUTF(is).intern();
		
		apiProperties = ((mask & MASK_API_PROPERTIES) == MASK_EMPTY) ? null : StorageUtility.read_PropertyArray_String(propertyManager, is);
	}

}
