/*
 * Supplies the device attribute values that the DeviceAttributes base class reads, taking each one
 * live from a device descriptor and its SPI add operation at the moment it is asked for. Vendor
 * and version prefer the descriptor and fall back to the SPI, while properties, SPI attributes and
 * adapter data come from the SPI operation alone. Nothing is cached, so later changes to either
 * source show up on the next call.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;

public class DeviceAttributesDescriptor<D extends HomeDeviceDescriptorInternal> extends DeviceAttributes {

	/**
	 * Source of the SPI properties, SPI attributes, SPI vendor and version, and adapter name and
	 * version.
	 */
	private OperationAddSpi operationAddSpi;

	/**
	 * Source of the API attributes, the additional properties and the preferred vendor and
	 * version.
	 */
	private D descriptor;

	public DeviceAttributesDescriptor(DAPropertyManager propertyManager, OperationAddSpi operationAddSpi, D descriptor){
		super(propertyManager);
		this.operationAddSpi = operationAddSpi;
		this.descriptor = descriptor;
	}

	@Override
	protected DAPropertyArray<?> getAdditionalProperties() {
		return descriptor.getAdditionalProperties();
	}

	@Override
	protected DAPropertyArray<String> getSpiProperties() {
		return operationAddSpi.getSpiProperties();
	}

	@Override
	protected DAPropertyArray<Object> getSpiAttributes() {
		return operationAddSpi.getSpiAttributes();
	}

	@Override
	protected DAPropertyArray<Object> getApiAttributes() {
		return descriptor.getAttributes();
	}


	@Override
	protected String getVendor() {
		// A null descriptor vendor falls back to the SPI vendor: for a descriptor vendor of null
		// and an SPI vendor of "acme", "acme" is returned.
		String vendor = descriptor.getVendor();
		return vendor != null ? vendor : operationAddSpi.getSpiVendor();
	}

	@Override
	protected String getVersion() {
		String version = descriptor.getVersion();
		return version != null ? version : operationAddSpi.getSpiVersion();
	}

	@Override
	protected String getAdapterName() {
		return operationAddSpi.getAdapterName();
	}

	@Override
	protected String getAdapterVersion() {
		// The adapter version is read through the SPI operation's adapter, not stored on the
		// operation itself.
		return operationAddSpi.getAdapterInternal().getAdapterVersion();
	}

}
