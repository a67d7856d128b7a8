/*
 * Handles the addition of a target device class object that a mapping provider derives from a
 * source device class object on the same home device. isNotPrepared decides whether the target
 * should be set up at all, createDCOSpiInternal asks the internal mapping manager to initialise
 * the target and remembers the outcome, and deviceClassObjectSpiAddingFinished disposes the target
 * through DASpiMappingManager when that outcome was false. addDCOSpiInternal caches the mapping
 * between source and target, reports the new object to the DeviceManager and decides whether
 * initializeDCO still has to refresh it.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.DASpiLog;
import com.zalnoren.mbs.impl.services.da.internal.devices.AbstractDeviceClassSpiAddedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;

public class TargetDeviceClassSpiAddedElement extends AbstractDeviceClassSpiAddedElement {

	/**
	 * Stays false until createDCOSpiInternal stores a true result, so if that call never ran or
	 * its initialisation failed, deviceClassObjectSpiAddingFinished disposes the target.
	 */
	private boolean isTargetInited = false;
	
	private DASpiMappingManager daSpiMappingManager;
	
	private SpiMappingManagerInternal spiMappingManagerInternal;
	
	private DeviceManager deviceManager;
	
	private MappingTargetImpl mappingTargetImpl;
	
	private MappingSourceImpl mappingSourceImpl;
	
	private DeviceClassObjectSpiInternal sourceDCOSpiInternal;
	
	private MappingProvider mappingProvider;
	
	public TargetDeviceClassSpiAddedElement(DASpiMappingManager daSpiMappingManager, SpiMappingManagerInternal spiMappingManagerInternal,
											DeviceManager deviceManager, HomeDeviceSpiInternal deviceSpiInternal, 
											DeviceClassObjectSpiInternal targetDCOSpiInternal, DeviceClassObjectSpiInternal sourceDCOSpiInternal,
											MappingProvider mappingProvider, MappingTargetImpl mappingTargetImpl,
											MappingSourceImpl mappingSourceImpl) {
		this.mappingProvider = mappingProvider;
		this.deviceManager = deviceManager;
		this.daSpiMappingManager = daSpiMappingManager;
		this.spiMappingManagerInternal = spiMappingManagerInternal;
		this.mappingTargetImpl = mappingTargetImpl;
		this.mappingSourceImpl = mappingSourceImpl;
		this.deviceSpiInternal = deviceSpiInternal;
		this.sourceDCOSpiInternal = sourceDCOSpiInternal;
		// The target object goes into the inherited dcoSpiInternal field and the home device into
		// the inherited deviceSpiInternal, which every method here reads; the source object is
		// held only in this class.
		this.dcoSpiInternal = targetDCOSpiInternal;
	}
	
	/**
	 * Returns true at the first failing check, in this order: the home device is invalidated, the
	 * source object is removed, the source has no real DCO SPI, or the mapping manager reports the
	 * home device as removed. The debug lines are written only when mapping debug is enabled; the
	 * result is the same either way.
	 */
	public boolean isNotPrepared() {
		String adapterName = deviceSpiInternal.getAdapterName();
		String sourceClass = sourceDCOSpiInternal.getDeviceClass();
		String targetClass = dcoSpiInternal.getDeviceClass();
		if (deviceSpiInternal.isInvalidated()) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' from protocol adapter '" +
									adapterName + "' has no HomeDeviceSpi reference. " +
									"Target device item with class name '" + targetClass + "' " +
									"will not be initialized when mapping provider is added");
			}
			return true;
		}
		if (sourceDCOSpiInternal.isRemoved()) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Source device item with class name '" + sourceClass + "' " +
									"of HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' from protocol adapter '" + adapterName + "' " +
									"is removed. Target device item with class name '" + targetClass + "' " +
									"will not be initialized when mapping provider is added");
			}
			return true;
		}
		if (!sourceDCOSpiInternal.hasRealDCOSpi()) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Source device item with class name '" + sourceClass + "' " +
									"of HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' from protocol adapter '" + adapterName + "' " +
									"has no real dco spi. Target device item with class name '" + targetClass + "' " +
									"will not be initialized when mapping provider is added");
			}
			return true;
		}
		if (spiMappingManagerInternal.isDeviceSpiInternalRemoved(deviceSpiInternal)) {
			if (DASpiLog.getDebugMapping()) {
				DASpiLog.debugMapping("Target device item witch class name '" + targetClass + "' " +
									"of HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' from protocol adapter '" + adapterName + "' " +
									"is removed. It will not be initialized when mapping provider is added");
			}
			return true;
		}
		return false;
	}
	
	public void createDCOSpiInternal() {
		isTargetInited = spiMappingManagerInternal.initTargetDCOImpl(deviceSpiInternal, dcoSpiInternal);
	}
	
	public void deviceClassObjectSpiAddingFinished() {
		// A successful initialisation keeps the target; only a false or missing result leads to
		// disposal below.
		if (isTargetInited) {
			return;
		}
		daSpiMappingManager.disposeTarget(dcoSpiInternal);
	}
	
	public void initializeDCO() {
		spiMappingManagerInternal.refreshInitialTargetDCO(dcoSpiInternal);
	}
	
	public void addDCOSpiInternal() {
		// The mapping is initialised and cached before the DeviceManager is told about the new
		// object.
		daSpiMappingManager.initAndCacheMapping(mappingProvider, mappingSourceImpl, mappingTargetImpl, dcoSpiInternal, sourceDCOSpiInternal);
		deviceManager.deviceClassObjectSpiAdded(dcoSpiInternal.getDeviceSpiInternal(), dcoSpiInternal.getDeviceClassObjectInternal());
		// Initialisation is still needed only when the target is not yet initialised while its
		// home device already is; a target on an initialised device gives true, a target on a
		// device that is not yet initialised gives false.
		hasToInitializeDCO = !dcoSpiInternal.isInitialized() && spiMappingManagerInternal.isDeviceSpiInternalInitialized(deviceSpiInternal);
	}

}
