package com.zalnoren.mbs.impl.services.onvif.da.provider.media;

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
 * {@link AbstractItem} is a functional item extending / implementing helper class.
 *
 */
public abstract class AbstractItem implements OnvifDcSpi, FunctionalItem {
	/**
	 * Device class name reported by getDeviceClass and used as the key when asking the admin SPI
	 * for default metadata.
	 */
	String dc;
	
	/**
	 * Arrays are handed out as they stand by the getters, so callers share them with this item.
	 */
	final String[] propNames;
	
	final String[] opNames;
	
	final String serviceId;

	/**
	 * Stays null until setDeviceSpi is called; the metadata methods throw IllegalStateException
	 * before then.
	 */
	OnvifDeviceSpi hd = null;
	
	public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceId) {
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
	
	// This could be overridden to provide polling interval for a property.
	@Override
	public long getDefaultPollingInterval(String propertyName) {
		return 0;
	}

	// This could be overridden to return specific values for property metadata.
	@Override
	public Map<String,Object> getPropertyMetaData(String propertyName) {
		checkHomeDevice();
		// The admin SPI may be null, in which case no default metadata is available and null is
		// returned.
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
	}

	// This could be overridden to return specific values for operation metadata.
	@Override
	public Map<String,String> getOperationMetaData(String operationName) {
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
	}
	
	// Base class implementations, override method in descendant classes if needed.
	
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
	public void setName(String name) { }
	
	@Override
	public Set<String> getTags() {
		return null;
	}
	
	@Override
	public void setTags(Set<String> tags) { }
	
	@Override
	public List<String> getObjectClass() {
		return null;
	}
	
	@Override
	public Map<String,?> getAttributes() {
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

	public void initialize() throws HomeDeviceException { }
	
	public void deinitialize() { }
	
	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		hd = customHomeDevice;
	}

	/**
	 * Throws an {@link IllegalStateException} if no home device has been set.
	 */
	protected void checkHomeDevice() {
		// Fails fast with a clear message instead of a NullPointerException on the next
		// dereference.
		if (hd == null) {
			throw new IllegalStateException("home device is null");
		}
	}

	/**
	 * Notify the service that property value has changed in this class. Property
	 * value could change as a result of Set or Operation invocations.
	 * 
	 * @param propertyName
	 *            name of the property.
	 * @param value
	 *            new value of the property.
	 */
	protected void propertyChanged(String propertyName, Object value) {
		// No checkHomeDevice here, so calling this before setDeviceSpi throws NullPointerException
		// rather than IllegalStateException.
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if (hdaSpi != null) {
			// Passes this item so the admin can tell which device class object changed.
			hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
		}
	}
}
