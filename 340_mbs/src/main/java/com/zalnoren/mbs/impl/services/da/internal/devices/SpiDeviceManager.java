package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Contract between the device manager and one SPI implementation for protocol adapters, device
 * adding and removing, and device class availability. Methods marked as outside the Monitor lock
 * are meant to be called without holding it; the begin and finish pair brackets every add or
 * remove for one adapter name.
 */
public interface SpiDeviceManager {

  /**
   * Sets the core manager for the Device resources.
   * 
   * @param deviceManager the core manager for the Device resources.
   * 
   */
  public void setDeviceManager(DeviceManager deviceManager);

  /**
   * Opens all Protocol Adapter internals for initialized SPI's.
   * 
   * @param asyncAvailabilityTimeout the timeout (in milliseconds) for the
   *        asynchronous
   * availability of a Protocol Adapter.
   * 
   */
  public void openProtocolAdapters(long asyncAvailabilityTimeout);

  /**
   * Closes the SpiDeviceManager object.
   * 
   */
  public void close();

  /**
   * Closes the device internal spi parts of the DACO objects. This is an
   * operation which is outside of the Monitor locks.
   */
  public void closeInternal();

  /**
   * Loads a HomeDeviceSpiInternal objects from database or restore.
   * 
   * @param adapterName the name of the Protocol Adapter to which the device
   *        belongs
   * to.
   * 
   * @return the restored HomeDeviceSpiInternal object.
   */
  public HomeDeviceSpiInternal loadDevice(String adapterName);

  /**
   * Collects the internals for the Protocol Adapters into the specified table.
   * 
   * @param adapterInternals the table with collected internals for the Protocol
   * Adapters.
   * 
   */
  public void getAdapterInternals(HashSet<AdapterInternal> adapterInternals);

  /**
   * Gets the Protocol Adapter internal object for the specified Protocol
   * Adapter
   * name. If the internal object is not created waits until it is ready to
   * use.
   * 
   * @param adapterName the name of the Protocol Adapter.
   * 
   * @return the Protocol Adapter internal object for the specified Protocol
   * Adapter
   * name.
   * 
   */
  public AdapterInternal getAdapterInternalBlocking(String adapterName);

  /**
   * Gets the internal object for the specified Protocol Adapter name.
   * 
   * @param adapterName the name of the Protocol Adapter.
   * 
   * @return the Protocol Adapter internal object for the specified Protocol
   * Adapter
   * name.
   * 
   */
  public AdapterInternal getAdapterInternal(String adapterName);

  /**
   * Checks for a Protocol Adapter instance with a specified name.
   * 
   * @param adapterName the name of the Protocol Adapter.
   * 
   * @return true if a Protocol Adapter instance has been found, false otherwise.
   * 
   */
  public boolean hasProtocolAdapter(String adapterName);

  /**
   * Synchronization upon adding or remove a Home Device in a Protocol Adapter
   * from
   * the Protocol Adapter or updating a Map with parent devices.
   * 
   * @param adapterName the name of the Protocol Adapter.
   * 
   */
  public void addingRemovingDeviceBegin(String adapterName);

  /**
   * Synchronization end upon adding or remove a Home Device in a Protocol
   * Adapter
   * from the Protocol Adapter or updating a Map with parent devices.
   * 
   * @param adapterName the name of the Protocol Adapter.
   */
  public void addingRemovingDeviceFinish(String adapterName);

  /**
   * Adds a Home Device in a Protocol Adapter.
   * 
   * @param adapter the Protocol Adapter internal object to which the device
   *        should be added.
   * @param deviceSpiUID the UID of the SPI device which is added.
   * @param itemsMap the map with all item classes and their corresponding twins.
   * @param deviceProperties the properties for the device instance to be added.
   * 
   * @return the operation info for the current Device creation.
   */
  public OperationAddSpi addHomeDevice(AdapterInternal adapter, String deviceSpiUID, HashMap<String, ?> deviceProperties, Map<String, ?> itemsMap);

  /**
   * Prepares various information for the passed DeviceCreateDataInternal object.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   */
  public void prepareDeviceAdding(OperationAddSpi operationAddSpi, String adapterName, Map<String, DeviceItemDescriptorCreateData> itemDescriptorData);

  /**
   * To verify the validity of DeviceCreateDataInternal object. This is an
   * operation which is outside of the Monitor lock.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   */
  public void deviceAddingInitialChecks(OperationAddSpi operationAddSpi);

  /**
   * To get the DACO objects belonging to the device.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   */
  public void deviceAddingGetExistingDevice(OperationAddSpi operationAddSpi, boolean isDelayedAdding, boolean persDeviceAllowed);

  /**
   * Acts when a new Home Device is added in a Protocol Adapter. This is an
   * operation
   * outside of the Monitor lock.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   * 
   */
  public void deviceAdded(OperationAddSpi operationAddSpi, HashMap<String, Object> op, ArrayList<Event> events, boolean deviceNew, boolean deviceRestored, boolean isParentDevice, boolean isDelayedAdding);

  /**
   * Handles a failed adding of a Home Device.
   * 
   * @param device in case there is a serious error he tries to remove this
   *        device.
   * @param operationAddSpi the operation info for the current Device creation.
   */
  public void deviceAddedFailed(HomeDeviceInternal device, OperationAddSpi operationAddSpi, boolean isSame);

  /**
   * Executes the needed operations after the installation of a Home Device if it
   * has
   * been added to a Protocol Adapter.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   */
  public void deviceAddedFinished(OperationAddSpi operationAddSpi);

  /**
   * Removes a Home Device from a Protocol Adapter.
   * 
   * @param operationAddSpi the operation info for the current Device creation.
   * 
   */
  public void removeDeviceFromAdapter(OperationAddSpi operationAddSpi, boolean deviceNew, Throwable ex);

  /**
   * Initialization added Home Devices and their parents Home Devices to the
   * corresponding event objects and their add results.
   * 
   * @param parentDevices the array of parent Home Devices.
   * @param interestingDevices the parent Home Device indexes interesting for the
   *        event.
   * @param deviceSpiUID the UID of the SPI Device which is added.
   * @param itemsMap the items of the devices.
   * @param devices the array of Home Devices which is added.
   * @param addResults flag for result adding devices.
   */
  public void parentChildDevicesAddedPrepare(HomeDeviceSpiInternal[] parentDevices, int[] interestingDevices, String deviceSpiUID, byte[] itemsMap, HomeDeviceSpiInternal[] devices, boolean[] addResults);

  /**
   * Finish adding Home Devices and their parents Home Devices to the
   * corresponding event objects and their execution results.
   * 
   * @param parentDevices the array of parent Home Devices for adding Home Devices.
   * @param devices the array of Home Devices which were added.
   * @param executionResults the result of Home Devices adding and the result of
   *        parent devices processing for Home Devices.
   * @param previousItems the previous items for devices.
   */
  public void parentChildDevicesAddedFinish(HomeDeviceSpiInternal[] parentDevices, HomeDeviceSpiInternal[] devices, boolean[] executionResults, byte[] previousItems);

  /**
   * Creates the removing list for the specified Home Device.
   * 
   * @param removingList the list in which newly removed Home Devices are added
   * @param parentDevice the Home Device for which the list is created
   * 
   */
  public void createRemoveDeviceList(DeviceRemovingList removingList, HomeDeviceSpiInternal parentDevice);

  /**
   * Initiates the removal of Home Devices.
   * 
   * @param operationRemove the operation info for the current Device removing.
   * @param device the removed Home Device internal object.
   * @param deviceSpiUID the SPI UID of the device of the Device removing.
   * @param excludeNonRemovable removing only the removable devices.
   * @param removeChildren yes to remove subordinate devices.
   * @param propertyName the name of the Parent or Owner property.
   * @param onParent flag checking if this device is on Parent or Owner property.
   * @param timeout the timeout in milliseconds within which the Home Device
   *        should be removed. It is 0 if there is no timeout.
   */
  public void removeHomeDeviceFromAdapter(OperationRemove operationRemove, HomeDeviceSpiInternal device, String deviceSpiUID, boolean excludeNonRemovable, boolean removeChildren, String propertyName, boolean onParent, int timeout);

  /**
   * Finishes the removal of a Home Device by removing it from the Protocol
   * Adapter
   * internal objects.
   * 
   * @param hdInternal the removed Home Device internal object.
   * @param deviceSpiUID the UID of the SPI Device which is removed.
   * @param removingData the removing data for the SPI Device.
   */
  public void deviceRemovedInternal(HomeDeviceSpiInternal hdInternal, String deviceSpiUID, DeviceSpiRemovingData removingData);

  /**
   * Cancels the removing of a device.
   */
  public void cancelRemoveHomeDeviceInternal(DeviceRemovingList rl, HomeDeviceSpiInternal hd, String name, boolean notify, String propName);

  /**
   * Initiates the search for Home Devices in a Protocol Adapter.
   * 
   * @param adapterInternal the Adapter internal object for which the search is
   *        initiated.
   * 
   */
  public void searchHomeDevicesSecure(AdapterInternal adapterInternal, Map<String, String> params, boolean searchRunning, int timeout);

  /**
   * Sets parent device for all children of this device.
   * 
   * @param parent the parent device for all children.
   */
  public void parentDeviceSpiDCOOnline(HomeDeviceSpiInternal parent);

  /**
   * Returns whether Packages need to load.
   * 
   * @return true to load deferred packages, false otherwise.
   */
  public boolean hasMissingDeviceClasses();

  /**
   * 
   * Load packages.
   * 
   * @param exportedPkgs export packages.
   * @param deviceClassLoader the ClassLoader for the Device Class which should
   *        be
   * loaded.
   */
  public void deviceClassesAvailable(String[] exportedPkgs, DeviceClassLoader deviceClassLoader);

  /**
   * Unloads packages.
   * 
   * @param deviceClasses the unloads packages.
   */
  public void deviceClassesUnavailable(ArrayList<String> deviceClasses);

  /**
   * Marks the specified device as accepted.
   * 
   * @param deviceSpiInternal the internal object for the device.
   */
  public void setDeviceSpiAccepted(HomeDeviceSpiInternal deviceSpiInternal);
}
