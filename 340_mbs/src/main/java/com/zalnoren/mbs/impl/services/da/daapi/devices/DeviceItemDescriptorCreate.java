/*
 * Collects what is known about a device item descriptor while it is being created. The constructor
 * verifies the passed attributes and sorts each entry: those the base class accepts as adapter
 * properties are skipped here, the rest go into the API attributes. SPI properties arrive through
 * the overridden addDeviceSpiProperty into a separate map. Errors reported through
 * trackErrorProperty throw IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.DeviceItemAttributesVerifier;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DevicePropertiesInternal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for holding temporarily information 
 * about device item descriptors during the device item 
 * descriptor creation.
 */
public class DeviceItemDescriptorCreate extends DevicePropertiesInternal {	
	/**
	 * Capacity 8 with load factor 1 lets the SPI map hold 8 entries without resizing.
	 */
	private static final int SIZE = 8;
	private static final float LOAD_FACTOR = 1;
	private String uid;
	private String name;
	private Set<String> tags;
	private DeviceItemDescriptorCreateData itemDescriptorData;
	private HashMap<String, String> spiProperties;
	private DAPropertyArray<Object> apiAttributes;
	
	public DeviceItemDescriptorCreate(DACore da, AdapterInternal adapterInternal, 
			DeviceItemDescriptorCreateData itemDescriptorData, String uid, 
			String name, Set<String> tags, Map<?, ?> attributes) {
		super(da, adapterInternal);
		this.uid = uid;
		this.name = name;
		this.tags = tags;
		this.itemDescriptorData = itemDescriptorData;
		// Both collections are created before initAttributes, which writes into apiAttributes;
		// spiProperties is ready for addDeviceSpiProperty calls from the base class.
		spiProperties = new HashMap<String, String>(SIZE, LOAD_FACTOR);
		apiAttributes = new DAPropertyArray<Object>(SIZE);
		initAttributes(attributes);
	}
	
	/**
	 * When the verifier reports an error, it is tracked and no attribute is stored, leaving
	 * apiAttributes empty.
	 */
	private void initAttributes(Map<?, ?> attributes) {
		DeviceItemAttributesVerifier verifier = DeviceItemAttributesVerifier.
				verify(attributes, LogInternal.log, DAApiLog.DEVICES);
		String errorMessage = verifier.getErrorMessage();
		if (errorMessage != null) {
			trackErrorPropertyInternal(null, errorMessage);
			return;
		}

		for (Map.Entry<String, Object> entry : verifier.getAttributes().entrySet()) {
			String attribute = entry.getKey();
			Object value = entry.getValue();
			// The key is passed twice, and a true result means the base class has taken the entry
			// as an adapter property, so it must not also become an API attribute.
			if (super.isAdapterProperty(attribute, attribute, value)) {
				continue;
			}
			propertyManager.put(apiAttributes, attribute, value);
		}
	}
	
	public DeviceItemDescriptorCreateData getDescriptorData() {
		return itemDescriptorData;
	}
	
	public String getUID() {
		return uid;
	}
	
	public String getName() {
		return name;
	}
	
	public Set<String> getTags() {
		return tags;
	}
	
	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}

	@Override
	protected void addDeviceSpiProperty(String name, String value) {
		spiProperties.put(name, value);
	}

	public HashMap<String, String> getSpiProperties() {
		return spiProperties;
	}

	@Override
	protected void trackErrorProperty(Object key, String message) {
		throw new IllegalArgumentException(message);
	}
}
