package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.DeviceConfigDataImpl;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores a externalizable form of the DeviceConfigurationData interface. It is
 * used to decrease the number of bytes when the object is persisted. The
 * pointer members are checked for null values, if there is such value, the
 * specific bit of the mask is set to 0. [n bytes]
 * 
 */
public class ExternalizableDeviceData implements
		ConvertableExternalizable<DeviceConfigurationData> {

	/**
	 * Indicates that the fields of the device data will not be stored.
	 */
	private static final byte MASK_EMPTY = 0x00; // 0

	/**
	 * Indicates that the name field of the device data will be stored.
	 */
	private static final byte MASK_NAME = 0x01; // 1

	/**
	 * Indicates that the attributes field of the device data will be store.
	 */
	private static final byte MASK_ATTRIBUTES = 0x02; // 2

	/**
	 * Indicates that the tags field of the device data will be stored.
	 */
	private static final byte MASK_TAGS = 0x04; // 4

	/**
	 * The name of the device data. [n bytes]
	 */
	private String name;

	/**
	 * Stores attributes as strings associated either with values or value lists.
	 * [n bytes]
	 */
	private Map<String, ExternalizableAttributeValue> attributes;

	/**
	 * Specifies a set of strings to be associated with the device. [n bytes]
	 */
	private Set<String> tags;

	/**
	 * Default constructor. The reference to the device configuration data is
	 * not used here.
	 */
	public ExternalizableDeviceData() {
	}

	/**
	 * Creates a externalizable copy of the given device configuration data.
	 * 
	 * @param configurationData
	 *            - the given configuration data.
	 */
	public ExternalizableDeviceData(DeviceConfigurationData configurationData) {
		// The name and tags are taken over as references, with no copy made, so later changes to
		// the source set also show up here until writeObject runs.
		this.name = configurationData.getName();
		Map<String, AttributeValue> configAttributes = configurationData.getAttributes();
		// Null attributes stay null, so getMask leaves the attributes bit clear and convert falls
		// back to an empty map.
		if (configAttributes != null) {
			this.attributes = fillAttributes(configAttributes);
		}
		this.tags = configurationData.getTags();
	}

	/**
	 * Stores all stored fields of the device data. [n bytes]
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		// The mask byte comes first in the stream, and readObject relies on it to know which of
		// the optional fields that follow are present.
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream); // Hint
		// The field order here, name then attributes then tags, must be the same in readObject,
		// because the stream carries no field tags of its own.
		if ((mask & MASK_NAME) == MASK_NAME)
			PDataStream.writeUTF(this.name, oStream);
		if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES)
			ExternalizableUtil.writeExternalizableMap(this.attributes, oStream);
		if ((mask & MASK_TAGS) == MASK_TAGS)
			ExternalizableUtil.writeStringCollection(this.tags, oStream);
	}

	/**
	 * Reads the fields of the device data with state indicated by the hint
	 * (mask). [n bytes]
	 */
	public void readObject(InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		if ((mask & MASK_NAME) == MASK_NAME)
			this.name = PDataStream.readUTF(iStream).intern();
		if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES)
			this.attributes = ExternalizableUtil.readExternalizableMap(
					ExternalizableAttributeValueFactory.getInstance(), iStream);
		if ((mask & MASK_TAGS) == MASK_TAGS) {
			// A fresh set is created only when the bit is set; otherwise tags stays null, or keeps
			// whatever value it had before.
			this.tags = new HashSet<String>(18, 0.75f);
			ExternalizableUtil.readStringCollection(this.tags, iStream);
		}
	}

	/**
	 * Creates a device data from the stored fields.
	 * 
	 * @return the newly created device configuration.
	 */
	public DeviceConfigurationData convert() {
		// An absent attributes map becomes an empty map and never null, whereas name and tags are
		// passed on as null when they are absent.
		Map<String, AttributeValue> tempAttributes = CommonUtility.emptyMap();
		if (attributes != null)
			tempAttributes = ExternalizableUtil.convertMap(attributes);
		return new DeviceConfigDataImpl(name, tags, tempAttributes);
	}

	/**
	 * Creates a hint which specifies the fields in the device data which will
	 * be stored when writeObject(OutputStream) is called.
	 * 
	 * @return the hint with bits set in specific fields.
	 */
	private byte getMask() {
		byte retval = MASK_EMPTY;

		// Each bit is set only for a field that is not null. An empty but non-null map or set is
		// still written, as a collection holding no elements.
		if (this.name != null)
			retval |= MASK_NAME;
		if (this.attributes != null)
			retval |= MASK_ATTRIBUTES;
		if (this.tags != null)
			retval |= MASK_TAGS;

		return retval;
	}

	/**
	 * Creates a Map of externalizable and ready to be persisted attributes.
	 * 
	 * @param configAttributes
	 *            - the attributes to be converted.
	 * 
	 * @return the Map of the converted attributes.
	 */
	private static Map<String, ExternalizableAttributeValue> fillAttributes(
			Map<String, AttributeValue> configAttributes) {
		Map<String, ExternalizableAttributeValue> retval = new HashMap<String, ExternalizableAttributeValue>(
				18, 0.75f);
		for (Map.Entry<String, AttributeValue> entry : configAttributes.entrySet())
			retval.put(entry.getKey(), new ExternalizableAttributeValue(entry
					.getValue()));
		return retval;
	}
}
