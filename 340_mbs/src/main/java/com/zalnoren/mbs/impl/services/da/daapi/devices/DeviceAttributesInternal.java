/*
 * Holds a fixed snapshot of device attribute values for the DeviceAttributes base class, taken
 * when the object is built. One constructor reads them from device and SPI objects, one from an
 * existing device, and one takes each value directly. The getters only return the stored fields,
 * so later changes to the source objects are not seen.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;

public class DeviceAttributesInternal extends DeviceAttributes {
	/**
	 * Every field is set once in a constructor and never reassigned, which makes every getter a
	 * plain read of that snapshot.
	 */
	private DAPropertyArray<?> additionalProperties;
	private DAPropertyArray<String> spiProperties;
	private DAPropertyArray<Object> spiAttributes;
	private DAPropertyArray<Object> apiAttributes;
	private String vendor;
	private String version;
	private String adapterName;
	private String adapterVersion;
	
	/**
	 * Needs a non-null deviceSpiInternal, which supplies the SPI properties, SPI attributes and
	 * adapter data. Additional properties and API attributes are stored as given.
	 */
	public DeviceAttributesInternal(DAPropertyManager propertyManager, HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal, DAPropertyArray<?> additionalProperties, DAPropertyArray<Object> apiAttributes){
		super(propertyManager);
		this.additionalProperties = additionalProperties;
		spiProperties = deviceSpiInternal.getSpiProperties();
		spiAttributes = deviceSpiInternal.getSpiAttributes();
		this.apiAttributes = apiAttributes;
		// When there is no device yet, vendor and version come from the SPI device. Otherwise the
		// device's own values win, even if they are null.
		if (deviceInternal == null) {
			this.vendor = deviceSpiInternal.getSpiVendor();
			this.version = deviceSpiInternal.getSpiVersion();
		} else {
			this.vendor = deviceInternal.getVendor();
			this.version = deviceInternal.getVersion();
		}
		adapterName = deviceSpiInternal.getAdapterName();
		adapterVersion = deviceSpiInternal.getAdapterVersion();
	}
	
	/**
	 * Builds the snapshot from an existing device. deviceInternal and device must be non-null, and
	 * the SPI data comes from the device's own SPI object.
	 */
	public DeviceAttributesInternal(DAPropertyManager propertyManager, HomeDeviceInternal deviceInternal, DeviceImpl device){
		super(propertyManager);
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		additionalProperties = deviceInternal.getApiProperties();
		spiProperties = deviceSpiInternal.getSpiProperties();
		spiAttributes = deviceSpiInternal.getSpiAttributes();
		apiAttributes = device.getApiAttributes();
		vendor = deviceInternal.getVendor();
		version = deviceInternal.getVersion();
		adapterName = deviceSpiInternal.getAdapterName();
		adapterVersion = deviceSpiInternal.getAdapterVersion();
	}
	
	/**
	 * Takes every value directly. The parameter order (adapter name and version, then vendor and
	 * version, API attributes, SPI attributes, SPI properties and additional properties) differs
	 * from the field order, so check it when calling.
	 */
	public DeviceAttributesInternal(DAPropertyManager propertyManager, String adapterName, String adapterVersion, String vendor, String version, DAPropertyArray<Object> apiAttributes, DAPropertyArray<Object> spiAttributes, DAPropertyArray<String> spiProperties, DAPropertyArray<String> additionalProperties){
		super(propertyManager);
		this.additionalProperties = additionalProperties;
		this.spiProperties = spiProperties;
		this.spiAttributes = spiAttributes;
		this.apiAttributes = apiAttributes;
		this.vendor = vendor;
		this.version = version;
		this.adapterName = adapterName;
		this.adapterVersion = adapterVersion;
	}
	
	@Override
	protected DAPropertyArray<?> getAdditionalProperties() {
		return additionalProperties;
	}

	@Override
	protected DAPropertyArray<String> getSpiProperties() {
		return spiProperties;
	}

	@Override
	protected DAPropertyArray<Object> getSpiAttributes() {
		return spiAttributes;
	}

	@Override
	protected DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}

	@Override
	protected String getVendor() {
		return vendor;
	}

	@Override
	protected String getVersion() {
		return version;
	}

	@Override
	protected String getAdapterName() {
		return adapterName;
	}

	@Override
	protected String getAdapterVersion() {
		return adapterVersion;
	}
	

}
