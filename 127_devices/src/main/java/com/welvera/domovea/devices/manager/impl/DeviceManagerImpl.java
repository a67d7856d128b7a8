/*
 * Manages device functional items: create, restore, remove and duplicate requests go to the device
 * factory service found by UID "fim:device:factory", while device type metadata (families,
 * classes, supported adapters, functional item class) comes from a bundle tracker opened on
 * activation. It also keeps a persistable list of KNX group address beans behind a dedicated lock,
 * and each change to that list reports the new list and a clone of the old one through
 * propertyChanged. Every tracker-backed query throws IllegalStateException while the tracker field
 * is null, that is before activation or after deactivation. Creating and removing devices first
 * checks the ADMIN_KNX_DEVICE EXEC permission, and duplication goes through createDevice, so it
 * gets the same check.
 */
package com.welvera.domovea.devices.manager.impl;

import com.google.gson.Gson;
import com.welvera.domovea.devices.enums.DeviceExceptionEnum;
import com.welvera.domovea.devices.exceptions.DeviceException;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.manager.DeviceTypeExtender;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.devices.services.AdapterConfigurationService;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.event.Event;

/**
 * Declared with an empty service list, so Declarative Services publishes no service for it;
 * registerItself and unregisterItself do the registration instead.
 */
@Component(service = {})
public class DeviceManagerImpl extends AbstractIndependentFunctionalItem implements DeviceManager {

    // Property keys skipped when copying a device's backup properties into a duplicate, so the new
    // device does not take over the source's identifiers or timestamp.
    private static final List<String> PROPERTIES_DO_NOT_DUPLICATE = Arrays.asList("uid", "externalId", "externalSourceId", "itemTimestamp", "daDeviceUid");

    // Guards every read and write of knxGroupAddressList. A separate object is needed because the
    // setter reassigns the field, so locking on the list itself would not keep callers on one
    // monitor.
    Object knxGroupAddressListLock = new Object();
    private DeviceManagerExtenderBundleTracker deviceManagerExtenderBundleTracker;

    // Persisted property; its name must match the string passed to propertyChanged in the mutators
    // below.
    @PropertyOption(name="knxGroupAddressList", isPersistable=true)
    private List<ImportKnxGroupAddressBean> knxGroupAddressList = new ArrayList<>();

    public DeviceManagerImpl() {
        super("fim:device:manager", false);
        this.isVisible = true;
    }

    @Override
    protected void activateCallback() {
        super.activateCallback();

        // Opened after super.activateCallback so bundleContext is available; until this point
        // every tracker-backed method throws IllegalStateException.
        deviceManagerExtenderBundleTracker = new DeviceManagerExtenderBundleTracker(bundleContext, this);
        deviceManagerExtenderBundleTracker.open();
    }

    @Override
    protected void deactivateCallback() {
    	// The null check lets deactivation run even if activation never opened a tracker.
    	// Resetting the field to null makes later queries fail with the explicit
    	// IllegalStateException.
    	if(deviceManagerExtenderBundleTracker != null) {
            deviceManagerExtenderBundleTracker.close();
            deviceManagerExtenderBundleTracker = null;
    	}
        super.deactivateCallback();
    }

    public List<ImportKnxGroupAddressBean> getKnxGroupAddressList() {
        synchronized (knxGroupAddressListLock) {
            @SuppressWarnings("unchecked")
            List<ImportKnxGroupAddressBean> clone = ObjectUtils.clone(knxGroupAddressList);
            return clone;
        }
    }

    public void setKnxGroupAddressList(List<ImportKnxGroupAddressBean> newKnxGroupAddressList) {
        synchronized (knxGroupAddressListLock) {
            @SuppressWarnings("unchecked")
            List<ImportKnxGroupAddressBean> copy = ObjectUtils.clone(knxGroupAddressList);
            knxGroupAddressList = ObjectUtils.clone(newKnxGroupAddressList);
            propertyChanged("knxGroupAddressList", knxGroupAddressList, copy);
        }
    }
    
    public void addKnxGroupAddressList(List<ImportKnxGroupAddressBean> addKnxGroupAddressList) {
		// A null argument does nothing and fires no event.
		if(addKnxGroupAddressList != null ) {
		    synchronized (knxGroupAddressListLock) {
		    	List<ImportKnxGroupAddressBean> oldListCopy = ObjectUtils.clone(knxGroupAddressList);
		    	List<ImportKnxGroupAddressBean> listOfActualBeansToAdd = new ArrayList<ImportKnxGroupAddressBean>();
		    	
		    	// first go through all ImportKnxGroupAddressBean, current and to add, and determined actual list of beans to add
		    	boolean duplicateFound = false;
		      // Two passes: beans are first collected, then appended, and each incoming bean is
		      // kept only if no stored bean matches it by device UID and address. Example: stored
		      // [(d1, 1/1/1)], incoming [(d1, 1/1/1), (d1, 1/1/2)] appends only (d1, 1/1/2).
		      for (ImportKnxGroupAddressBean knxGroupAddress : addKnxGroupAddressList) {
		    		duplicateFound = false;
		    		for(ImportKnxGroupAddressBean existingKnxGroupAddress : knxGroupAddressList) {
		    			if(areKnxGroupAddressBeansEqual(existingKnxGroupAddress, knxGroupAddress)) {
		    				duplicateFound = true;
		    				break;
		    			}
		    		}
		    		if(!duplicateFound) {
		    			listOfActualBeansToAdd.add(knxGroupAddress);
		    		}
		    	}
		    	
		    	// now really add all new beans to the main list field
		    	for(ImportKnxGroupAddressBean beanToAdd : listOfActualBeansToAdd) {
		    		knxGroupAddressList.add(beanToAdd);
		    	}
		
		    	// Fired even when every incoming bean was a duplicate and the list is unchanged.
		    	propertyChanged("knxGroupAddressList", knxGroupAddressList, oldListCopy);
		    }
		}
	}
	
	public void removeKnxGroupAddressesForDeviceUID(String deviceUID) {
		if(deviceUID != null ) {
		    synchronized (knxGroupAddressListLock) {
		    	List<ImportKnxGroupAddressBean> oldListCopy = ObjectUtils.clone(knxGroupAddressList);
		    	List<ImportKnxGroupAddressBean> listOfActualBeansToRemove = new ArrayList<ImportKnxGroupAddressBean>();
		    	
		    	// first go through all ImportKnxGroupAddressBean and create list of beans to remove
		      for (ImportKnxGroupAddressBean existingKnxGroupAddress : knxGroupAddressList) {
	    			if(existingKnxGroupAddress.getDeviceUid().equals(deviceUID)) {
	    				listOfActualBeansToRemove.add(existingKnxGroupAddress);
	    			}
		    	}
		    	
		    	// now really remove all beans from the main list field
		    	for(ImportKnxGroupAddressBean beanToRemove : listOfActualBeansToRemove) {
		    		knxGroupAddressList.remove(beanToRemove);
		    	}
		
		    	// Sent even when no bean matched the device UID.
		    	propertyChanged("knxGroupAddressList", knxGroupAddressList, oldListCopy);
		    }
		}
	}
    
	public void changeDeviceNameKnxGroupAddressList(String deviceUID, String oldDeviceName, String newDeviceName) {
		// Any null argument skips the rename and sends no event.
		if(deviceUID != null && oldDeviceName != null && newDeviceName != null) {
			synchronized (knxGroupAddressListLock) {
				// save current KnxGroupAddressList to be able to send the propertyChanged event
				List<ImportKnxGroupAddressBean> oldListCopy = ObjectUtils.clone(knxGroupAddressList);

				// now loop through all existing GAs and replace the old with the new device name ...
				for (ImportKnxGroupAddressBean existingKnxGroupAddress : knxGroupAddressList) {
					if (existingKnxGroupAddress.getDeviceUid().equals(deviceUID)) {
						// String.replace changes every occurrence of the old name: "Lamp Hall
						// Lamp" with old "Lamp" and new "Light" becomes "Light Hall Light". Beans
						// are modified in place, not replaced.
						String newBeanName = existingKnxGroupAddress.getName().replace(oldDeviceName, newDeviceName);
						existingKnxGroupAddress.setName(newBeanName);
					}
				}

				propertyChanged("knxGroupAddressList", knxGroupAddressList, oldListCopy);
			}
		}
	}
    
    private boolean areKnxGroupAddressBeansEqual(ImportKnxGroupAddressBean beanA, ImportKnxGroupAddressBean beanB)
    {
    	// Two nulls count as equal and one null as different. Otherwise device UID and address
    	// must both match; the bean name is ignored.
    	if ( (beanA == null) || (beanB == null)) {
        	return beanA == beanB;
    	} else {
    		return beanA.getDeviceUid().equals(beanB.getDeviceUid()) && beanA.getAddress().equals(beanB.getAddress());
    	}
    }

	public CommonDeviceFunctional createDevice(String deviceAdapter, String deviceType, Map<String, String> optionalParameters) {
    	// Create and restore share one path. Only the flag differs, and only create posts the
    	// CREATE event.
    	return createDevice(deviceAdapter, deviceType, optionalParameters, false);
	}

    @Override
	public CommonDeviceFunctional restoreDevice(String deviceAdapter, String deviceType, Map<String, String> optionalParameters) {
    	return createDevice(deviceAdapter, deviceType, optionalParameters, true);
    }
    
    /**
     * Create or Restore a new Device.
     * 
     * @param deviceAdapter
     * @param deviceType
     * @param optionalParameters
     * @param restore : true for restore, false for create
     * @return the new Device
     */
    private CommonDeviceFunctional createDevice(String deviceAdapter, String deviceType, Map<String, String> optionalParameters, boolean restore)
    {
    	// The permission check runs before any lookup, so an unauthorized caller fails before the
    	// type or the factory is checked.
    	checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

    	// Checks run in this order: the type exists, the factory service is found, then the
    	// adapter is supported by the type.
    	if (checkDeviceTypeExists(deviceType))
    	{
    		// The lambda cannot assign a local variable, so the created device is passed out
    		// through this reference.
    		AtomicReference<CommonDeviceFunctional> reference = new AtomicReference<>();
    		boolean factoryFound = withDeviceFactory(factory -> {
    			if (isAdapterSupported(deviceType, deviceAdapter)) {
    				reference.set(createDeviceInternal(deviceAdapter, deviceType, optionalParameters, restore, factory));
    			} else {
    				throw new IllegalArgumentException("Device type [" + deviceType + "] not compatible with adapter [" + deviceAdapter + "]");
    			}
    		});

    		// withDeviceFactory returns false when no service with the factory UID is available,
    		// and then the closure has not run.
    		if(factoryFound) {
    			return reference.get();
    		} else {
    			throw new IllegalStateException("Impossible to find Welvera Device Factory, please check that configuration bundle is installed.");
    		}

    	} else {
    		throw new IllegalArgumentException("Device type [" + deviceType + "] not found");
    	}
    }

	private CommonDeviceFunctional createDeviceInternal(String deviceAdapter, String deviceType, Map<String, String> optionalParameters, boolean restore, ExtendedFunctionalItemFactory<CommonDeviceFunctional> commonDeviceFactory) {

		// get the device family to add to device properties
		String deviceFamily = getDeviceFamily(deviceType);

		// get extended tags from optional parameters if EXTENDED_TAGS property defined
		Set<String> extendedTags = createExtendedTags(optionalParameters);

		// get the functional item class than can manage the device type
		String fiClass = getFunctionalItemClass(deviceType);

		// now create and initialize a map of properties for the functional item creation
		Map<String, Object> itemProperties = new HashMap<>();
    	// Optional parameters go in first, so the deviceAdapter, deviceType and deviceFamily keys
    	// put below overwrite any same-named optional parameter.
    	if (optionalParameters != null) {
    		itemProperties.putAll(optionalParameters);
    	}
		itemProperties.put("deviceAdapter", deviceAdapter);
		itemProperties.put("deviceType", deviceType);
		itemProperties.put("deviceFamily", deviceFamily);
		// The tags key is set only when EXTENDED_TAGS held a non-empty value.
		if (extendedTags != null) {
			itemProperties.put("tags", extendedTags);
		}

		// create or restore the functional item with the calculated class and properties
		CommonDeviceFunctional deviceFunctionalItem;
		try {
			if (restore) {
				deviceFunctionalItem = commonDeviceFactory.restore(fiClass, itemProperties);
			} else {
				deviceFunctionalItem = commonDeviceFactory.create(fiClass, itemProperties);
			}
		}
		catch (DeviceException e) {
			logError("Common Device Factory raised an exception ! Maybe too much devices already ?", e);
			throw e;
		}
		logInfo("OK, {} created UID '{}'.", fiClass, deviceFunctionalItem.getUID());

		// sends an CREATE event if a new functional item has been created (not restored)
		if (!restore) {
			postDeviceCreateEvent(deviceFunctionalItem);
		} 
		return deviceFunctionalItem;
	}

	private boolean isAdapterSupported(String deviceType, String deviceAdapter) {
		List<String> supportedAdapters = getSupportedAdapterListByDeviceType(deviceType);
		// A type with no adapter list supports no adapter.
		return supportedAdapters != null ? supportedAdapters.contains(deviceAdapter) : false;
	}

	// Returns null when there are no parameters or EXTENDED_TAGS is missing or empty. The caller's
	// map is changed, so it must be mutable.
	private Set<String> createExtendedTags(Map<String, String> optionalParameters) {
		Set<String> extendedTags = null;
		if (optionalParameters != null) {
			String tags = optionalParameters.get("EXTENDED_TAGS");
			if (tags != null && !tags.isEmpty()) {
				// some more tags to add to the functional item
				extendedTags = new HashSet<>();
				// Splits on commas without trimming, and the set drops repeats: "a,b,a" gives {a,
				// b}, while "a, b" gives "a" and " b".
				extendedTags.addAll(Arrays.asList(tags.split(",")));
				optionalParameters.remove("EXTENDED_TAGS");
			}
		}
		return extendedTags;
	}

	public String getFunctionalItemClass(String deviceType) {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getFunctionalItemClass(deviceType);
	}

	public Collection<String> getAllDeviceTypes() {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getAllDeviceTypesAsString();
	}

	public Collection<String> getAllDeviceClasses() {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getAllDeviceClassesAsString();
	}

	public Collection<String> getAllDeviceFamilies() {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getAllDeviceFamiliesAsString();
	}

	public Collection<String> getDeviceTypesByDeviceFamily(String deviceFamily) {
    	checkDeviceManagerExtenderBundleTracker();
    	return deviceManagerExtenderBundleTracker.getDeviceTypesByDeviceFamily(deviceFamily);
    }

	@Override
	public Collection<String> findAllDeviceUids(String deviceType) {
		final List<String> deviceUids = new ArrayList<>();
		// Walks the registered CommonDeviceFunctional services; a null deviceType selects every
		// device.
		FIUtils.forEachServiceByClass(CommonDeviceFunctional.class, bundleContext, device -> {
			if(deviceType == null || device.getDeviceType().equals(deviceType)) {
				deviceUids.add(device.getUID());
			}
		});
		return deviceUids;
	}

	public boolean removeDevice(String deviceUid) {
	    checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

	    // An AtomicBoolean lets the lambda report success. It stays false if the factory is
	    // missing or remove throws IllegalArgumentException, which is logged; other exceptions
	    // propagate.
	    AtomicBoolean result = new AtomicBoolean();
	    withDeviceFactory(factory -> {
    		try {
    			factory.remove(deviceUid);
    			result.set(true);
    		} catch (IllegalArgumentException e) {
    			logInfo("Unable to delete device [{}]", deviceUid, e);
    		}	        
	    });
		return result.get();
	}

	public Set<String> removeDevices(Set<String> uidList) {
	    checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");

	    Set<String> result = new HashSet<>();
	    // Null or empty input returns an empty set without contacting the factory, though the
	    // permission is still checked first.
	    if (uidList != null && !uidList.isEmpty()) {
	    	withDeviceFactory(factory -> {
	    		for (String deviceUid : uidList) {
					try {
						// Each UID is removed on its own, so one failure, SecurityException or
						// IllegalArgumentException, is logged and the loop continues. The result
						// holds only the UIDs removed successfully.
						factory.remove(deviceUid);
						result.add(deviceUid);
					} catch (SecurityException | IllegalArgumentException e) {
						logWarn("Exception raised by Factory, unable to delete device UID {} !", deviceUid, e);
					}
	    		}
	    	});
	    }
		return result;
	}

	private boolean withDeviceFactory(FIUtils.WithServiceClosure<ExtendedFunctionalItemFactory> closure) {
		// Returns whether the factory service was found, that is whether the closure ran.
		return FIUtils.withServiceByUid("fim:device:factory", ExtendedFunctionalItemFactory.class, bundleContext, closure);
	}

	private boolean checkDeviceTypeExists(String deviceType) {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.checkDeviceTypeExists(deviceType);
	}

	public String getDeviceFamily(String deviceType) {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getDeviceFamily(deviceType);
	}

	private void checkDeviceManagerExtenderBundleTracker() {
		// The field is null outside the activate/deactivate window.
		if (deviceManagerExtenderBundleTracker == null) {
			throw new IllegalStateException("No extension containing devices.xml descriptor file could be found." +
					" Please check that \"device types\" extension bundle is correctly installed.");
		}
	}

	public List<DeviceClassWithPrefix> getDeviceClasses(String deviceType, String deviceAdapter) {
    	checkDeviceManagerExtenderBundleTracker();
		try {
			return deviceManagerExtenderBundleTracker.getDeviceClasses(deviceType, deviceAdapter);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Impossible to find all device classes for deviceType [" + deviceType + "/" + deviceAdapter + "]", e);
		}
	}

	@Override
	public List<String> removeAll() {
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		List<String> removedDevices = new LinkedList<>();

		// Each registered device goes through removeDevice, which checks the permission again.
		// Only UIDs whose removal reported success are returned.
		FIUtils.forEachServiceByClass(CommonDeviceFunctional.class, bundleContext, device -> {
			final String serviceUid = device.getUID();
			if(removeDevice(serviceUid)){
				removedDevices.add(serviceUid);
			}
		});
		
		return removedDevices;
	}

	public List<String> getSupportedAdapterListByDeviceType(String deviceType) {
    	checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getSupportedAdapterListByDeviceType(deviceType);
	}

	public DeviceTypeExtender getDeviceTypeExtender() {
		checkDeviceManagerExtenderBundleTracker();
		return deviceManagerExtenderBundleTracker.getCurrentActiveExtension();
	}

	public List<DeviceConfigurationBean> getConfigurationMetadata(String deviceType, AdapterConfigurationService adapterConfigurationService) {
    	checkDeviceManagerExtenderBundleTracker();
		try {
			return deviceManagerExtenderBundleTracker.getConfigurationMetadata(deviceType, adapterConfigurationService);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Impossible to find all device classes for deviceType [" + deviceType + "]", e);
		}
	}

	@Override
	public void registerItself(BundleContext bc) {
		// Guarded so repeated calls register only once; unregisterItself is guarded the same way.
		if(!isRegistered()) {
			this.register(bc, fiAdminSpi);
		}
	}

	@Override
	public void unregisterItself() {
		if(isRegistered()) {
			this.unregister();
		}
	}

	@Override
	public CommonDeviceFunctional duplicate(String uidToDuplicate, String nameForDuplicatedItem) {
		CommonDeviceFunctional result = null;
		// A list carries the created device out of the lambda. It stays empty, and the method
		// returns null, when no service has the given UID or creation returned null.
		final List<CommonDeviceFunctional> itemsCreated = new ArrayList<>();

		FIUtils.withServiceByUid(uidToDuplicate, CommonDeviceFunctional.class, bundleContext, itemToDuplicate -> {
			// Only devices on the "KNX" adapter whose external source is not TXA100 can be
			// duplicated; any other device raises DeviceException NOT_DUPLICABLE_DEVICE.
			if ("KNX".equals(itemToDuplicate.getDeviceAdapter()) && !ExternalSourceEnum.TXA100.equals(itemToDuplicate.getExternalSourceId())) {
				CommonDeviceFunctional itemCreated = duplicate(itemToDuplicate, nameForDuplicatedItem);
				if (itemCreated != null) {
					itemCreated.setConfigurationInternal(itemToDuplicate.getConfiguration());
					itemsCreated.add(itemCreated);
				}
			} else {
				String msg = String.format("Device [%s] - Not possible to duplicate this device.", itemToDuplicate.getUID());
				throw new DeviceException(DeviceExceptionEnum.NOT_DUPLICABLE_DEVICE, this.getClass().getSimpleName(), "duplicate", msg);
			}
		});

		// return the created item
		if (!itemsCreated.isEmpty()) {
			result = itemsCreated.get(0);
		}
		return result;
	}

	private CommonDeviceFunctional duplicate(CommonDeviceFunctional itemToDuplicate, String nameForDuplicatedItem) {

		// adds all informations from FIM of duplicated device except the name
		Map<String, Object> itemProperties = itemToDuplicate.getPropertiesToBackup();
		Map<String, String> optionalParameters = new HashMap<>();
		Gson gson = new Gson();

		// Creates the optionalParameters (Map<String, String>) from FIM of Item to duplicate (Map<String, Object>).
		// Strings and enums are kept with toString(), collections and other objects are converted to JSON.
		for (final Map.Entry<String, Object> entry : itemProperties.entrySet()) {
			String key = entry.getKey();

			// do not keep properties excluded from the PROPERTIES_DO_NOT_DUPLICATE
			if (!PROPERTIES_DO_NOT_DUPLICATE.contains(key)) {
				Object value = entry.getValue();
				// Strings and enums use toString, collections become a JSON array through Gson,
				// other non-null values become JSON, and null values are dropped. Example: a list
				// ["a","b"] is stored as the string ["a","b"] in JSON form.
				if (value instanceof String || value instanceof Enum) {
					optionalParameters.put(key, value.toString());
				} else if (value instanceof Collection) {
					optionalParameters.put(key, gson.toJson(((Collection) value).toArray()));
				} else if (value != null) {
					optionalParameters.put(key, gson.toJson(value));
				}
			}
		}

		// A null or empty name falls back to the name that FIUtils computes from the source item.
		if (nameForDuplicatedItem != null && !nameForDuplicatedItem.isEmpty()) {
			// this is the name given by the user
			optionalParameters.put("itemName", nameForDuplicatedItem);
		} else {
			// no name provided by the user, we create the name for duplicated device
			optionalParameters.put("itemName",
					FIUtils.getItemNameForDuplication(itemToDuplicate, CommonDeviceFunctional.class, bundleContext));
		}
		// Creates the duplicated device object.
		CommonDeviceFunctional duplicateDevice = createDevice(itemToDuplicate.getDeviceAdapter(), 
				itemToDuplicate.getDeviceType(), optionalParameters);

		//sets the configuration to duplicated device
		duplicateDevice.setConfigurationInternal(itemToDuplicate.getConfiguration());

		return duplicateDevice;
	}

    // Devices are removed first, then the group address list is replaced by an empty one, which
    // fires a propertyChanged event.
    public void reset() {
		// remove all devices
		removeAll();

		// empty the KnxGroupAddressList in DeviceManager
		setKnxGroupAddressList(new ArrayList<ImportKnxGroupAddressBean>());
    }
    
    // Posts on the devices CREATE topic with the device's UID, type, adapter and family as event
    // properties.
    private void postDeviceCreateEvent(final CommonDeviceFunctional device) {
		final Map<String, Object> properties = new HashMap<>();
		properties.put("device.uid", device.getUID());
		properties.put("deviceType", device.getDeviceType());
		properties.put("deviceAdapter", device.getDeviceAdapter());
		properties.put("deviceFamily", device.getDeviceFamily());
		postEvent(new Event("com/welvera/domovea/devices/crud/CREATE", properties));
	}
}
