package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The DeviceDescriptor describes a Device to be {@link DeviceAdmin#createDevice(DeviceDescriptor) created} 
 * through the Device Admin.
 * 
 */
@Version("1.0.0")
@SuppressWarnings("ALL")
public class DeviceDescriptor {

	/**
	 * At most one of attributes and attributesValues is ever set. The public constructor fills
	 * attributes and leaves attributesValues null, while create() fills attributesValues and
	 * leaves attributes null. Readers must handle null on the unused one.
	 */
	private String			uid;
	private String			name;
	private Set<String>		tags;
	private String			adapterName;
	private Collection<DeviceItemDescriptor> items;
	private	Map<String, String> attributes;
	private Map<String, ?> attributesValues;
	
	@Constructor({ "uid", "name", "tags", "adapter.name", "items", "attributes" })
    public DeviceDescriptor(String uid, String name, Set<String> tags, String adapterName, 
		Collection<DeviceItemDescriptor> items, Map<String, String> attributes) {
		this(uid, name, tags, adapterName, items);
		// Null or empty input becomes the shared immutable empty map. Otherwise the map is copied,
		// so later changes to the caller's map do not reach the descriptor.
		this.attributes = (attributes == null || attributes.isEmpty()) ? Collections.EMPTY_MAP : new HashMap<String, String>(attributes);
	}
	
	private DeviceDescriptor(String uid, String name, Set<String> tags, String adapterName, Collection<DeviceItemDescriptor> items) {
        // Checked before any field is set, so a null or blank adapter name fails with
        // IllegalArgumentException. UID and name are not checked and may be null.
        DeviceItemDescriptor.checkMandatoryProperty("adapter.name", adapterName);
	    
		this.uid = uid;
		this.name = name;
		// Same rule as attributes: an immutable empty set when nothing is given, otherwise a copy.
		this.tags = (tags == null || tags.isEmpty()) ? Collections.EMPTY_SET : new HashSet<String>(tags);
		this.adapterName = adapterName;
		// An immutable empty list when nothing is given, otherwise a copy in the caller's
		// iteration order.
		this.items = (items == null || items.isEmpty()) ? Collections.EMPTY_LIST : new ArrayList<DeviceItemDescriptor>(items);
	}
	
	/**
	 * Creates a DeviceDescriptor instance with ready-to-use attribute names and values.
	 * 
	 * @param uid device UID
	 * @param name device name
	 * @param tags device tags
	 * @param adapterName name of the protocol adapter required for the device
	 * @param items device items that are to be created with the device
	 * @param attributesValues device attribute values.
	 * 
	 * @see DeviceAdmin#createDevice(DeviceDescriptor)
	 */
	public static DeviceDescriptor create(String uid, String name, Set<String> tags, String adapterName, 
			  Collection<DeviceItemDescriptor> items, Map<String, ?> attributesValues) {
			DeviceDescriptor deviceDescriptor = new DeviceDescriptor(uid, name, tags, adapterName, items);
			// Only the raw-value map is filled here, so getAttributes() returns null for
			// descriptors built by create().
			deviceDescriptor.attributesValues = (attributesValues == null || attributesValues.isEmpty()) ? 
					Collections.EMPTY_MAP : new HashMap<String, Object>(attributesValues);
			return deviceDescriptor;
		}
	
	/**
	 * Returns the UID to be set to the Device.
	 * @return The UID to be set to the Device.
	 */
	@Getter("uid")
    @Description("Device UID")
	public String getUID() {
		return uid;
	}
	
	/**
	 * Returns the name to be set to the Device.
	 * @return The name to be set to the Device.
	 */
    @Description("Device name")
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the tags to be set to the Device.
	 * @return The tags to be set to the Device. Empty Set if no tags were given.
	 */
    @Description("Device tags")
	public Set<String> getTags() {
		return tags;
	}
	
	/**
	 * Returns the name of the adapter to implement the Device.
	 * @return The name of the adapter to implement the Device.
	 * @see AdapterInfo
	 */
    @Getter("adapter.name")
    @Description("Device adapter name")
	public String getAdapterName() {
		return adapterName;
	}
	
	/**
	 * Returns the DeviceItems to be created with the Device.
	 * @return The DeviceItems to be created with the Device.
	 * The method returns an empty collection if no items are expected.
	 */
    @Description("Device items to be added")
	public Collection<DeviceItemDescriptor> getItems() {
		return items;
	}
	
	/**
	 * Returns the Device attributes.
	 * @return The Device attributes.
	 * Empty map if none were given to the public constructor.
	 */
    @Description("Device attributes with their JSON String representations")
	public Map<String, String> getAttributes() {
		// Null, not empty, for descriptors built through create().
		return attributes;
	}
	
	/**
	 * Null for descriptors built through the public constructor. Values are kept as given, not as
	 * JSON strings.
	 */
	@Ignore
	public Map<String, ?> getAttributesValues() {
		return attributesValues;
	}
}
