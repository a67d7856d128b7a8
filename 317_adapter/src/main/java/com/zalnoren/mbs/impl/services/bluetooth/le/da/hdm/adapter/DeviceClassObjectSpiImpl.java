package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for implementing the {@link BleDcSpi} interface. This
 * class provides all stuff needed for creating a new {@link BleDcSpi}.
 */
public abstract class DeviceClassObjectSpiImpl implements BleDcSpi {
	/**
	 * The {@link BleDeviceSpi} to which this {@link BleDcSpi} belongs.
	 */
	protected BleDeviceSpi hd = null;

	/**
	 * The type may be null. When it is, metadata lookups pass null as the type to the admin.
	 */
	private final String dc;
	private final String[] properties;
	private final String[] operations;
	private String type = null;

	/**
	 * Constructor, the only parameters are the {@link BleDcSpi}'s properties.
	 * 
	 * @param dc
	 *            the class type of this {@link BleDcSpi}.
	 * @param properties
	 *            the properties of this device class.
	 * @param operations
	 *            the operations of this device class.
	 * @param type
	 *            the default device type.
	 */
	public DeviceClassObjectSpiImpl(final String dc, final String[] properties,
			final String[] operations, final String type) {
		this.dc = dc;
		this.properties = properties;
		this.operations = operations;
		this.type = type;
	}

	public long getDefaultPollingInterval(final String property) {
		return 0;
	}

	public String getDeviceClass() {
		return dc;
	}

	/**
	 * This throws IllegalStateException before a home device is set. It returns null when the
	 * device has no admin yet.
	 */
	public Map<String, String> getOperationMetaData(final String operation) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(dc, type, operation);
	}

	public String[] getOperationNames() {
		return operations;
	}

	public Map<String, Object> getPropertyMetaData(final String property) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(dc, type, property);
	}

	public String[] getPropertyNames() {
		// The shared arrays are returned directly; subclasses pass static arrays, so changing them
		// would affect every instance.
		return properties;
	}

	public String getType() {
		return type;
	}

	@Override
	public void initialize() throws HomeDeviceException {
	}
	
	@Override
	public void deinitialize() {
	}

	/**
	 * Fire an propertyChanged event.
	 * 
	 * @param property
	 *            the property.
	 * @param value
	 *            the new value.
	 */
	protected void propertyChanged(final String property, final Object value) {
		checkHomeDevice();
		hd.deviceClassObjectPropertyChanged(this, property, value);
	}

	/**
	 * @param customHomeDevice
	 *            The HomeDevice associated with this DeviceClassObject.
	 */
	public void setCustomHomeDeviceSpi(BleDeviceSpi customHomeDevice) {
		hd = customHomeDevice;
	}

	/*
	 * Internal stuff
	 */

	protected void checkHomeDevice() {
		if (hd == null) {
			throw new IllegalStateException("home device is null for DC " + dc);
		}
	}

	// =========================
	// UNSUPPORTED HomeDeviceSpi
	// =========================

	@Override
	public String getUID() {
		return null;
	}

	public Map<String, ?> getAttributes() {
		return null;
	}

	public String getName() {
		return null; // No user defined name
	}

	public void setName(String name) {
		// unsupported
	}

	public Set<String> getTags() {
		return null; 
	}

	public void setTags(Set<String> tags) {
		// unsupported		
	}

	public List<String> getObjectClass() {
		return null;
	}
	
	public ItemMetadata getItemMetadata() {
		return null; // No metadata
	}
}
