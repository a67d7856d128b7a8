/*
 * Base class for Bluetooth LE functional items. It holds the device class name, property and
 * operation names, and GATT service UUID and name fixed at construction, plus a BleDeviceSpi that
 * is bound later through setDeviceSpi. Metadata lookups and property-change reports go through
 * that device's HomeDeviceAdminSpi. Subclasses pass GATT calls to run or get as lambdas, which
 * turn a GattException into an IOException. Identity getters such as getType, getUID, getName and
 * getItemMetadata return null here, and setName and setTags ignore their input.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractItem implements BleDcSpi, FunctionalItem {
	static final String ACCELERATION = "AccelerationSensor";	// item types
	static final String GYROSCOPE = "GyroscopeSensor";
	static final String MAGNETIC = "MagneticSensor";
	static final String TEMPERATURE = "TemperatureSensor";
	static final String HUMIDITY = "HumiditySensor";
	static final String PRESSURE = "PressureSensor";
	static final String LIGHT = "LightSensor";
	static final String ACOUSTIC = "AcousticSensor";
	static final String EVENTS = "EventDetection";

	/**
	 * Property keys under which a characteristic's UUID and name are stored.
	 */
	static final String CHAR_UUID = "mbs.bluetooth.le.characteristic.uuid";
	static final String CHAR_NAME = "mbs.bluetooth.le.characteristic.name";

	protected static final String TYPE = "mbs.bluetooth.le.item.type";
	
	final String dc;
	final String[] propNames;
	final String[] opNames;
	final String serviceUid;
	final String serviceName;
	/**
	 * Null until setDeviceSpi is called; methods that dereference it either call checkHomeDevice
	 * first or assume binding has already happened.
	 */
	BleDeviceSpi hd = null;

	public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceUid, String serviceName) {
		this.dc = dc;
		this.propNames = propNames;
		this.opNames = opNames;
		this.serviceUid = serviceUid;
		this.serviceName = serviceName;
	}

	@Override
	public String getDeviceClass() {
		return dc;
	}

	@Override
	public String[] getPropertyNames() {
		return propNames;
	}

	@Override
	public String[] getOperationNames() {
		return opNames;
	}

	@Override
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		// Throws IllegalStateException if no device is bound, and returns null rather than
		// defaults when the device has no admin SPI.
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
	}

	@Override
	public Map<String, String> getOperationMetaData(String operationName) {
		// Same lookup as getPropertyMetaData, but for operation metadata keyed by the operation
		// name.
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public String getUID() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public Set<String> getTags() {
		return null;
	}

	@Override
	public void setTags(Set<String> tags) {
	}

	@Override
	public List<String> getObjectClass() {
		return null;
	}

	@Override
	public Map<String, ?> getAttributes() {
		return null;
	}

	@Override
	public ItemMetadata getItemMetadata() {
		return null;
	}

	/**
	 * Returns the service UUID passed to the constructor, which is null for items built without a
	 * GATT service.
	 */
	public String getServiceUuid() {
		return serviceUid;
	}

	public String getServiceAssignedName() {
		return serviceName;
	}

	@Override
	public void initialize() throws HomeDeviceException {
	}

	@Override
	public void deinitialize() {
	}

	public void setDeviceSpi(BleDeviceSpi customHomeDevice) {
		this.hd = customHomeDevice;
	}

	protected void checkHomeDevice() {
		if (hd == null) {
			throw new IllegalStateException("home device is null");
		}
	}

	/**
	 * Unlike the metadata methods, this does not call checkHomeDevice, so hd must already be set.
	 * The connected check is made while holding the device's monitor, so it is serialised with
	 * other code that locks the same device.
	 */
	protected void checkGattConnection() throws GattException {
		BluetoothLEDevice device = hd.getBluetoothLeDevice();
		synchronized (device) {
			if (!device.isConnected()) {
				throw new GattException("BLE device " + device.getAddress() + " not connected");
			}
		}
	}

	/**
	 * Drops the change without notice when the admin SPI is null; hd must be bound.
	 */
	protected void propertyChanged(String propertyName, Object value) {
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if (hdaSpi != null) {
			hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
		}
	}

	/**
	 * The GattException is kept as the cause, so callers only need to handle IOException.
	 */
	protected void run(GattExecutor operation) throws IOException {
		try {
			operation.run();
		} catch (GattException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns whatever the getter yields, null included, and wraps a GattException in the same way
	 * as run.
	 */
	protected <T> T get(GattGetter<T> getter) throws IOException {
		T t;
		try {
			t = getter.get();
		} catch (GattException e) {
			throw new IOException(e);
		}
		return t;
	}

	
	/**
	 * These exist so lambdas can throw the checked GattException, which a plain Runnable or
	 * Supplier does not allow.
	 */
	interface GattExecutor {
		void run() throws GattException;
	}

	interface GattGetter<T> {
		T get() throws GattException;
	}
}
