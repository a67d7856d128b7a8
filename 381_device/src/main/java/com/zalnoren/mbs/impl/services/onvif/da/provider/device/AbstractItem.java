/*
 * Base class for the ONVIF device-class objects in this package. It stores the device class name,
 * the property and operation name arrays and the service id that each subclass passes in, and it
 * answers most FunctionalItem queries with null or no-ops for subclasses to override. setDeviceSpi
 * must run before the metadata lookups or propertyChanged, because both read the stored device
 * SPI. Metadata comes from that device's admin SPI, and property changes are forwarded to it.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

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

	String dc;					// Notice: Do not use directly! Use method getDeviceClass() instead.
	String dcInternal;			// Should be used only in methods getPropertyMetaData() / getOperationMetaData()
	final String[] propNames;
	final String[] opNames;
	final String serviceId;

	public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceId){
		this.dc = this.dcInternal = dc;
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
	public String[] getOperationNames()
	{
		return opNames;
	}

	// TODO: should return polling interval in ms or should it be different parameter?
	@Override
	public long getDefaultPollingInterval(String propertyName) {
		// Every property reports 0 here.
		return 0;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		// Throws IllegalStateException until setDeviceSpi has supplied a device; when the device
		// has no admin SPI the result is null rather than an exception.
		checkHomeDevice();

		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		// Looks up defaults by dcInternal with a null second argument, so the answer depends only
		// on the class name and the property name.
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(this.dcInternal, null, propertyName);
	}

	@Override
	public Map<String, String> getOperationMetaData(String operationName) {
		checkHomeDevice();

		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		// Same lookup as for properties, keyed by dcInternal and the operation name, with a null
		// second argument.
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(this.dcInternal, null, operationName);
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
	public void setTags(Set<String> newTags) {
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
	public Set<String> getTags() {
		return null;
	}

	@Override
	public ItemMetadata getItemMetadata() {
		return null;
	}

	@Override
	public String getServiceId()
	{
		return serviceId;
	}

	@Override
	public void initialize() throws HomeDeviceException {
	}

	@Override
	public void deinitialize() {
	}

	/**
	 * Set only through setDeviceSpi; read by both metadata lookups and by propertyChanged.
	 */
	OnvifDeviceSpi hd = null;

	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		this.hd = customHomeDevice;
	}

	protected void checkHomeDevice(){
		if(hd == null){
			throw new IllegalStateException("home device is null");
		}
	}

	protected void propertyChanged(String propertyName, Object value){
		// Unlike the metadata methods this does not call checkHomeDevice, so it relies on
		// setDeviceSpi having run already; change events are dropped when the admin SPI is absent.
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if(hdaSpi != null) {
			hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
		}
	}
}
