/*
 * Holds a stored snapshot of one device class object and writes it to, or reads it from, a byte
 * stream. The snapshot covers its class, type, property holders, operation metadata, optional
 * mapping data, uid, name, tags, attributes and the isImplementFI flag. setDCO fills it from a
 * live DeviceClassObjectSpiImpl and takes one pooled property holder per property name.
 * writeObject writes the class string, then a bit mask of the parts that are present, then each
 * present part in a fixed order; readObject must consume exactly that order. The remaining methods
 * read or adjust the property map that either path has built.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.mapping.ExternalizableMappingDCOSpi;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.pool.ExternalizableDCOPropertySpiPool;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ExternalizableDCOSpi implements DeviceClassObjectSpi {
	
	/**
	 * Each bit marks one optional part as present in the stream, and readObject tests the same
	 * bits, so changing a value makes stored data unreadable. For example, with a type and a uid
	 * present the mask is 0x01 | 0x10 = 0x11.
	 */
	private static final int MASK_EMPTY = 0x00000000;
	private static final int MASK_TYPE = 0x00000001;
	private static final int MASK_PROPERTIES = 0x00000002;
	private static final int MASK_OPERATIONS = 0x00000004;
	private static final int MASK_MAPPING_DATA = 0x00000008;
	private static final int MASK_UID = 0x00000010;
	private static final int MASK_NAME = 0x00000020;
	private static final int MASK_TAGS = 0x00000040;
	private static final int MASK_ATTRIBUTES = 0x00000080;
	
	
	private String dc;
	
	private String type;
	
	private String[] propertyNames;
	private String[] operationNames;
	
	/**
	 * Keyed by property name and built alongside propertyNames; both are null when the object has
	 * no properties.
	 */
	private HashMap<String, ExternalizableDCOPropertySpi> properties;
	private HashMap<String, Map<String, String>> operations;
	
	/**
	 * Filled only by setMappingInfo or readObject; setDCO leaves it as it is.
	 */
	private ExternalizableMappingDCOSpi mappingDCOSpiData;
	
	private String uid;
	private String name;
	private Set<String> tags;
	private DAPropertyArray<Object> attributes;
	private boolean isImplementFI;
	
	/**
	 * isImplementFI keeps its value here, but both setDCO and readObject overwrite it.
	 */
	public void clear() {
		this.dc = null;
		this.type = null;
		this.propertyNames = null;
		this.operationNames = null;
		this.properties = null;
		this.operations = null;
		this.mappingDCOSpiData = null;
		this.uid = null;
		this.name = null;
		this.tags = null;
		this.attributes = null;
	}
	
	public void setMappingInfo(String mappingUID, Map<String, String> mappingConfig, String mappingSourceDeviceClass) {
		this.mappingDCOSpiData = new ExternalizableMappingDCOSpi(mappingUID, mappingConfig, mappingSourceDeviceClass);
	}
		
	public void setDCO(
			  String initialUID, DeviceClassObjectSpiImpl dcoSpiImpl
			, HDMSpiStorage storage, String spiUID, String adapterName, 
			ExternalizableDCOPropertySpiPool pool) {
		
		this.dc = dcoSpiImpl.getDeviceClass();
		this.type = dcoSpiImpl.getType();
		
		this.propertyNames = dcoSpiImpl.getPropertyNames();
		// An empty name array is turned into null so that getMask leaves out MASK_PROPERTIES and
		// getPropertyNames returns null rather than an empty array.
		if(this.propertyNames == null || this.propertyNames.length == 0) {
			this.propertyNames = null;
			this.properties = null;
		}
		else {
			DeviceClassObjectSpiCache cache = dcoSpiImpl.getCache();
			ArrayList<CacheProperty> cacheProperties = (cache == null) 
											? null 
											: cache.getCacheProperties();
			int cacheSize = (cacheProperties == null)
									? 0 : cacheProperties.size();
			this.properties = new HashMap<String, ExternalizableDCOPropertySpi>(this.propertyNames.length, 1);
			// ic walks the cache list in step with the names, and an entry is used only when its
			// name equals the current property name. With names [a,b,c] and cache [a,c], a matches
			// (ic=1), b does not match c and gets null, and c then matches. The cache list is
			// therefore expected in the same order as the names.
			int ic = 0;
			for(int i = 0; i < this.propertyNames.length; i++) {
				CacheProperty cacheProperty = null;
				if(ic < cacheSize) {
					cacheProperty = cacheProperties.get(ic);
					if(this.propertyNames[i].equals(cacheProperty.getName())) {
						ic++;
					} else {
						cacheProperty = null;
					}
				}
				// Every name gets a pooled holder, including names without a cache entry.
				ExternalizableDCOPropertySpi extDCOProperty = pool.get();
				extDCOProperty.setDCOProperty(initialUID, dcoSpiImpl, this.propertyNames[i], 
						cacheProperty, storage, spiUID, adapterName);
				this.properties.put(this.propertyNames[i], extDCOProperty);
			}
		}
		
		this.operationNames = dcoSpiImpl.getOperationNames();
		if(this.operationNames == null || this.operationNames.length == 0) {
			this.operationNames = null;
			this.operations = null;
		}
		else {
			this.operations = new HashMap<String, Map<String,String>>(this.operationNames.length, 1);
			// Iterating from the end does not affect the result, because the entries go into a
			// map.
			for(int i = operationNames.length; i-- > 0;) {
				this.operations.put(this.operationNames[i], dcoSpiImpl.getOperationMetaDataInternal(this.operationNames[i], false));
			}
		}
		this.uid = dcoSpiImpl.getUID();
		this.name = dcoSpiImpl.getName();
		this.tags = dcoSpiImpl.getTags();
		this.attributes = dcoSpiImpl.getAttributes();
		this.isImplementFI = dcoSpiImpl.isImplementFI();
	}
	
	/**
	 * tags and attributes count as present only when non-empty; every other part only needs to be
	 * non-null.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		if(this.type != null) {
			mask |= MASK_TYPE;
		}
		if(this.properties != null) {
			mask |= MASK_PROPERTIES;
		}
		if(this.operations != null) {
			mask |= MASK_OPERATIONS;
		}
		if(this.mappingDCOSpiData != null) {
			mask |= MASK_MAPPING_DATA;
		}
		if(this.uid != null) {
			mask |= MASK_UID;
		}
		if(this.name != null) {
			mask |= MASK_NAME;
		}
		if(tags != null && tags.size() > 0) {
			mask |= MASK_TAGS;
		}
		if(attributes != null && attributes.size() > 0) {
			mask |= MASK_ATTRIBUTES;
		}
		return mask;
	}
	
	/**
	 * The stream layout is dc, mask, then the type, properties, operations, mapping, uid, name,
	 * tags and attributes that are present, then the flag. readObject relies on this order.
	 */
	public void writeObject(OutputStream os, String spiUID, String adapterName) throws Exception {
		int mask = getMask();
		PDataStream.writeUTF(this.dc, os);
		PDataStream.writeInt(mask, os);
		if((mask & MASK_TYPE) == MASK_TYPE) {
			PDataStream.writeUTF(this.type, os);
		}
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// Each name is followed by a boolean that says whether a holder exists, and the holder
			// then writes itself with the spi, class and property context.
			PDataStream.writeInt(this.propertyNames.length, os);
			for(int i = 0; i < this.propertyNames.length; i++) {
				ExternalizableDCOPropertySpi dcoProperty = this.properties.get(this.propertyNames[i]);
				PDataStream.writeUTF(this.propertyNames[i], os);
				if(dcoProperty != null) {
					PDataStream.writeBoolean(true, os);
					dcoProperty.writeObject(os, spiUID, this.dc, this.propertyNames[i], adapterName);
				} else {
					PDataStream.writeBoolean(false, os);
				}
			}
		}
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			PDataStream.writeInt(this.operationNames.length, os);
			for(int i = 0; i < this.operationNames.length; i++) {
				PDataStream.writeUTF(this.operationNames[i], os);
				StorageUtility.write_String_String(this.operations.get(this.operationNames[i]), os, 
						5, spiUID, this.dc, this.operationNames[i], adapterName);
			}
		}
		if((mask & MASK_MAPPING_DATA) == MASK_MAPPING_DATA) {
			this.mappingDCOSpiData.writeObject(os);
		}
		if((mask & MASK_UID) == MASK_UID) {
			PDataStream.writeUTF(this.uid, os);
		}
		if((mask & MASK_NAME) == MASK_NAME) {
			PDataStream.writeUTF(this.name, os);
		}
		if((mask & MASK_TAGS) == MASK_TAGS) {
			StorageUtility.write_String_Set_NotEmpty(tags, os);
		}
		if((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
			StorageUtility.write_PropertyArray_Object(attributes, os);
		}
		// The flag is written last and without a mask bit, so it is always present.
		PDataStream.writeBoolean(this.isImplementFI, os);
	}
	
	/**
	 * Strings are interned. Fields whose bit is unset are left as they were, so a reused instance
	 * gets null for them only if clear ran before.
	 */
	public void readObject(InputStream is, ExternalizableDCOPropertySpiPool pool, DAPropertyManager propertyManager) throws Exception {
		this.dc = PDataStream.readUTF(is).intern();
		int mask = PDataStream.readInt(is);
		
		if((mask & MASK_TYPE) == MASK_TYPE) {
			this.type = PDataStream.readUTF(is).intern();
		}
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			int size = PDataStream.readInt(is);
			this.propertyNames = new String[size];
			this.properties = new HashMap<String, ExternalizableDCOPropertySpi>(size, 1);
			for(int i = 0; i < size; i++) {
				this.propertyNames[i] = PDataStream.readUTF(is).intern();
				// A pooled holder is stored even when the boolean is false, so after reading,
				// every name maps to a holder.
				ExternalizableDCOPropertySpi extDCOProperty = pool.get();
				if(PDataStream.readBoolean(is)) {
					extDCOProperty.readObject(is);
				}
				this.properties.put(this.propertyNames[i], extDCOProperty);
			}
		}
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			int size = PDataStream.readInt(is);
			this.operationNames = new String[size];
			this.operations = new HashMap<String, Map<String,String>>(size, 1);
			for(int i = 0; i < size; i++) {
				this.operationNames[i] = PDataStream.readUTF(is).intern();
				this.operations.put(this.operationNames[i], 
						StorageUtility.read_String_String(is));
			}
		}
		if((mask & MASK_MAPPING_DATA) == MASK_MAPPING_DATA) {
			this.mappingDCOSpiData = new ExternalizableMappingDCOSpi();
			this.mappingDCOSpiData.readObject(is);
		}
		if((mask & MASK_UID) == MASK_UID) {
			this.uid = PDataStream.readUTF(is).intern();
		}
		if((mask & MASK_NAME) == MASK_NAME) {
			this.name = PDataStream.readUTF(is).intern();
		}
		if((mask & MASK_TAGS) == MASK_TAGS) {
			this.tags = StorageUtility.read_String_Set_NotEmpty(is);
		}
		if((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
			this.attributes = StorageUtility.read_PropertyArray_Object(propertyManager, is);
		}
		this.isImplementFI = PDataStream.readBoolean(is);
	}
	
	public String getDeviceClass() {
		return this.dc;
	}
	
	public String[] getPropertyNames() {
		return this.propertyNames;
	}
	
	public String[] getOperationNames() {
		return this.operationNames;
	}

	/**
	 * Assumes a known property name: an unknown name, or no properties at all, leads to a
	 * NullPointerException.
	 */
	public long getDefaultPollingInterval(String propertyName) {
		return this.properties.get(propertyName).getPollingInterval();
	}

	/**
	 * Returns the meta data for the specified property.
	 * @param propertyName - the property name
	 * @return the property meta data
	 */
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		return this.properties.get(propertyName).getMetaData();
	}
	
	public Map<String, String> getOperationMetaData(String operationName) {
		return this.operations.get(operationName);
	}
	
	
	
	public String getType() {
		return this.type;
	}
	
	public ExternalizableMappingDCOSpi getMappingExtDCOSpiInternal() {
		return this.mappingDCOSpiData;
	}
	public String getUID() {
		return this.uid;
	}
	public String getName() {
		return this.name;
	}
	public Set<String> getTags() {
		return tags;
	}
	
	public DAPropertyArray<Object> getAttributes() {
		return attributes;
	}
	
	public boolean isImplementFI() {
		return this.isImplementFI;
	}
	
	/**
	 * Returns null for an unknown name, for an object without properties, or for a holder that is
	 * not marked as a cache property.
	 */
	public ExternalizableDCOPropertySpi getCacheProperty(String propertyName) {
		ExternalizableDCOPropertySpi property = (this.properties == null) ? null :this.properties.get(propertyName);
		return ((property == null) || !property.isCacheProperty()) ? null : property;
	}
	
	/**
	 * Applies to every property holder, not only to the cache properties that
	 * setUserPollingInterval touches.
	 */
	public void removeUserPollingIntervals() {
		if(this.properties == null) {
			return;
		}
		for (ExternalizableDCOPropertySpi externalizableDCOPropertySpi : this.properties.values()) {
			externalizableDCOPropertySpi.removeUserPollingInterval();
		}
	}
	
	public boolean setUserPollingInterval(long pollingInterval) {
		if(this.properties == null) {
			return false;
		}
		boolean isChanged = false;
		// The non-short-circuit |= makes sure every cache property is updated, and the result is
		// true if any one of them reports a change.
		for(ExternalizableDCOPropertySpi property : this.properties.values()) {
			if(property.isCacheProperty()) {
				isChanged |= property.setUserPollingInterval(pollingInterval);
			}
		}
		return isChanged;
	}

	/**
	 * Only properties with a non-null value are copied into dcoProperties, each one under this
	 * object's device class and its own property name.
	 */
	public void putProperties(DeviceClassDataManagerCore dcDataManager, Map<String, Object> dcoProperties) {
		if(this.properties == null) {
			return;
		}
		for(Map.Entry<String, ExternalizableDCOPropertySpi> entry : this.properties.entrySet()) {
			ExternalizableDCOPropertySpi prop = entry.getValue();
			if(prop.getValue() != null) {
				Utility.putDCOProperty(dcDataManager, dcoProperties, dc, entry.getKey(), prop.getValue());
			}
		}
		
	}

}
