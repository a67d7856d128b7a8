/*
 * Supplies shared plumbing for ONVIF items that act both as a device-class SPI and as a functional
 * item. It keeps the device class, property and operation names and service id given at
 * construction, and answers the remaining item queries with null or no-ops that subclasses may
 * override. setDeviceSpi must be called before the metadata getters, because they look up defaults
 * through the device's admin SPI. Subclasses report new values through propertyChanged, which
 * forwards them to the same admin SPI.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.events;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractItem implements OnvifDcSpi, FunctionalItem {

	String dc;

	/**
	 * Starts equal to dc and is the key used for the default metadata lookups, so the two differ
	 * only if code reassigns one of these package-visible fields.
	 */
	String internalDC;

	final String[] propNames;

	final String[] opNames;

	final String serviceId;

	/**
	 * Stays null until setDeviceSpi runs; checkHomeDevice turns that state into an
	 * IllegalStateException for the metadata getters.
	 */
	OnvifDeviceSpi hd = null;

	public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceId) {
		this.internalDC = dc;
		this.dc = dc;
		this.propNames = propNames;
		this.opNames = opNames;
		this.serviceId = serviceId;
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
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		// A device without an admin SPI yields null metadata rather than an error.
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(internalDC, null, propertyName);
	}

	@Override
	public Map<String, String> getOperationMetaData(String operationName) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(internalDC, null, operationName);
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
		// do nothing
	}

	@Override
	public Set<String> getTags() {
		return null;
	}

	@Override
	public void setTags(Set<String> tags) {
		// do nothing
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

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public void initialize() throws HomeDeviceException {
		// do nothing
	}

	@Override
	public void deinitialize() {
		// do nothing
	}

	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		hd = customHomeDevice;
	}

	protected void checkHomeDevice() {
		if (hd == null) {
			throw new IllegalStateException("home device is null");
		}
	}

	/**
	 * Unlike the metadata getters this does not call checkHomeDevice, so setDeviceSpi must already
	 * have run; when the device has no admin SPI the change is dropped without notice.
	 */
	protected void propertyChanged(String propertyName, Object value) {
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if (hdaSpi != null) {
			hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
		}
	}

}
