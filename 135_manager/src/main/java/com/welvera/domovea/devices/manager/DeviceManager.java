package com.welvera.domovea.devices.manager;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.constants.DeviceManagerConstants;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.devices.services.AdapterConfigurationService;
import com.welvera.domovea.utils.services.FunctionalItemDuplicator;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

@Item
@Name(DeviceManagerConstants.DEVICE_MANAGER_NAME)
@Description("Create and manage public device representations")
@Version("1.0.2")
@SwaggerUID(value = DeviceManagerConstants.DEVICE_MANAGER_UID, prefixOperationId = "deviceManager")
public interface DeviceManager extends FunctionalItem, ResettableService, FunctionalItemDuplicator<CommonDeviceFunctional> {

	/** Property for the knxGroupAddressList */
	@Property(access = "RE")
	@Description("List of all knx addresses contained in Project")
	public static final String PROPERTY_KNX_GROUP_ADDRESS_LIST = "knxGroupAddressList";

	/**
	 * Read side of the read-only knxGroupAddressList property; the property constant above must
	 * match this getter's value.
	 */
	@Getter(DeviceManager.PROPERTY_KNX_GROUP_ADDRESS_LIST)
	@Description("Gets all addresses found in KNX Project after import")
	public List<ImportKnxGroupAddressBean> getKnxGroupAddressList();

	/**
	 * Not annotated, so it stays local to Java callers and is never exposed as an operation.
	 */
	public void setKnxGroupAddressList(List<ImportKnxGroupAddressBean> knxGroupAddressList);

	/**
	 * Adds to the current list, unlike setKnxGroupAddressList, which replaces it.
	 */
	public void addKnxGroupAddressList(List<ImportKnxGroupAddressBean> knxGroupAddressList);
	
	/**
	 * Drops every KNX group address entry tied to the given device UID, for use when that device
	 * is removed.
	 */
	public void removeKnxGroupAddressesForDeviceUID(String deviceUid);

	/**
	 * Change the name of DeviceUid in knxGroupAddressList
	 * 
	 * @param deviceUid
	 * @param oldName
	 * @param newName
	 */
	void changeDeviceNameKnxGroupAddressList(String deviceUid, String oldName, String newName);

	/**
	 * Create a device
	 * 
	 * @param adapter
	 *            the adapter type, for example: 'knx', 'camera', ...
	 * @param deviceType
	 *            the device type
	 * @param parameters
	 *            a map of optional parameters, such as 'name', 'vendor', ...
	 * @return the device created
	 */
	@Operation
	@Description("createDevice")
	public CommonDeviceFunctional createDevice(@Description("Adapter used by the device (KNX, Cameras, ...)") String adapter, @Description("Device type") String deviceType, @Description("Optional parameters, such as 'name', 'vendor', ...") Map<String, String> parameters);

	/**
	 * Remove a device
	 * 
	 * @param deviceUid
	 *            the device UID
	 * @return true if the device was deleted
	 */
	@Operation
	@Description("removeDevice by UID")
	public boolean removeDevice(@Description("Device UID") String deviceUid);

	/**
	 * Remove the given devices
	 * 
	 * @param deviceUids
	 *            the device UIDs
	 * @return set of removed devices
	 */
	@Operation
	@Description("removeDevices by UID")
	@SwaggerReturnTypes({ Set.class, String.class })
	public Set<String> removeDevices(@Description("Device UID") Set<String> deviceUids);

	/**
	 * Get all device types
	 * 
	 * @return the list of all device types
	 */
	@Operation
	@Description("getAllDeviceTypes")
	@SwaggerReturnTypes({ Collection.class, String.class })
	public Collection<String> getAllDeviceTypes();

	/**
	 * Returns device class identifiers as strings, in contrast to getDeviceClasses, which returns
	 * classes together with their prefixes.
	 */
	@Operation
	@Description("getAllDeviceClasses")
	@SwaggerReturnTypes({ Collection.class, String.class })
	public Collection<String> getAllDeviceClasses();

	/**
	 * Get all device families
	 * 
	 * @return the list of all device families
	 */
	@Operation
	@Description("getAllDeviceFamilies")
	@SwaggerReturnTypes({ Collection.class, String.class })
	public Collection<String> getAllDeviceFamilies();

	/**
	 * Get a device family
	 * 
	 * @param deviceType
	 *            the device type
	 * @return the device family
	 */
	@Operation
	@Description("getDeviceFamily")
	public String getDeviceFamily(@Description("Device type") String deviceType);

	/**
	 * Get device types by their device family
	 * 
	 * @param deviceFamily
	 *            the device family. Call DeviceManager.getAllDeviceFamilies to find available families
	 * @return the device types
	 */
	@Operation
	@Description("getDevicesByDeviceFamily")
	@SwaggerReturnTypes({ Collection.class, String.class })
	public Collection<String> getDeviceTypesByDeviceFamily(@Description("The device family. Call getAllDeviceFamilies to find available families.") String deviceFamily);

	/**
	 * Find all device UIDs by their device type
	 * 
	 * @param deviceType
	 *            the device type
	 * @return all existing device UIDs
	 */
	@Operation
	@Description("findAllDeviceUids")
	@SwaggerReturnTypes({ Collection.class, String.class })
	public Collection<String> findAllDeviceUids(@Description("Device type") String deviceType);

	/**
	 * Both the device type and the adapter are needed, since an adapter lists its own device
	 * classes.
	 */
	@Operation
	@Description("getDeviceClasses")
	public List<DeviceClassWithPrefix> getDeviceClasses(@Description("Device type") String deviceType, @Description("Device adapter") String adapter);

	/**
	 * Returns the functional item class name for a device type, as a string.
	 */
	@Operation
	@Description("getFunctionalItemClass")
	public String getFunctionalItemClass(@Description("Device type") String deviceType);

	/**
	 * Remove all existing devices
	 * 
	 * @return the removed device UIDs
	 */
	@Operation
	@Description("Removes all installed devices")
	@SwaggerReturnTypes({ List.class, String.class })
	public List<String> removeAll();

	/**
	 * Get the supported adapter list for a given device type
	 * 
	 * @return the supported adapter list for the given device type
	 */
	@Operation
	@Description("Returns the supported adapter list for a given device type")
	@SwaggerReturnTypes({ List.class, String.class })
	public List<String> getSupportedAdapterListByDeviceType(@Description("Device type") String deviceType);

	/**
	 * Not an operation; it gives Java callers the type, family and class definitions the manager
	 * works from.
	 */
	public DeviceTypeExtender getDeviceTypeExtender();

	/**
	 * Takes the adapter configuration service object itself, not an adapter name, so it is
	 * callable from Java only.
	 */
	public List<DeviceConfigurationBean> getConfigurationMetadata(@Description("Device type") String deviceType, @Description("Device adapter (KNX, Cameras, ...)") AdapterConfigurationService adapterConfigurationService);

	/**
	 * Registration and unregistration are driven by the caller through the given bundle context;
	 * call unregisterItself only after registerItself.
	 */
	public void registerItself(BundleContext bundleContext);

	public void unregisterItself();

	public CommonDeviceFunctional restoreDevice(@Description("Adapter used by the device (KNX, Cameras, ...)") String adapter, @Description("Device type") String deviceType, @Description("Optional parameters, such as 'name', 'vendor', ...") Map<String, String> parameters);
}
