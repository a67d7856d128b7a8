package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Hook interface through which device core events (adapter changes, device add, re-add, remove,
 * property and status changes, DCO lifecycle) reach the API-side device manager.
 */
public interface ApiDeviceManager {
    
    /**
     * Set Device Manager instance
     * 
     * @param deviceManager
     *            to set
     */
    public void setDeviceManager(final DeviceManager deviceManager);
    
    /**
     * Close, destroy all internal data, clear
     */
    public void close();
    
    /**
     * Close internal data
     */
    public void closeInternal();
    
    // ////////////////
    // DEVICES
    
    /**
     * Protocol Adapter Added - device loader called
     * 
     * @param adapterName
     *            of the added protocol adapter
     * @param adapter
     *            for which protocol adapter was added
     */
    public void protocolAdapterAdded(final String adapterName,
            final AdapterInternal adapter);
    
    /**
     * Protocol Adapter Removed - device loader called
     * 
     * @param adapterName
     *            of protocol adapter
     */
    public void protocolAdapterRemoved(final String adapterName);
    
    /**
     * Device SPI loaded and added to Device Core to its specific List -> Spi
     * Loader
     * 
     * @param deviceSpi
     * @param device
     */
    public void deviceLoaded(final HomeDeviceInternal device, final HomeDeviceSpiInternal deviceSpi);
    
    /**
     * Device Name Changed - device changed
     * 
     * @param hook
     * @param device
     * @param oldName
     * @param name
     */
    public void deviceNameChanged(final HomeDevicePropertyChange<String> hook,
            final HomeDeviceInternal device, final String oldName, final String name);
    
    /*
     * Device Vendor Changed - device changed
     * 
     * @param device
     * @param oldVendor
     * @param vendor
     */
    public void deviceVendorChanged(final HomeDeviceInternal device, final String oldVendor,
            final String vendor);
    
    /**
     * Device Version Changed - device changed
     * 
     * @param device
     * @param oldVersion
     * @param version
     */
    public void deviceVersionChanged(final HomeDeviceInternal device, final String oldVersion,
            final String version);
    
    /**
     * Device Type Changed - device changed
     * 
     * @param device
     * @param oldType
     * @param type
     */
    public void deviceTypeChanged(final HomeDeviceInternal device, final String oldType,
            final String type);
    
    /**
     * Device Status Changed - device changed
     * 
     * @param device
     * @param status
     * @param fireEvents
     *            if status is different from old
     * @return result of the status change
     */
    public boolean deviceMainStatusChanged(final HomeDeviceInternal device,
            final StatusInternal status, final boolean fireEvents);
    
    /**
     * Device SPI Status Changed
     * 
     * @param device
     * @param status
     */
    public void deviceSpiStatusChanged(final HomeDeviceInternal device,
            final StatusInternal status);
    
    /**
     * Update device status
     * 
     * @param spi
     *            to push status to
     */
    public void updateDeviceStatus(final HomeDeviceSpiInternal spi);
    
    /**
     * Send Events
     * 
     * @param events
     */
    public void sendEvents(final ArrayList<Event> events);
    
    /**
     * Validate device properties
     * 
     * @param deviceSPI
     * @param properties
     */
    public void validateProperties(final HomeDeviceSpiInternal deviceSPI,
            final HashMap<String, String> properties);
    
    /**
     * Device SPI Properties changed
     * 
     * @param device
     * @param oldProperties
     * @param properties
     */
    public void deviceSpiPropertiesChanged(final HomeDeviceInternal device,
            final DAPropertyArray<String> oldProperties, final DAPropertyArray<String> properties);
    
    /**
     * Device API Additional Property changed
     * 
     * @param device
     * @param name
     * @param value
     */
    public void deviceApiAdditionalPropertyChanged(final HomeDeviceInternal device,
            final String name, final String value);
    
    /**
     * Device SPI Additional Properties changed
     * 
     * @param device
     * @param oldProperties
     * @param properties
     */
    public void deviceApiAdditionalPropertiesChanged(final HomeDeviceInternal device,
            final DAPropertyArray<String> oldProperties, final DAPropertyArray<String> properties);
    
    // /////////////////
    // DEVICE ADDING
    
    /**
     * Get Operation Create Manual - specific API data
     * 
     * @param operation
     * @return specific API data
     */
    public <D extends HomeDeviceDescriptorInternal> Object getOperationCreateManualApiData(
            final OperationCreateManual<D> operation);
    
    /**
     * Check Operation Create Manual - specific API data
     * 
     * @param apiData
     */
    public void checkOperationCreateManualApiData(final Object apiData);
    
    /**
     * Get Operation Create Auto - specific API data
     * 
     * @param operationApiDataObj
     *            of Operation Create Manual
     * @param deviceSpi
     *            to add
     * @param operationAddingSpiDevice
     * @param operationAddSpi
     * @param isAuto
     * @return specific API data
     */
    public Object getOperationCreateAutoApiData(final Object operationApiDataObj,
            final HomeDeviceSpiInternal deviceSpi,
            final OperationAddingSpiDevice operationAddingSpiDevice,
            final OperationAddSpi operationAddSpi, final boolean isAuto);
    
    /**
     * Is Operation Create Auto - specific API data incorrect
     * 
     * @param apiData
     * @return incorrect
     */
    public boolean isIncorrectOperationCreateAutoApiData(final Object apiData);
    
    /**
     * Device Added - device added to Device Manager
     * 
     * @param operation
     * @param device
     * @param deviceSpi
     * @param apiData
     *            of Operation Create Auto
     * @param isAuto
     */
    public <D extends HomeDeviceDescriptorInternal> void deviceAdded(
            final OperationCreateManual<D> operation, final HomeDeviceInternal device,
            final HomeDeviceSpiInternal deviceSpi, final Object apiData, final boolean isAuto);
    
    /**
     * Device Added - device added to Protocol Adapter
     * 
     * @param deviceSpi
     * @param device
     * @param apiData
     *            of Operation Create Auto
     * @param isAuto
     */
    public void deviceAdded(final HomeDeviceInternal device, final HomeDeviceSpiInternal deviceSpi,
            final Object apiData, final boolean isAuto);
    
    /**
     * Device Added to Device FIM Core
     * 
     * @param device
     * @param unregister
     *            if true
     * @param startInitDeviceClassObjects
     *            if true
     * @param addToDAFIOSGi
     *            services if true
     */
    public void deviceAdded(final HomeDeviceInternal device, final boolean unregister,
            final boolean startInitDeviceClassObjects, final boolean addToDAFIOSGi);
    
    /**
     * Remove Device Adding
     * 
     * @param device
     */
    public void removeDeviceAdding(final HomeDeviceInternal device);
    
    // //////////////
    // DEVICE READDING
    
    /**
     * Device SPI Re-added hook called to Device Core if unloaded exists
     * 
     * @param deviceSpi
     * @param deviceSpis
     * @param indexes
     * @param operationsAddSpiTmp
     * @return if device was re-added
     */
    public boolean hookDeviceReAdded(final HomeDeviceSpiInternal deviceSpi,
            final HomeDeviceSpiInternal[] deviceSpis, final int[] indexes,
            final HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationsAddSpiTmp);
    
    /**
     * Device Re-added to Device FIM Core
     * 
     * @param device
     * @param isUnpublished
     * @param isNewDCOs
     */
    public void deviceReAdded(final HomeDeviceInternal device, final boolean isUnpublished,
            final boolean isNewDCOs);
    
    /**
     * Set Adding Device SPI
     * 
     * @param device
     */
    public void setAddingDeviceSpi(final HomeDeviceInternal device);
    
    // /////////////////////
    // DEVICE REMOVE
    
    /**
     * Device is Removed from Device Manager, Protocol Adapter or Device FIM
     * Core
     * 
     * @param operation
     * @param device
     * @param unregister
     */
    public void deviceRemovedInternal(final OperationRemove operation, final HomeDeviceInternal device,
            final boolean unregister);
    
    /**
     * Remove API data
     * 
     * @param operation
     * @param removingData
     * @param device
     * @return if removed
     */
    public boolean removeApiData(final OperationRemove operation,
            final DeviceSpiRemovingData removingData, final HomeDeviceInternal device);
    
    // ///////////////////////
    // DEVICE CLASS OBJECT SPI
    
    /**
     * Check if Device Class Object SPI is Acceptable
     * 
     * @param dcoSpi
     * @return is Acceptable
     */
    public boolean isDCOSpiAcceptable(final DeviceClassObjectSpiInternal dcoSpi);
    
    /**
     * Device Class Object Added
     * 
     * @param device
     * @param dco
     * @param apiData
     * @param element
     * @param isAuto
     * @param events
     *            to collect added events
     * @param checkWriteOperations
     * @param fireEvents
     *            if added
     */
    public void deviceClassObjectAdded(final HomeDeviceInternal device,
            final DeviceClassObjectInternal dco, final Object apiData,
            final DeviceClassObjectSpiAddedElement element, final boolean isAuto,
            final ArrayList<Event> events, final boolean checkWriteOperations,
            final boolean fireEvents);
    
    /**
     * Device Class Object Updated
     * 
     * @param dco
     * @param isSpiChanged
     * @param events
     *            to collect updated events
     * @param fireEvents
     *            if updated
     */
    public void deviceClassObjectUpdated(final DeviceClassObjectInternal dco,
            final boolean isSpiChanged, final ArrayList<Event> events, final boolean fireEvents);
    
    /**
     * Device Class Object Removed
     * 
     * @param device
     * @param dcoSpi
     * @param isSpiRemoved
     * @param events
     *            to collect removed events
     * @param checkWriteOperations
     * @param fireEvents
     *            if removed
     */
    public void deviceClassObjectRemoved(final HomeDeviceInternal device,
            final DeviceClassObjectSpiInternal dcoSpi, final boolean isSpiRemoved,
            final ArrayList<Event> events, final boolean checkWriteOperations,
            final boolean fireEvents);
    
    /**
     * Device Class Object SPI Added - to existing Device Class Object
     * 
     * @param deviceSpi
     * @param dco
     */
    public void deviceClassObjectSpiAdded(final HomeDeviceSpiInternal deviceSpi,
            final DeviceClassObjectInternal dco);
    
    // ////////////////////////
    // DEVICE CLASS OBJECT PROPERTY
    
    /**
     * Device Class Object Property Value changed
     * 
     * @param dco
     * @param propertyName
     * @param oldValue
     * @param value
     * @param isValueAttribute
     * @param isRemove
     */
    public void dcoPropertyChanged(final DeviceClassObjectInternal dco, final String propertyName,
            final Object oldValue, final Object value, final boolean isValueAttribute,
            final boolean isRemove);
    
    // ///////////////////////
    // DEVICE CLASS OBJECT SPI PROPERTY
    
    /**
     * Modify DCO SPI Hook - modify DCO Property
     * 
     * @param dco
     * @param name
     * @param value
     * @return modified value
     */
    public Object modifyPropertyHook(DeviceClassObjectInternal dco, String name, Object value);
    
    /**
     * Remove DCO Modify Hooks
     * 
     * @param dco
     */
    public void removeDCOModifyHooks(final DeviceClassObjectInternal dco);
    
    /**
     * Get Property Value from Device Class Object SPI
     * 
     * @param dcoSpi
     * @param name
     * @return property value from Device Class Object SPI
     */
    public Object getDCOSpiValue(DeviceClassObjectSpiInternal dcoSpi, String name) throws Throwable;
    
    /**
     * Set Property Value to Device Class Object SPI
     * 
     * @param dcoSpi
     * @param name
     * @param value
     */
    public void setDCOSpiValue(DeviceClassObjectSpiInternal dcoSpi, String name, Object value)
            throws Throwable;
    
    /**
     * 
     * Invoke Operation to Device Class Object SPI
     * 
     * @param dcoSpi
     * @param name
     *            of operation
     * @param arguments
     * @return operation result
     */
    public Object invokeDCOSpiOperation(DeviceClassObjectSpiInternal dcoSpi, String name,
            Object[] arguments) throws Throwable;
    
    // ////////////////////
    // INVALIDATE
    
    /**
     * Invalidate Device
     * 
     * @param device
     */
    public void invalidateDevice(final HomeDeviceInternal device);
    
    /**
     * Invalidate Device Class Object
     * 
     * @param dco
     */
    public void invalidateDCO(final DeviceClassObjectInternal dco);
    
    // //////////////////
    // DCO INITIALIZATION
    
    /**
     * Device Class Object Initialized
     * 
     * @param dco
     */
    public void dcoInitialized(final DeviceClassObjectInternal dco);
    
    /**
     * Device Class Objects Initialized
     * 
     * @param device
     */
    public void dcosInitialized(final HomeDeviceInternal device);
    
    /**
     * Device Configured - add to hook
     * 
     * @param device
     * @param operation
     */
    public void deviceConfiguredAddToHook(final HomeDeviceInternal device, final OperationAccept operation);
    
    // /////////////////////////
    // SYSTEM
    
    /**
     * Getter of device internals
     * 
     * @return device internals
     */
    public Set<HomeDeviceInternal> getDeviceInternals();
}
