package com.zalnoren.mbs.impl.services.onvif.da.provider.cert;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DC SPI implementation for the DC classes with properties and operations
 * (FunctionalItem).
 */
public abstract class AbstractItem implements OnvifDcSpi, FunctionalItem {
	String dc;
	final String[] propNames;
	final String[] opNames;
	final String serviceId;

	/**
	 * Stays null until setDeviceSpi is called; checkHomeDevice guards the metadata getters against
	 * that state.
	 */
	OnvifDeviceSpi hd = null;
	
	public AbstractItem(String dc, String[] propNames, String[] opNames,
			String serviceId) {
		super();
		this.dc = dc;
		this.propNames = propNames;
		this.opNames = opNames;
		this.serviceId = serviceId;
	}

	// methods for getting FI data and notifying about property changes

	public String getDeviceClass() {
		return dc;
	}

	public String[] getPropertyNames() {
		return propNames;
	}

	public String[] getOperationNames() {
		return opNames;
	}

	/**
	 * The identity and descriptive getters below return null or do nothing by default; subclasses
	 * override the ones they support.
	 */
	public String getType() {
		return null;
	}

	/**
	 * Returns unique ID for this DC object (user-readable name), which can be
	 * used for references. It is the responsibility of the DC object
	 * implementation to fulfill that its name is a unique one. Can be
	 * <tt>null</tt>.
	 * 
	 * @return the name
	 */
	public String getUID() {
		return null;
	}

	/**
	 * Returns the name of this DC object Can be <tt>null</tt>.
	 * 
	 * @return the name
	 */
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

	public Map<String, ?> getAttributes() {
		return null;
	}

	/**
	 * Zero is returned for every property name.
	 */
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void initialize() throws HomeDeviceException {
	}

	public void deinitialize() {
	}

	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		this.hd = customHomeDevice;
	}

	protected void checkHomeDevice() {
		if (null == hd) {
			throw new IllegalStateException("home device is null");
		}
	}

	/**
	 * Assumes setDeviceSpi has already been called: there is no checkHomeDevice here, so a null hd
	 * fails on the first line. A missing admin SPI silently drops the notification.
	 */
	protected void propertyChanged(String propertyName, Object value) {
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if (null != hdaSpi) {
			hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName,
					value);
		}
	}

    /**
     * Throws IllegalStateException before a device SPI is set; returns null when the device has no
     * admin SPI. The device class is passed with a null second argument.
     */
    public Map<String, Object> getPropertyMetaData(String propertyName) {
		checkHomeDevice();
        HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
    }

    public Map<String, String> getOperationMetaData(String operationName) {
		checkHomeDevice();
        HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
    }
}
