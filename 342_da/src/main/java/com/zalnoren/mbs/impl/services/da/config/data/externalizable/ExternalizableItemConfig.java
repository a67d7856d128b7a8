package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemConfigurationDataImpl;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the externalizable conterpart of the ItemConfigurationData. Holds the
 * accessible service's data.
 * 
 */
public class ExternalizableItemConfig implements
		ConvertableExternalizable<ItemConfigurationData> {

	/**
	 * Indicates that no fields of the item configuration will be stored.
	 */
	private static final byte MASK_EMPTY = 0x00; // 0

	/**
	 * Indicates that the tags field of the item configuration will be stored.
	 */
	private static final byte MASK_TAGS = 0x01; // 1

	/**
	 * Indicates that the name field of the item configuration will be stored.
	 */
	private static final byte MASK_NAME = 0x02; // 2

	/**
	 * Indicates that the properties field of the item configuration will be
	 * stored.
	 */
	private static final byte MASK_PROPERTIES = 0x04; // 4

	/**
	 * Indicates that the operations field of the item configuration will be
	 * stored.
	 */
	private static final byte MASK_OPERATION = 0x08; // 8

	/**
	 * Indicates that the attributes field of the item configuration will be
	 * stored.
	 */
	private static final byte MASK_ATTRIBUTE = 0x010; // 16

	/**
	 * The name of the item configuration. [n bytes]
	 */
	private String name;

	/**
	 * Specifies a set of strings to be associated with the item config item.
	 * [n bytes]
	 */
	private Set<String> tags;

	/**
	 * Stores attributes as strings associated either with values or value lists.
	 * [n bytes]
	 */
	private Map<String, ExternalizableAttributeValue> attributes;

	/**
	 * A collection of properties accessible as items. [n bytes]
	 */
	private List<ExternalizableItemProperty> properties;

	/**
	 * A collection of operations accessible as items. [n bytes]
	 */
	private List<ExternalizableItemOperation> operations;

	/**
	 * Creates an externalizable copy of the given item configuration data.
	 */
	public ExternalizableItemConfig(ItemConfigurationData configuration) {
		this.name = configuration.getName();
		this.tags = configuration.getTags();

		// Only collections that are not null are converted, so a missing part leaves its field
		// null and getMask leaves the matching bit clear.
		Map<String, AttributeValue> configAttributes = configuration
				.getAttributes();
		if (configAttributes != null)
			this.attributes = fillAttributes(configAttributes);

		List<PropertyConfigurationData> props = configuration
				.getPropertyData();
		if (props != null)
			this.properties = fillProperties(props);

		List<OperationConfigurationData> operation = configuration
				.getOperationData();
		if (operation != null)
			this.operations = fillOperations(operation);
	}

	public ExternalizableItemConfig() {
	}

	/**
	 * Stores all the stored fields in the external configuration. [n bytes]
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		// create mask
		byte mask = getMask();

		// write mask
		PDataStream.writeByte(mask, oStream);

		// write data
		if ((mask & MASK_NAME) == MASK_NAME)
			PDataStream.writeUTF(this.name, oStream);
		// The write order is name, tags, attributes, properties, operations. This differs from the
		// bit values, and readObject must follow the same sequence.
		if ((mask & MASK_TAGS) == MASK_TAGS)
			ExternalizableUtil.writeStringCollection(this.tags, oStream);
		if ((mask & MASK_ATTRIBUTE) == MASK_ATTRIBUTE)
			ExternalizableUtil.writeExternalizableMap(this.attributes, oStream);
		if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES)
			ExternalizableUtil.writeExternalizableCollection(this.properties,
					oStream);
		if ((mask & MASK_OPERATION) == MASK_OPERATION)
			ExternalizableUtil.writeExternalizableCollection(this.operations,
					oStream);
	}

	/**
	 * Reads the fields of the item configuration with state indicated by the
	 * hint (mask). The fields to be read depend on the state of the hint. [n
	 * bytes]
	 */
	public void readObject(InputStream iStream) throws Exception {
		// read mask
		byte mask = PDataStream.readByte(iStream);

		// read fields according to the mask
		if ((mask & MASK_NAME) == MASK_NAME)
			this.name = PDataStream.readUTF(iStream).intern();
		// Any section whose bit is not set leaves its field null, or keeps its old value if this
		// instance is reused.
		if ((mask & MASK_TAGS) == MASK_TAGS) {
			this.tags = new HashSet<String>(18, 0.75F);
			ExternalizableUtil.readStringCollection(this.tags, iStream);
		}
		if ((mask & MASK_ATTRIBUTE) == MASK_ATTRIBUTE)
			this.attributes = ExternalizableUtil.readExternalizableMap(
					ExternalizableAttributeValueFactory.getInstance(), iStream);
		if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// The list is made before the read, and the util call fills it in place using
			// instances from the factory.
			this.properties = new ArrayList<ExternalizableItemProperty>(10);
			ExternalizableUtil.readExternalizableCollection(this.properties,
					ExternalizableItemPropertyFactory.getInstance(), iStream);
		}
		if ((mask & MASK_OPERATION) == MASK_OPERATION) {
			this.operations = new ArrayList<ExternalizableItemOperation>(10);
			ExternalizableUtil.readExternalizableCollection(this.operations,
					ExternalizableItemOperationFactory.getInstance(), iStream);
		}
	}

	/**
	 * Creates ItemConfigData from the stored fields.
	 * 
	 */
	public ItemConfigurationData convert() {
		// An absent list becomes an empty list, so convert never passes null properties or
		// operations, although name and tags may be null.
		List<PropertyConfigurationData> tempProperties = CommonUtility
				.emptyList();
		if (properties != null)
			tempProperties = ExternalizableUtil.convertCollection(
					new ArrayList<PropertyConfigurationData>(properties.size()), properties);

		List<OperationConfigurationData> tempOperations = CommonUtility
				.emptyList();
		if (operations != null)
			tempOperations = ExternalizableUtil.convertCollection(
					new ArrayList<OperationConfigurationData>(operations.size()), operations);

		Map<String, AttributeValue> tempAttributes = CommonUtility
				.emptyMap();
		if (attributes != null)
			tempAttributes = ExternalizableUtil.convertMap(attributes);

		return new ItemConfigurationDataImpl(name, tags, tempAttributes,
				tempProperties, tempOperations);
	}

	/**
	 * Create a hint which specifies the fields in the configuration which will
	 * be stored when writeObject(OutputStream) is called.
	 * 
	 * @return the hint with bits set in specific fields.
	 */
	private byte getMask() {
		byte retval = MASK_EMPTY;
		if (this.tags != null)
			retval |= MASK_TAGS;
		// An empty properties or operations list is treated like null and is not written at all.
		// After a round trip it reads back as null, which convert turns into an empty list.
		if (this.properties != null && !this.properties.isEmpty())
			retval |= MASK_PROPERTIES;
		if (this.operations != null && !this.operations.isEmpty())
			retval |= MASK_OPERATION;
		if (this.name != null)
			retval |= MASK_NAME;
		// The attributes map is written even when it is empty, unlike the properties and
		// operations lists.
		if (this.attributes != null)
			retval |= MASK_ATTRIBUTE;
		return retval;
	}

	/**
	 * Creates a collection of externalizable and ready to be persisted items.
	 * 
	 * @param props
	 *            - the properties to be converted.
	 * 
	 * @return the collection of the converted items.
	 */
	private static ArrayList<ExternalizableItemProperty> fillProperties(
			List<PropertyConfigurationData> props) {
		int size = props.size();
		ArrayList<ExternalizableItemProperty> retval = new ArrayList<ExternalizableItemProperty>(
				size);
		for (int i = 0; i < size; i++)
			retval.add(new ExternalizableItemProperty(props.get(i)));
		return retval;
	}

	/**
	 * Creates a collection of externalizable and ready to be persisted items.
	 * 
	 * @param operation
	 *            - the operations to be converted.
	 * 
	 * @return the collection of the converted items.
	 */
	private static ArrayList<ExternalizableItemOperation> fillOperations(
			List<OperationConfigurationData> operation) {
		int size = operation.size();
		ArrayList<ExternalizableItemOperation> retval = new ArrayList<ExternalizableItemOperation>(
				size);
		for (int i = 0; i < size; i++)
			retval.add(new ExternalizableItemOperation(operation.get(i)));
		return retval;
	}

	/**
	 * Creates a Map of externalizable and ready to be persisted attributes.
	 * 
	 * @param attributes
	 *            - the attributes to be converted.
	 * 
	 * @return the Map of the converted attributes.
	 */
	private static Map<String, ExternalizableAttributeValue> fillAttributes(
			Map<String, AttributeValue> attributes) {
		Map<String, ExternalizableAttributeValue> retval = new HashMap<String, ExternalizableAttributeValue>(
				18, 0.75f);
		for (Map.Entry<String, AttributeValue> entry : attributes.entrySet())
			retval.put(entry.getKey(), new ExternalizableAttributeValue(entry
					.getValue()));
		return retval;
	}
}
