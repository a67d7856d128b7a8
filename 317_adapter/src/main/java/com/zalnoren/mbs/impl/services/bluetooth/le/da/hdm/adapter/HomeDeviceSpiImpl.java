package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.DeviceNameCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.FirmwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HardwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ManufacturerNameStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ModelNumberStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PnPIDCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SerialNumberStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SoftwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SystemIDCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.DeviceInformation;
import com.zalnoren.mbs.services.btle.gatt.service.GenericAccess;
import com.zalnoren.mbs.services.btle.gatt.type.PnPID;
import com.zalnoren.mbs.services.btle.gatt.type.SystemID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents implementation of BasicHomeDeviceSpi.
 */
public class HomeDeviceSpiImpl extends BasicHomeDeviceSpi {

	private static final Logger LOG = LoggerFactory.getLogger(HomeDeviceSpiImpl.class);

	private BluetoothLEDevice btleDevice = null;

	private final HomeProtocolAdapterImpl adapter;

	private int status;

	private HomeDeviceError error = null;

	private final List<ChildHomeDeviceSpiImpl> children = new LinkedList<ChildHomeDeviceSpiImpl>();

	// stores the custom (cannot be auto init based on BT allowed services)
	// services which are not created.
	private List<GattService> notInitedServices = null;

	private BleDcSpi bleDeviceDCO;

	String controllerAddress;

	private Object lock = new Object();

	public HomeDeviceSpiImpl(HomeProtocolAdapterImpl adapter) {
		super();
		this.adapter = adapter;
	}

	/**
	 * Sets HomeDeviceAdminSpi instance to this class and to all children of
	 * this class.
	 * 
	 * @param hdaSpi
	 */
	@Override
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
		super.setHomeDeviceAdminSpi(hdaSpi);
		for (int i = 0; (i < this.children.size()); i++) {
			BasicHomeDeviceSpi child = this.children.get(i);
			child.setHomeDeviceAdminSpi(hdaSpi);
		}
	}

	/**
	 * Returns the current status.
	 * 
	 * @return
	 */
	@Override
	public int getStatus() {
		return this.status;
	}

	/**
	 * Returns parent device id.
	 * 
	 * @return
	 */
	@Override
	public String getParentUID() {
		return null;
	}

	/**
	 * Returns array of chlid devices uids.
	 * 
	 * @return
	 */
	@Override
	public String[] getChildUIDs() {
		String[] childrenUids = new String[this.children.size()];
		for (int i = 0; (i < this.children.size()); i++) {
			childrenUids[i] = this.children.get(i).getUID();
		}
		return childrenUids;
	}

	/**
	 * Returns the current error.
	 * 
	 * @return
	 */
	@Override
	public HomeDeviceError getError() {
		return this.error;
	}

	/**
	 * Returns the BluetoothLEDevice gatt services wrapper for this HomeDevice.
	 * 
	 * @return
	 */
	@Override
	public BluetoothLEDevice getBluetoothLeDevice() {
		return this.btleDevice;
	}

	/**
	 * Sets the bluetooth le wrapper for this home device.
	 * 
	 * @param btleDevice
	 */
	public void setBluetoothLeDevice(BluetoothLEDevice btleDevice) {
		this.btleDevice = btleDevice;
	}

	/**
	 * Set the vendor.
	 * 
	 * @param vendor
	 */
	private void setVendor(String vendor) {
		this.vendor = vendor;
		if (this.hdaSpi != null) {
			this.hdaSpi.homeDeviceVendorChanged(this, vendor);
			LOG.debug("{} hdaSpi.homeDeviceVendorChanged called", this.uid);
		}
		LOG.debug("{} vendor set {}", this.uid, vendor);
	}

	/**
	 * Set the version.
	 * 
	 * @param version
	 */
	private void setVersion(String version) {
		this.version = version;
		if (this.hdaSpi != null) {
			this.hdaSpi.homeDeviceVersionChanged(this, version);
			LOG.debug("{} hdaSpi.homeDeviceVersionChanged called", this.uid);
		}
		LOG.debug("{} version set {}", this.uid, version);

	}

	/**
	 * Set the device status.
	 * 
	 * @param status
	 *            device status
	 * @param error
	 *            device error
	 * @param refresh
	 */
	@Override
	public void setStatus(int status, HomeDeviceError error, boolean refresh) {
		this.status = status;
		this.error = error;
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			hdaSpi.homeDeviceStatusChanged(this, status, error, refresh);
			LOG.debug("{} hdaSpi.homeDeviceStatusChanged called", this.uid);
			for (int i = 0; i < this.children.size(); i++) {
				BasicHomeDeviceSpi child = this.children.get(i);
				hdaSpi.homeDeviceStatusChanged(child, status, error, refresh);
			}
		}
		LOG.debug("{} status changed {} {}", this.uid, status, error);
	}

	public void initHomeDevice() {
		if (this.btleDevice == null)
			throw new IllegalStateException(this.uid + " BluetoothLEDevice must be set before home device init");
		LOG.debug("Initing home device {}", this.btleDevice);

		this.controllerAddress = btleDevice.getController().getAddress();
		// A non-null bleDeviceDCO marks a finished first init; later calls skip name, properties
		// and status changes and only rebuild GATT service children.
		boolean alreadInitted = (this.bleDeviceDCO != null);

		Map<String, String> props = new HashMap<String, String>();

		// if not already inited
		if (!alreadInitted) {
			LOG.debug("Not already inited", this.btleDevice);

			// Status 5 is set before any reads, and status 2 is set only after children are
			// created, so listeners see the start and the end of a first init.
			setStatus(5, null, false);

			String alias = this.btleDevice.getAlias();
			// Name order is alias, then the device name, then the address, so the home device
			// always gets a non-null name if the address is non-null.
			String name = (alias != null ? alias : this.btleDevice.getName());
			name = (name != null ? name : this.btleDevice.getAddress());
			this.setName(name);

			props.put("bluetooth.le.device.address", this.btleDevice.getAddress());
			props.put("controller.id", this.controllerAddress);
			String addrTypeString = this.btleDevice.getAddrTypeString();
			props.put("bluetooth.le.device.address.type", addrTypeString);

			String[] uuids = this.btleDevice.getUuids();
			if ((uuids != null) && (uuids.length > 0)) {
				props.put("bluetooth.le.service.uuid.array", Arrays.toString(uuids));
				LOG.debug("Device {} Service UUIDs {}", this.btleDevice, Arrays.toString(uuids));
			}
		}
		// create service for custom services which could not be
		// auto init based on the BT allowed services
		this.notInitedServices = new LinkedList<GattService>();
		List<DcoBean> childDcoBeans = new LinkedList<DcoBean>();

		// Services are read outside the lock, and the connection is checked again inside it, so a
		// device that disconnects in between gets no children.
		GattService[] services = this.btleDevice.getServices();
		synchronized (lock) {

			if (!alreadInitted) {
				// check for custom DC provider for a BleDevice

				BleDeviceClassProvider bleDeviceProvider = adapter.getProvider(this.btleDevice, BleDevice.class);

				BleDcSpi[] dcSpis = null;

				if (bleDeviceProvider != null) {
					dcSpis = bleDeviceProvider.createDeviceClassObjects(this.btleDevice, null, BleDevice.class);
					LOG.debug("Found BleDeviceClassProvider {} for {}", bleDeviceProvider.getProviderId(), this.btleDevice);
				}
				if (dcSpis != null && dcSpis.length > 0) {
					// the BleDevice has only one and first DC - key/value pairs
					this.bleDeviceDCO = dcSpis[0];
				} else {
					this.bleDeviceDCO = new BleDeviceDcImpl();
					LOG.debug("Will use default BleDevice implementation for {}", this.btleDevice);
				}
				List<BleDcSpi> deviceDcos = new LinkedList<>();
				deviceDcos.add(bleDeviceDCO);
				this.bleDeviceDCO.setDeviceSpi(this);
				this.setDcos(deviceDcos);
			}
			// iterate through all available services
			if (this.btleDevice.isConnected() && services != null) {
				for (int i = 0; i < services.length; i++) {
					GattService gattService = services[i];
					// get the provider for the Gatt service
					BleDeviceClassProvider dcProvider = this.adapter.getProvider(this.btleDevice, gattService.getUuid());
					if (dcProvider == null) {
						LOG.debug("No provider found for Gatt Service {} ", gattService.getUuid());
					}else{
						LOG.debug("Provider for Gatt service {} found {}",gattService.getUuid(),dcProvider.getProviderId());
					}
	
					// if no dc provider found try to init default services for this device
					if ((dcProvider == null || !createDCs(dcProvider, gattService, childDcoBeans))) {
						// if device not already inited
						if (!alreadInitted) {
							LOG.debug("No provider or could not create device classes for uuid " , gattService.getUuid());
							if (services[i] instanceof GenericAccess) {
								GenericAccess service = (GenericAccess) services[i];
								this.processGenericAccessService(service, props);
							} else if (services[i] instanceof DeviceInformation) {
								DeviceInformation service = (DeviceInformation) services[i];
								this.processDeviceInformation(service, props);
							} else {
								this.notInitedServices.add(services[i]);
							}
						}
					}
				}
			}
			if (!alreadInitted) {
				// set properties ( or reset properties on each possible device
				// status update)
				this.setProperties(props);
			}
			// Children are created after the loop, so a failing provider call on one service does
			// not leave the children half built.
			createChildrenDevices(childDcoBeans);

			// set device status to done only if it is first time init 
			if (!alreadInitted) {
				// The error already stored is passed along unchanged, so an earlier error survives
				// the move to status 2.
				this.setStatus(2, this.error, false);
			}
		}
		LOG.debug("{} home device initialized", this.uid);

	}

	/**
	 * Create device classes for the Gatt service from the dc provider
	 * 
	 * @param dcProvider
	 * @param gattService
	 * @param childDcoBeans 
	 * @return if any device classes were created
	 */
	private boolean createDCs(BleDeviceClassProvider dcProvider, GattService gattService, List<DcoBean> childDcoBeans) {
		BleDcSpi[] dcos = null;
		try {
			dcos = dcProvider.createDeviceClassObjects(this.btleDevice, gattService, null);
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is caught; any other runtime error from the provider
			// propagates out of initHomeDevice.
			LOG.error("Error creating DC Items for BLE service {} from provider {}", uid, dcProvider, e);
		}
		if (dcos == null || dcos.length == 0) {
			LOG.debug("No DC Items from for BLE service {} from provider {}", uid, dcProvider);
			return false;
		} else {
			// create the child device for the Gatt Service ( child for the HD
			// of the BLE device)

			DcoBean dcoBean = new DcoBean(dcProvider.getProviderId(), gattService.getUuid(), dcos);
			childDcoBeans.add(dcoBean);
			
			return true;
		}
	}

	private void createChildrenDevices(List<DcoBean> childDcoBeans) {
		for (DcoBean dcoProviderBean : childDcoBeans) {
			String dcProviderID = dcoProviderBean.getDcProviderID();
			BleDcSpi[] dcos = dcoProviderBean.getDcos();
			// The suffix counts from 1 within each provider bean, so three objects for service
			// uuid U give UIDs parent/U/1, parent/U/2 and parent/U/3.
			int childSuffix = 0;

			for (BleDcSpi dco : dcos) {
				ChildHomeDeviceSpiImpl child = new ChildHomeDeviceSpiImpl(this, dcProviderID);
				childSuffix++;

				// create child uid based on parent uid and the dco uid
				String dcoUID = dco.getUID();
				// Falls back to the service UUID when the object has no UID of its own, so UIDs
				// stay unique only through the suffix.
				if (dcoUID == null) {
					dcoUID = dco.getServiceUuid();
				}

				child.setUid(this.getUID() + "/" + dcoUID + "/" + childSuffix);

				// check whether a child device with the same uid already exists
				// if the child device exists, do not create again!

				boolean childExists = false;

				// The duplicate check compares against every existing child UID, which is linear
				// in the number of children for each new object.
				for (String uid : getChildUIDs()) {
					if (uid.equals(child.getUID())) {
						childExists = true;
					}
				}

				if (!childExists) {
					// set the hdm admin spi
					child.setHomeDeviceAdminSpi(this.hdaSpi);

					dco.setDeviceSpi(child);
					LOG.debug("Created BLE child device {} for dco {} for GATT service {}", child.getUID(), dco, dco.getServiceUuid());

					// DC provider for this child should return only one dc
					List<BleDcSpi> dcosList = new LinkedList<BleDcSpi>();
					dcosList.add(dco);

					child.setDcos(dcosList);

					// add to children
					this.children.add(child);
					// notify hdaSpi if it is still not null

					if (this.hdaSpi != null) {
						LOG.debug("Add Child Device {} to DA", child.getUID());
						this.hdaSpi.homeDeviceAdded(child);
					} else {
						LOG.debug("Postpone adding Child Device {} to DA until HDMAdminSpi is available", child.getUID());
					}

				} else {
					LOG.warn("Skip adding a Child Device {} since it already exists", child.getUID());
				}
			}
		}
	}

	/**
	 * @param service
	 * @param properties
	 */
	private void processGenericAccessService(GenericAccess service, Map<String, String> properties) {
		if (!this.btleDevice.isConnected())
			return;

		DeviceNameCharacteristic c1 = service.getDeviceNameCharacteristic();
		if (c1 != null) {
			try {
				String name = c1.getDeviceName();
				properties.put("bluetooth.le.device.name", name);
			} catch (Throwable e) {
				LOG.error("Error getting Device Name", e);
			}
		}
	}

	/**
	 * @param service
	 * @param properties
	 */
	private void processDeviceInformation(DeviceInformation service, Map<String, String> properties) {
		if (!this.btleDevice.isConnected())
			return;

		ManufacturerNameStringCharacteristic c1 = service.getManufacturerNameStringCharacteristic();
		if (c1 != null) {
			try {
				setVendor(c1.getManufacturerName());
			} catch (Throwable e) {
				LOG.error("Error getting Device Manufacturer Name", e);
			}
		}

		ModelNumberStringCharacteristic c2 = service.getModelNumberStringCharacteristic();
		if (c2 != null) {
			try {
				properties.put("model", c2.getModelNumber());
			} catch (Throwable e) {
				LOG.error("Error getting Device Model Number", e);
			}
		}

		SerialNumberStringCharacteristic c3 = service.getSerialNumberStringCharacteristic();
		if (c3 != null) {
			try {
				properties.put("serial.number", c3.getSerialNumber());
			} catch (Throwable e) {
				LOG.error("Error getting Device Serial Number", e);
			}
		}

		HardwareRevisionStringCharacteristic c4 = service.getHardwareRevisionStringCharacteristic();
		if (c4 != null) {
			try {
				setVersion(c4.getHardwareRevision());
			} catch (Throwable e) {
				LOG.error("Error getting Device Hardware Revision", e);
			}
		}

		FirmwareRevisionStringCharacteristic c5 = service.getFirmwareRevisionStringCharacteristic();
		if (c5 != null) {
			try {
				properties.put("firmware.version", c5.getFirmwareRevision());
			} catch (Throwable e) {
				LOG.error("Error getting Device Firmware Revision", e);
			}
		}

		SoftwareRevisionStringCharacteristic c6 = service.getSoftwareRevisionStringCharacteristic();
		if (c6 != null) {
			try {
				properties.put("bluetooth.le.device.software.revision", c6.getSoftwareRevision());
			} catch (Throwable e) {
				LOG.error("Error getting Device Software Revision", e);
			}
		}

		SystemIDCharacteristic c7 = service.getSystemIDCharacteristic();
		if (c7 != null) {
			try {
				SystemID id = c7.getSystemID();
				// Any failure, including a null SystemID, is logged and skipped, so the remaining
				// characteristics are still read.
				properties.put("bluetooth.le.device.manufacturer.id", id.getManifacturerIdentifier());
				properties.put("bluetooth.le.device.organizationally.unique.id", id.getUniqieIdentifier());
			} catch (Throwable e) {
				LOG.error("Error getting Device System ID", e);
			}
		}

		PnPIDCharacteristic c9 = service.getPnPIDCharacteristic();
		if (c9 != null) {
			try {
				PnPID id = c9.getPnPID();
				properties.put("bluetooth.le.device.vendor.id.source", id.getVendorIDSource().getInformation());
				properties.put("bluetooth.le.device.vendor.id", Integer.toString(id.getVendorID()));
				properties.put("bluetooth.le.device.product.id", Integer.toString(id.getProductID()));
				properties.put("bluetooth.le.device.product.version", Integer.toString(id.getProductVersion()));
			} catch (Throwable e) {
				LOG.error("Error getting Device Vendor ID", e);
			}
		}

	}

	void cleanChildren() {
		for (int i = 0; i < this.children.size(); i++) {
			ChildHomeDeviceSpiImpl child = this.children.get(i);
			child.clean();
		}
		// Each child is cleaned before the list is cleared; clearing first would leave the
		// children uncleaned.
		this.children.clear();
	}

	void cleanGattServices() {
		if (this.notInitedServices != null) {
			// Setting the list to null is what initCustomServices and isFullyInitialized treat as
			// "already cleaned".
			this.notInitedServices.clear();
			this.notInitedServices = null;
		}
		this.cleanChildren();
	}

	/**
	 * clean the objects of this HomeDevice.
	 */
	@Override
	void clean() {
		super.clean();
		this.cleanChildren();
	}

	/**
	 * Add children back to the DA.
	 */
	public void readdChildren() {
		// add the children
		if (!this.children.isEmpty()) {
			LOG.debug("Device {} is adding children ...", this.uid);

			if (this.hdaSpi != null) {

				for (int i = 0; i < this.children.size(); i++) {
					BasicHomeDeviceSpi child = this.children.get(i);
					LOG.debug("Readd Child Device {} to DA", child.getUID());
					this.hdaSpi.homeDeviceAdded(child);
				}
			}
			LOG.debug("{} children added", this.uid);
		}
	}

	/**
	 * Invalidate device and children.
	 */
	@Override
	public void invalidateDevice() {
		if (!this.children.isEmpty()) {
			for (int i = 0; i < this.children.size(); i++) {
				BasicHomeDeviceSpi child = this.children.get(i);
				child.invalidateDevice();
			}
		}
		super.invalidateDevice();
	}

	public boolean isFullyInitialized() {
		synchronized (lock) {
			// A device that was cleaned, or never initialised, counts as fully initialised.
			if (this.notInitedServices == null)
				return true;
			return this.notInitedServices.isEmpty();
		}
	}

	public void initCustomServices(BleDeviceClassProvider dcProvider) {
		try {
			synchronized (lock) {
				// check if it is already cleaned
				if (this.notInitedServices == null) {
					LOG.debug("HDM device already cleaned {}", getUID());
					return;
				}
				List<DcoBean> childDcoBeans = new LinkedList<>();
				// iterate through not inited services
				Iterator<GattService> it = this.notInitedServices.iterator();

				while (it.hasNext()) {
					GattService gattService = it.next();
					String uuid = gattService.getUuid();

					// fetch the current GATT service object of the device
					gattService = gattService.getDevice().getService(uuid);
					// check if the service is still supported
					if (this.adapter.isServiceSupported(dcProvider, this.btleDevice, uuid)) {
						LOG.debug("GATT service {} supported by DC provider {}", uuid, dcProvider.getProviderId());
						if (createDCs(dcProvider, gattService, childDcoBeans)) {
							// remove service (it is not n notInited
							// services any more
							it.remove();
							continue;
						}
					}
					LOG.debug("Cannot init DCO for GATT service {}", uuid);
				}
				createChildrenDevices(childDcoBeans);

			}
		} catch (RuntimeException re) {
			re.printStackTrace();
			// The exception is rethrown after printing, so callers still see the failure.
			throw re;
		}
	}

	/**
	 * check is any of the services that the dcProvider supports are already created
	 * if yes, destroy these device objects for these children and add the 
	 * notInitedServices so that these services will be initted again
	 * when the device tries to get notifications of a newly installed dcProvider 
	 * @param dcProvider
	 */
	public void removeCustomServices(BleDeviceClassProvider dcProvider) {
		synchronized (lock) {

			Set<Class<? extends FunctionalItem>> supportedDcos = dcProvider.getSupportedDeviceClasses(this.btleDevice);

			// A provider that reports no supported classes for this device leaves every child in
			// place.
			if (supportedDcos == null)
				return;
			// iterate through all created children and remove the children
			// created by this dc provider

			String dcProviderId = dcProvider.getProviderId();
			Iterator<ChildHomeDeviceSpiImpl> it = this.children.iterator();
			while (it.hasNext()) {
				ChildHomeDeviceSpiImpl child = it.next();
				// remove only this dc provider children
				if (child.getDcProviderID().equals(dcProviderId)) {
					LOG.debug("Removing child {}",child.uid);
					// The child is removed through the iterator, so the list is not changed under
					// the loop.
					it.remove();
					// there should be one device class per child
					if (child.deviceClasses.size() > 0) {
						@SuppressWarnings("rawtypes")
						BleDcSpi dco = child.deviceClasses.get(0);
						// The child's GATT service goes back into notInitedServices so that a
						// provider installed later can pick it up again.
						markGattServiceNotInitted(child, dco);
					}
					// now it can easily be cleaned ( no references to
					// notInitedServices)
					child.clean();
				}
			}
		}
	}

	/**
	 * Mark the service as not inited if it is still not in the notInitedServices list 
	 * @param child
	 * @param dco
	 */
	private void markGattServiceNotInitted(ChildHomeDeviceSpiImpl child, BleDcSpi dco) {
		String dcoServiceUuid = dco.getServiceUuid();

		for (GattService gattService : child.getBluetoothLeDevice().getServices()) {
			if (gattService.getUuid().equalsIgnoreCase(dcoServiceUuid)) {
				// This uses the field without a null check, so it needs notInitedServices to be
				// non-null, meaning the device was initialised and not cleaned.
				if (!this.notInitedServices.contains(gattService)) {
					this.notInitedServices.add(gattService);
					LOG.info("{} service {} added to notInited",uid, gattService.getUuid());
				}

				// Only the first service with a matching UUID, compared without case, is
				// considered.
				break;
			}
		}
	}

	void bleDeviceStateChanged(int state) {
		// Only the default BleDevice object is told of connection state changes; objects from a
		// custom provider are not.
		if (bleDeviceDCO != null && bleDeviceDCO instanceof BleDeviceDcImpl) {
			((BleDeviceDcImpl) this.bleDeviceDCO).connectedStateChanged(state);
		}

		if (state == 5) {
			LOG.debug("BLE device Initializing {}", getUID());
		}

		// Both connect (4) and disconnect (1) drop all children and re-run init; on disconnect,
		// isConnected is false, so no GATT children are rebuilt.
		if (state == 4) {
			LOG.debug("BLE device connected {}", getUID());
			// clean old gatt service data
			this.cleanGattServices();

			this.initHomeDevice();
		} else if (state == 1) {
			LOG.debug("BLE device disconnected {}", getUID());
			cleanGattServices();
			this.initHomeDevice();
		}
	}

	public boolean isController() {
		return false;
	}

	public String getControllerAddress() {
		return controllerAddress;
	}

}
