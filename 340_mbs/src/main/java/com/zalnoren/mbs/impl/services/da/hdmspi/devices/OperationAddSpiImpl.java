/*
 * Holds the state of one add operation as a mutable bag of values that other code fills in through
 * setters and reads back through getters; no method here performs the add itself. It carries the
 * adapter, the device being added with its parent, an existing device and an adding device, the
 * UIDs, per-class adding data, mapping create data and descriptive values such as name, vendor,
 * version, type, properties, tags and attributes. Boolean markers record which optional parts were
 * supplied, and those with no-argument setters can only be switched on. The missing-class flag is
 * copied from the existing device, so that device must be set first. Mapping data can be looked up
 * by target class name.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.Set;

/**
 * Implementation of the add operation.
 */
public class OperationAddSpiImpl implements OperationAddSpi {
    
	private AdapterSpiInternal adapterSpiInternal;
    private String adapterName;
    private HomeDeviceSpi deviceSpi;
    private HomeDeviceSpiImpl deviceSpiImpl;
    private HomeDeviceSpiImpl parentDeviceSpiImpl;
    private HomeDeviceSpiImpl existingDeviceSpiImpl;
    /**
     * Changed only through setHasExistingHomeDeviceSpi, which turns it on and never off, so it
     * records whether an existing device was marked, independent of whether existingDeviceSpiImpl
     * is non-null.
     */
    private boolean hasExistingHomeDeviceSpi;
    private HomeDeviceSpiImpl addingDeviceSpiImpl;
    /**
     * Same one-way marker as hasExistingHomeDeviceSpi, but for addingDeviceSpiImpl.
     */
    private boolean hasAddingHomeDeviceSpi;
    /**
     * Snapshot taken from the existing device by setHasAddingMissingDC; it does not follow later
     * changes of that device.
     */
    private boolean hasAddingMissingDC;
    private String spiUID;
    private String parentSpiUID;
    private String initialUID;
    private DeviceClassObjectSpiAddingDataImpl[] dcoSpiData;
    /**
     * One-way marker set by setMappingsInitialized; it stays false until then, independent of
     * whether mappingCreateDataInternal has been assigned.
     */
    private boolean hasMappingsInitialized;
    private MappingCreateDataInternal[] mappingCreateDataInternal;
    /**
     * Kept apart from the valid mapping array; the class-name lookups below search only
     * mappingCreateDataInternal and never this array.
     */
    private MappingCreateDataInternal[] invalidMappingCreateDataInternal;
    private String spiName;
    private String spiVendor;
    private String spiVersion;
    private String spiType;
    private DAPropertyArray<String> spiProperties;
    private Set<String> spiTags;
    private DAPropertyArray<Object> spiAttributes;
    /**
     * Stored and returned unchanged; no code here interprets its value.
     */
    private int mode;
    private boolean isAdded;
    
    public AdapterSpiInternal getAdapterInternal() {
        return adapterSpiInternal;
    }
    
    public void setAdapterSpiInternal(AdapterSpiInternal adapter) {
    	this.adapterSpiInternal = adapter;
    }
    
    public String getAdapterName() {
        return adapterName;
    }
    
    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }
    
    public HomeDeviceSpi getHomeDeviceSpi() {
        return deviceSpi;
    }
    
    public void setHomeDeviceSpi(HomeDeviceSpi deviceSpi) {
        this.deviceSpi = deviceSpi;
    }
    
    public HomeDeviceSpiImpl getHomeDeviceSpiInternal() {
        return deviceSpiImpl;
    }
    
    public void setHomeDeviceSpiImpl(HomeDeviceSpiImpl deviceSpiImpl) {
        this.deviceSpiImpl = deviceSpiImpl;
    }
    
    public HomeDeviceSpiImpl getParentDeviceSpiInternal() {
        return parentDeviceSpiImpl;
    }
    
    public void setParentDeviceSpiImpl(HomeDeviceSpiImpl parentDeviceSpiImpl) {
        this.parentDeviceSpiImpl = parentDeviceSpiImpl;
    }
    
    public HomeDeviceSpiImpl getExistingHomeDeviceSpiInternal() {
    	return existingDeviceSpiImpl;
    }
    
    public void setExistingHomeDeviceSpiImpl(HomeDeviceSpiImpl existingDeviceSpiImpl) {
    	this.existingDeviceSpiImpl = existingDeviceSpiImpl;
    }

    public boolean hasExistingDeviceSpiReference() {
    	return hasExistingHomeDeviceSpi;
    }

    /**
     * Takes no argument, so it can only turn the marker on; nothing here clears it, and a reused
     * object keeps the old value.
     */
    public void setHasExistingHomeDeviceSpi() {
    	this.hasExistingHomeDeviceSpi = true;
    }
    
    public HomeDeviceSpiImpl getAddingHomeDeviceSpiInternal() {
    	return addingDeviceSpiImpl;
    }
    
    public void setAddingHomeDeviceSpiImpl(HomeDeviceSpiImpl addingDeviceSpiImpl) {
    	this.addingDeviceSpiImpl = addingDeviceSpiImpl;
    }

    public boolean hasAddingDeviceSpiReference() {
    	return hasAddingHomeDeviceSpi;
    }

    public void setHasAddingHomeDeviceSpi() {
    	this.hasAddingHomeDeviceSpi = true;
    }
    
    public void setHasAddingMissingDC() {
    	// Precondition: setExistingHomeDeviceSpiImpl must have been called with a non-null device,
    	// otherwise this dereference throws NullPointerException. The value is read once, at this
    	// call.
    	hasAddingMissingDC = existingDeviceSpiImpl.hasMissingDC();
    }

    public boolean hasAddingMissingDC() {
    	return hasAddingMissingDC;
    }
    
    public String getSpiUID() {
        return spiUID;
    }
    
    public void setSpiUID(String spiUID) {
        this.spiUID = spiUID;
    }
    
    public String getParentSpiUID() {
        return parentSpiUID;
    }
    
    public void setParentSpiUID(String parentSpiUID) {
        this.parentSpiUID = parentSpiUID;
    }
    
    public String getInitialUID() {
        return initialUID;
    }
    
    public void setInitialUID(String initialUID) {
        this.initialUID = initialUID;
    }
    
    public DeviceClassObjectSpiAddingDataImpl[] getDCOSpiData() {
        return dcoSpiData;
    }
    
    public void setDCOSpiData(DeviceClassObjectSpiAddingDataImpl[] dcoSpiData) {
        this.dcoSpiData = dcoSpiData;
    }
    
    public boolean hasMappingsInitialized() {
    	return hasMappingsInitialized;
    }

    public void setMappingsInitialized() {
    	this.hasMappingsInitialized = true;
    }
    
    public MappingCreateDataInternal[] getMappingCreateDataInternal() {
        return mappingCreateDataInternal;
    }

    public void setMappingCreateDataInternal(
    		MappingCreateDataInternal[] mappingCreateDataInternal) {
        this.mappingCreateDataInternal = mappingCreateDataInternal;
    }
    
    public MappingCreateDataInternal[] getInvalidMappingCreateDataInternal() {
        return invalidMappingCreateDataInternal;
    }

    public void setInvalidMappingCreateDataInternal(
    		MappingCreateDataInternal[] mappingCreateDataInternal) {
        this.invalidMappingCreateDataInternal = mappingCreateDataInternal;
    }
    
    public MappingCreateDataInternal getMappingCreateDataInternal(DeviceClassObjectSpiInternal dcoSpiInternal) {
    	// Delegates with the object's device class name, so the result matches the String lookup
    	// for that name; dcoSpiInternal must not be null.
    	return getMappingCreateDataInternal(dcoSpiInternal.getDeviceClass());
	}
    
    public MappingCreateDataInternal getMappingCreateDataInternal(String deviceClass) {
    	// A null array means no mappings were set, so every lookup returns null instead of
    	// failing.
    	if (mappingCreateDataInternal == null) {
    		return null;
    	}
    	
    	// Scans from the last element to the first, so when several entries share a target class,
    	// the one with the highest index wins; for example, entries for "A" at 0 and 2 return the
    	// one at 2. Each element and its target class name must be non-null.
    	for (int i = mappingCreateDataInternal.length; i-- > 0 ;) {
    		if (mappingCreateDataInternal[i].getTargetClassName().equals(deviceClass)) {
    			return mappingCreateDataInternal[i];
    		}
    	}
    	// Reached when no entry's target class equals deviceClass, which includes an empty array.
    	return null;
	}
    
    public String getSpiName() {
        return spiName;
    }
    
    public void setSpiName(String spiName) {
        this.spiName = spiName;
    }
    
    public String getSpiVendor() {
        return spiVendor;
    }
    
    public void setSpiVendor(String spiVendor) {
        this.spiVendor = spiVendor;
    }
    
    public String getSpiVersion() {
        return spiVersion;
    }
    
    public void setSpiVersion(String spiVersion) {
        this.spiVersion = spiVersion;
    }
    
    public String getSpiType() {
        return spiType;
    }
    
    public void setSpiType(String spiType) {
        this.spiType = spiType;
    }
    
    public DAPropertyArray<String> getSpiProperties() {
        return spiProperties;
    }
    
    public void setSpiProperties(DAPropertyArray<String> spiProperties) {
        this.spiProperties = spiProperties;
    }
    
    public Set<String> getSpiTags() {
        return spiTags;
    }

    public void setSpiTags(Set<String> spiTags) {
        this.spiTags = spiTags;
    }
    
    public DAPropertyArray<Object> getSpiAttributes() {
        return spiAttributes;
    }
    
    public void setSpiAttributes(DAPropertyArray<Object> spiAttributes) {
        this.spiAttributes = spiAttributes;
    }
    
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
    
    public boolean isAdded() {
		return isAdded;
	}

	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}

}
