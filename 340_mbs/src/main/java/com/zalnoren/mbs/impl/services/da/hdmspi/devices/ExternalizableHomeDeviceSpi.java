/*
 * Holds a stored snapshot of one home device and implements Externalizable for it. The snapshot
 * covers its identifiers, adapter data, spi metadata taken from the device cache, persisted error,
 * adding properties, parent and child links, and its device class object snapshots. setDevice
 * copies all of this from a HomeDeviceSpiImpl. writeObject writes four fixed fields, then a bit
 * mask, then each present optional part in a fixed order. readObject mirrors that order and uses
 * the injected pool manager for DCO and property holders and the property manager for property
 * arrays.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ExternalizableHomeDeviceSpi implements Externalizable {

	/**
	 * Each bit marks one optional part in the stream, and readObject tests the same bits, so the
	 * values are tied to stored data. MASK_ERROR_MESSAGE is only ever set together with
	 * MASK_ERROR_CODE.
	 */
	private static final int MASK_EMPTY = 0x00000000;
	
	private static final int MASK_ADAPTER_VERSION = 0x00000001;
	private static final int MASK_SPI_NAME = 0x00000002;
	private static final int MASK_SPI_VENDOR = 0x00000004;
	private static final int MASK_SPI_VERSION = 0x00000008;
	private static final int MASK_SPI_TYPE = 0x00000010;
	private static final int MASK_SPI_PROPERTIES = 0x00000020;
	private static final int MASK_ERROR_CODE = 0x00000040;
	private static final int MASK_ERROR_MESSAGE = 0x00000080;
	private static final int MASK_ADDING_PROPERTIES = 0x00000100;
	private static final int MASK_PARENT_INITIAL_UID = 0x00000200;
	private static final int MASK_CHILD_INITIAL_UIDS = 0x00000400;
	private static final int MASK_DCOS_SPI = 0x00000800;
	private static final int MASK_SPI_TAGS = 0x00001000;
	private static final int MASK_SPI_ATTRIBUTES = 0x00002000;
			
	/**
	 * Both managers are needed only by readObject, to rebuild property arrays and to take pooled
	 * ExternalizableDCOSpi and property holders.
	 */
	private DAPropertyManager propertyManager;
	private CorePoolManager poolManager;
	
	private String spiUID;
	private String adapterName;
	private String adapterVersion;
	
	private boolean isAddedByUser;
	/**
	 * writeObject unboxes this value, so it must be set before writing.
	 */
	private Long timestampAdded;
	
	private String spiName;
	private String spiVendor;
	private String spiVersion;
	
	private String spiType;
	private DAPropertyArray<String> spiProperties;
	
	private StatusErrorInternal error;
	private HashMap<String, Object> addingProperties;
	
	private String parentInitialUID;
	private ArrayList<String> childInitialUIDs;
	
	private ExternalizableDCOSpi[] dcosSpi;
	
	private Set<String> spiTags;
	private DAPropertyArray<Object> spiAttributes;
	
	public ExternalizableHomeDeviceSpi(DAPropertyManager propertyManager,
			CorePoolManager poolManager) {
		this.propertyManager = propertyManager;
		this.poolManager = poolManager;
	}
	
	public void clear() {
		spiUID = null;
		adapterName = null;
		adapterVersion = null;
		
		timestampAdded = null;
		
		spiName = null;
		spiVendor = null;
		spiVersion = null;

		spiType = null;
		spiProperties = null;
		
		error = null;
		addingProperties = null;
		
		parentInitialUID = null;
		childInitialUIDs = null;
		
		dcosSpi = null;
		
		spiTags = null;
		spiAttributes = null;
	}
	
	/**
	 * The device cache is used without a null check, so the device must have one.
	 */
	public void setDevice(HomeDeviceSpiImpl deviceSpiImpl) {
		HomeDeviceCache cache = deviceSpiImpl.getCache();
		spiUID = deviceSpiImpl.getSpiUID();
		adapterName = deviceSpiImpl.getAdapterName();
		adapterVersion = deviceSpiImpl.getAdapterVersion();
		
		isAddedByUser = deviceSpiImpl.isAddedByUser();
		timestampAdded = deviceSpiImpl.getTimestampAdded();
		spiName = cache.getSpiName();
		spiVendor = cache.getSpiVendor();
		spiVersion = cache.getSpiVersion();
		
		spiType = cache.getSpiType();
		spiProperties = cache.getSpiProperties();
		
		error = cache.getPersistenceError();
		addingProperties = deviceSpiImpl.getAddingProperties();
		
		parentInitialUID = deviceSpiImpl.getParentInitialUID();
		childInitialUIDs = deviceSpiImpl.getChildInitialUIDs();
		
		ArrayList<DeviceClassObjectSpiImpl> dcoSpiInternals = deviceSpiImpl.getDCOSpiInternals();
		// Missing DCO entries come first and stored snapshots of the live DCOs follow. For
		// example, 2 missing and 3 live entries give an array of 5, where indices 0–1 are copied
		// from the missing list and 2–4 come from getStoredDCOSpi.
		ArrayList<ExternalizableDCOSpi> deviceDCOMissing = deviceSpiImpl.getDCOMissing(); 
		if(dcoSpiInternals == null) {
			if(deviceDCOMissing == null) {
				dcosSpi = null;
			} else {
				dcosSpi = new ExternalizableDCOSpi[deviceDCOMissing.size()];
				deviceDCOMissing.toArray(dcosSpi);
			}
		} else {
			int size = dcoSpiInternals.size();
			int index = 0;
			if(deviceDCOMissing == null) {
				dcosSpi = new ExternalizableDCOSpi[size];
			} else {
				// index starts after the missing entries, so the loop below appends behind them;
				// toArray fills the first slots of the larger array.
				index = deviceDCOMissing.size();
				dcosSpi = new ExternalizableDCOSpi[index + size];
				deviceDCOMissing.toArray(dcosSpi);
			}
			String initialUID = deviceSpiImpl.getInitialUID();
			HDMSpiStorage storage = deviceSpiImpl.getSpiDeviceManager().getStorage();
			for(int i = 0; i < size; i++) {
				dcosSpi[index++] = dcoSpiInternals.get(i).getStoredDCOSpi(initialUID, spiUID, adapterName, storage);
			}
		}
		
		spiTags = cache.getSpiTags();
		spiAttributes = cache.getSpiAttributes();
	}

	/**
	 * The error message bit is only considered when an error exists, and tags and attributes must
	 * be non-empty to count.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		if(adapterVersion != null) {
			mask |= MASK_ADAPTER_VERSION;
		}
		if(spiName != null) {
			mask |= MASK_SPI_NAME;
		}
		if(spiVendor != null) {
			mask |= MASK_SPI_VENDOR;
		}
		if(spiVersion != null) {
			mask |= MASK_SPI_VERSION;
		}
		if(spiType != null) {
			mask |= MASK_SPI_TYPE;
		}
		if(spiProperties != null) {
			mask |= MASK_SPI_PROPERTIES;
		}
		if(error != null) {
			mask |= MASK_ERROR_CODE;
			if(error.getMessage() != null) {
				mask |= MASK_ERROR_MESSAGE;
			}
		}
		if(addingProperties != null) {
			mask |= MASK_ADDING_PROPERTIES;
		}
		if(parentInitialUID != null) {
			mask |= MASK_PARENT_INITIAL_UID;
		}
		if(childInitialUIDs != null) {
			mask |= MASK_CHILD_INITIAL_UIDS;
		}
		if(dcosSpi != null) {
			mask |= MASK_DCOS_SPI;
		}
		if(spiTags != null && spiTags.size() > 0) {
			mask |= MASK_SPI_TAGS;
		}
		if(spiAttributes != null && spiAttributes.size() > 0) {
			mask |= MASK_SPI_ATTRIBUTES;
		}
		return mask;
	}
	
	public String getSpiUID() {
		return spiUID;
	}
	
	public String getAdapterName() {
		return adapterName;
	}
	
	public String getAdapterVersion() {
		return adapterVersion;
	}
	
	public boolean isAddedByUser() {
		return isAddedByUser;
	}
	
	public Long getTimestampAdded() {
		return timestampAdded;
	}
	
	public String getSpiName() {
		return spiName;
	}
	
	public String getSpiVendor() {
		return spiVendor;
	}
	
	public String getSpiVersion() {
		return spiVersion;
	}
	
	public String getSpiType() {
		return spiType;
	}
	
	public DAPropertyArray<String> getSpiProperties() {
		return spiProperties;
	}
	
	public StatusErrorInternal getError() {
		return error;
	}
	
	public HashMap<String, Object> getAddingProperties() {
		return addingProperties;
	}
	
	public String getParentInitialUID() {
		return parentInitialUID;
	}
	public ArrayList<String> getChildInitialUIDs() {
		return childInitialUIDs;
	}
	public ExternalizableDCOSpi[] getDCO() {
		return dcosSpi;
	}
	
	public Set<String> getSpiTags() {
		return spiTags;
	}
	
	public DAPropertyArray<Object> getSpiAttributes() {
		return spiAttributes;
	}
	
	/**
	 * spiUID, adapterName, isAddedByUser and timestampAdded are always written, before the mask.
	 * An empty mask ends the record there, and readObject stops at the same point.
	 */
	@Override
	public void writeObject(OutputStream os) throws Exception {
		PDataStream.writeUTF(spiUID, os);
		PDataStream.writeUTF(adapterName, os);
		PDataStream.writeBoolean(isAddedByUser, os);
		PDataStream.writeLong(timestampAdded, os);
		
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		if(mask == MASK_EMPTY) {
			return;
		}
		
		if((mask & MASK_ADAPTER_VERSION) == MASK_ADAPTER_VERSION) {
			PDataStream.writeUTF(adapterVersion, os);
		}
		if((mask & MASK_SPI_NAME) == MASK_SPI_NAME) {
			PDataStream.writeUTF(spiName, os);
		}
		if((mask & MASK_SPI_VENDOR) == MASK_SPI_VENDOR) {
			PDataStream.writeUTF(spiVendor, os);
		}
		if((mask & MASK_SPI_VERSION) == MASK_SPI_VERSION) {
			PDataStream.writeUTF(spiVersion, os);
		}
		if((mask & MASK_SPI_TYPE) == MASK_SPI_TYPE) {
			PDataStream.writeUTF(spiType, os);
		}
		if((mask & MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES) {
			StorageUtility.write_PropertyArray_String(spiProperties, os);
		}
		
		if((mask & MASK_ERROR_CODE) == MASK_ERROR_CODE) {
			// An error is stored as its predefined-code flag and its code, followed by the message
			// only when the message bit is set.
			PDataStream.writeBoolean(error.isPredefinedCode(), os);
			PDataStream.writeInt(error.getCode(), os);
			if((mask & MASK_ERROR_MESSAGE) == MASK_ERROR_MESSAGE) {
				PDataStream.writeUTF(error.getMessage(), os);
			}
		}
		if((mask & MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES) {
			StorageUtility.write_String_Object_NotNull(addingProperties, 
					os, 3, spiUID, null, null, adapterName);
		}
		if((mask & MASK_PARENT_INITIAL_UID) == MASK_PARENT_INITIAL_UID) {
			PDataStream.writeUTF(parentInitialUID, os);
		}
		if((mask & MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS) {
			StorageUtility.write_StringList(childInitialUIDs, os);
		}
		if((mask & MASK_DCOS_SPI) == MASK_DCOS_SPI) {
			// A count is written first, and then each DCO writes itself with this device's spiUID
			// and adapterName as context.
			PDataStream.writeInt(dcosSpi.length, os);
			for(int i = 0; i < dcosSpi.length; i++) {
				dcosSpi[i].writeObject(os, spiUID, adapterName);
			}
		}
		
		if((mask & MASK_SPI_TAGS) == MASK_SPI_TAGS) {
			StorageUtility.write_String_Set_NotEmpty(spiTags, os);
		}
		
		if((mask & MASK_SPI_ATTRIBUTES) == MASK_SPI_ATTRIBUTES) {
			StorageUtility.write_PropertyArray_Object(spiAttributes, os);
		}
	}

	/**
	 * Unlike ExternalizableDCOSpi.readObject, every field is assigned on every path, so absent
	 * parts become null whatever the instance held before.
	 */
	@Override
	public void readObject(InputStream is) throws Exception {
		spiUID = PDataStream.readUTF(is).intern();
		adapterName = PDataStream.readUTF(is).intern();
		isAddedByUser = PDataStream.readBoolean(is);
		timestampAdded = new Long(PDataStream.readLong(is));
		
		int mask = PDataStream.readInt(is);
		// This matches the writer's early return: nothing follows an empty mask in the stream.
		if(mask == MASK_EMPTY) {
			adapterVersion =  null;
			spiName =  null;
			spiVendor =  null;
			spiVersion =  null;

			spiType =  null;
			spiProperties =  null;
			
			error =  null;
			addingProperties =  null;
			
			parentInitialUID =  null;
			childInitialUIDs = null;
			dcosSpi = null;
			spiTags = null;
			spiAttributes = null;
			return;
		}
		
		adapterVersion =  ((mask & MASK_ADAPTER_VERSION) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
		spiName =  ((mask & MASK_SPI_NAME) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
		spiVendor =  ((mask & MASK_SPI_VENDOR) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
		spiVersion =  ((mask & MASK_SPI_VERSION) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();

		spiType =  ((mask & MASK_SPI_TYPE) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
		spiProperties =  ((mask & MASK_SPI_PROPERTIES) == MASK_EMPTY) 
				? null : StorageUtility.read_PropertyArray_String(propertyManager, is);
		
		if((mask & MASK_ERROR_CODE) == MASK_EMPTY) {
			error =  null;
		} else {
			boolean isPredefinedCode = PDataStream.readBoolean(is);
			int code = PDataStream.readInt(is);
			// The message is read only when its bit is set, and otherwise the error is created
			// with a null message.
			String message = ((mask & MASK_ERROR_MESSAGE) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
			error =  StatusErrorInternal.create(isPredefinedCode, code, message);
		}
		
		addingProperties =  ((mask & MASK_ADDING_PROPERTIES) == MASK_EMPTY) 
				? null : StorageUtility.read_String_Object(is);
			
		parentInitialUID =  ((mask & MASK_PARENT_INITIAL_UID) == MASK_EMPTY) 
				? null : PDataStream.readUTF(is).intern();
		childInitialUIDs = 	((mask & MASK_CHILD_INITIAL_UIDS) == MASK_EMPTY)
				? null : StorageUtility.read_StringList(is);
		
		if((mask & MASK_DCOS_SPI) == MASK_EMPTY) {
			dcosSpi = null;
		} else {
			// The array length comes from the stream. Each element is a pooled
			// ExternalizableDCOSpi that reads its own properties through the property pool and the
			// property manager.
			dcosSpi = new ExternalizableDCOSpi[PDataStream.readInt(is)];
			for(int i = 0; i < dcosSpi.length; i++) {
				dcosSpi[i] = poolManager.getExternalizableDCOSpiPool().get();
				dcosSpi[i].readObject(is, poolManager.getExternalizableDCOPropertySpiPool(), propertyManager);
			}
		}

		spiTags =  ((mask & MASK_SPI_TAGS) == MASK_EMPTY) ? null : StorageUtility.read_String_Set_NotEmpty(is);
		spiAttributes =  ((mask & MASK_SPI_ATTRIBUTES) == MASK_EMPTY) ? null : StorageUtility.read_PropertyArray_Object(propertyManager, is);
	}
}
