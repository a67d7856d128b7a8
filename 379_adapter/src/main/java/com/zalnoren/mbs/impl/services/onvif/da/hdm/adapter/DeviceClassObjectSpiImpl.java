/*
 * Base for ONVIF device-class objects: it stores the device-class name, the property and operation
 * name arrays and a type. Metadata requests and property-change reports go through the attached
 * home device, which must be set with setCustomHomeDeviceSpi first or checkHomeDevice throws
 * IllegalStateException. Identity, tags, attributes and lifecycle hooks default to null or no-ops.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DeviceClassObjectSpiImpl implements 
		OnvifDcSpi {	
	/*
	 * The home device.
	 */
	
	protected OnvifDeviceSpi hd = null;

	private String dc;

	private final String[] properties;
	
	private final String[] operations;

	private String type = null;

	protected final Object lock;


	public DeviceClassObjectSpiImpl(String dc, String[] properties,
			String[] operations, String p_type) {
		this.dc = dc;
		this.properties = properties;
		this.operations = operations;
		this.type = p_type;
		// The lock is a new String built at run time, so each instance gets its own monitor
		// object.
		this.lock = "Onvif DCO " + dc + "#" + hashCode();
	}

	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}
	
	@Override
	public String getDeviceClass() {
		return dc;
	}

	public Map getOperationMetaData(String operationName) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		// With no admin attached to the device, the metadata result is null.
		Map metadata = hdaSpi == null ? null : hdaSpi
				.getDefaultOperationMetaData(dc, type, operationName);

		return metadata;
	}

	public String[] getOperationNames() {
		return operations;
	}

	public Map getPropertyMetaData(String propertyName) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		Map metadata = hdaSpi == null ? null : hdaSpi
				.getDefaultPropertyMetaData(dc, type, propertyName);
		return metadata;
	}

	public String[] getPropertyNames() {
		return properties;
	}

	@Override
	public String getType() {
		return type;
	}
	
	/**
	 * Any Derived class should call this method if some of its property values
	 * has been changed
	 * @param propertyKey the id of the property that has been changed.
	 * @param newValue the new property value.
	 */
	protected void propertyChanged(String propertyKey, Object newValue) {
		checkHomeDevice();
		// Reports through the device, which forwards to its admin only when one is set.
		hd.deviceClassObjectPropertyChanged(this, propertyKey, newValue);
	}
	
	public void setCustomHomeDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		this.hd = customHomeDevice;	
	}
	
	@Override
	public void initialize() throws HomeDeviceException {
	}

	@Override
	public void deinitialize() {
	}
	
	protected void checkHomeDevice() {
		if (hd == null) {
			throw new IllegalStateException("home device is null for DC " + dc);
		}
	}
	
	@Override
	public String getUID() {
		// Null defaults; subclasses that need an identity or attributes override these.
		return null;
	}
	
	@Override
	public String getName() {
		return null;
	}
	
	public void setName(String name) {
	}
	
	public Set<String> getTags() {
		return null;
	}

	public void setTags(Set<String> tags) {
	}
	
	public List<String> getObjectClass() {
		return null;
	}
	
	@Override
	public Map<String, ?> getAttributes() {
		return null;
	}
	
	public ItemMetadata getItemMetadata() {
		return null;
	}

	
}
