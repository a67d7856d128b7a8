package com.zalnoren.mbs.services.da;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The DeviceItemDescriptor class describes a DeviceItem to be created for a Device.
 * 
 */
@Version("1.0.0")
@SuppressWarnings("ALL")
public class DeviceItemDescriptor {

	/**
	 * At most one of attributes and attributesValues is set: the public constructor fills
	 * attributes, and create() fills attributesValues. The other stays null.
	 */
	private String objectClass;
	private String uid;
	private	String	name;
	private	Set<String> tags;
	private Map<String, String> attributes;
	private Map<String, ?> attributesValues;
	
	@Constructor({ "objectClass", "uid", "name", "tags", "attributes" })
    public DeviceItemDescriptor(String objectClass, String uid, String name, Set<String> tags, Map<String, String> attributes) {
	    this(objectClass, uid, name, tags);
		// Null or empty input becomes the shared immutable empty map; otherwise a copy is kept.
		this.attributes = (attributes == null || attributes.isEmpty()) ? Collections.EMPTY_MAP : new HashMap<String, String>(attributes);
	}

	private DeviceItemDescriptor(String objectClass, String uid, String name, Set<String> tags) {
	    // Only objectClass is mandatory; uid and name may be null.
	    checkMandatoryProperty("objectClass", objectClass);

	    this.objectClass = objectClass;
		this.uid = uid;
		this.name = name;
		this.tags = (tags == null || tags.isEmpty()) ? Collections.EMPTY_SET : new HashSet<String>(tags);
	}
	
	/**
	 * Creates a DeviceItemDescriptor instance with ready-to-use attribute names and values.
	 * 
	 * @param objectClass device item fully qualified class name
	 * @param uid the unique identifier of the Device Item as String.
	 * @param name the name of the Device Item as String.
	 * @param tags the tags of the Device Item.
	 * @param attributesValues item attribute values.
	 * 
	 * @return the Device Item descriptor
	 */
	public static DeviceItemDescriptor create(String objectClass, String uid, String name, Set<String> tags, Map<String, ?> attributesValues) {
		DeviceItemDescriptor deviceItemDescriptor = new DeviceItemDescriptor(objectClass, uid, name, tags);
		// Only the raw-value map is filled here, so getAttributes() returns null for these
		// descriptors.
		deviceItemDescriptor.attributesValues = (attributesValues == null || attributesValues.isEmpty()) ? 
				Collections.EMPTY_MAP : new HashMap<String, Object>(attributesValues);
		return deviceItemDescriptor;
	}

    /**
     * Returns the fully qualified class name of the DeviceItem.
     * 
     * @return The class name.
     */
    @Description("Device item fully qualified class name")
	public String getObjectClass()
    {
        return objectClass;
    }

	/**
	 * Returns the UID to be set to the DeviceItem.
	 * @return The UID.
	 */
	@Getter("uid")
    @Description("Item UID")
	public String getUID() {
		return uid;
	}
	
	/**
	 * Returns the name to be set to the DeviceItem.
	 * @return The name.
	 */
    @Description("Item name")
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the tags of the DeviceItem.
	 * @return The tags.
	 */
    @Description("Item tags")
	public Set<String> getTags() {
		return tags;
	}
	
	/**
	 * Returns the attributes of the DeviceItem.
	 * @return The attributes.
	 */
    @Description("Item attributes with their JSON String representations")
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Ignore
	public Map<String, ?> getAttributesValues() {
		return attributesValues;
	}

	/**
	 * Package-private so DeviceDescriptor can reuse it. A blank value counts as missing: "  "
	 * fails like null. The message names the property, e.g. Value is expected for property
	 * 'objectClass'.
	 */
	static void checkMandatoryProperty(String name, String value) {
        if(value == null || value.trim().length() == 0)
        	throw new IllegalArgumentException("Value is expected for property '" + name + '\'');
    }
}
