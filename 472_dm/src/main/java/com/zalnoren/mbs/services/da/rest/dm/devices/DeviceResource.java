package com.zalnoren.mbs.services.da.rest.dm.devices;

import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.da.rest.dm.adapter.AdapterResource;
import com.zalnoren.mbs.services.fim.rest.fm.items.ItemCollectionResource;
import com.zalnoren.mbs.services.rest.IdentifiableResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a device.
 */

@XmlType(name = "device")
@XmlRootElement(name = "device")
public class DeviceResource extends IdentifiableResource {	
	/**
	 * This is boxed, so null means the time is unknown and the element is omitted.
	 */
	private Long timeCreated;
	private DeviceStatus status;
	/**
	 * Values are untyped, so their serialization depends on each runtime value type.
	 */
	private Map<String, ?> attributes;
	/**
	 * The adapter is embedded as a full AdapterResource, not as a link.
	 */
	private AdapterResource adapter;
	private DeviceErrorDescription error;
	/**
	 * Items are nested as an ItemCollectionResource from the fim package.
	 */
	private ItemCollectionResource items;
	
	/**
	 * Gets time when this device was created.
	 *
	 * @return the timeCreated
	 */
	@XmlElement(name = DeviceResourceFields.TIME_CREATED, required = false)
	public Long getTimeCreated() {
		return timeCreated;
	}
	/**
	 * Sets time when this device was created.
	 *
	 * @param timeCreated the timeCreated to set
	 */
	public void setTimeCreated(Long timeCreated) {
		this.timeCreated = timeCreated;
	}

	/**
	 * Gets the device status.
	 *
	 * @return the status
	 */
	@XmlElement(name = DeviceResourceFields.STATUS, required = false)
	public DeviceStatus getStatus() {
		return status;
	}
	/**
	 * Sets status of the device.
	 *
	 * @param status the status to set
	 */
	public void setStatus(DeviceStatus status) {
		this.status = status;
	}
	
	/**
     * Gets the device attributes.
     * @return the attributes
     */
	@XmlElement(name = DeviceResourceFields.ATTRIBUTES, required = false)
	public Map<String, ?> getAttributes() {
		return attributes;
	}
	
	/**
	 * Sets the attributes of the device
	 * @param attributes the attributes to set
	 */
	public void setAttributes(Map<String, ?> attributes) {
		this.attributes = attributes;
	}
	
	@XmlElement(name = DeviceResourceFields.ADAPTER, required = false)
	public AdapterResource getAdapter() {
		return adapter;
	}
	
	public void setAdapter(AdapterResource adapter) {
		this.adapter = adapter;
	}
	
	@XmlElement(name = DeviceResourceFields.ERROR, required = false)
	public DeviceErrorDescription getError() {
		return error;
	}

	public void setError(DeviceErrorDescription error) {
		this.error = error;
	}

	/**
     * Gets the device items.
     * @return the items
     */
	@XmlElement(name = DeviceResourceFields.ITEMS, required = false)
	public ItemCollectionResource getItems() {
		return items;
	}
	
	/**
	 * Sets the items of the device
	 * @param items the items to set
	 */
	public void setItems(ItemCollectionResource items) {
		this.items = items;
	}
}
