/*
 * Converts a DeviceConfigurationImpl tree to a binary stream and back through PDataStream, with
 * writeObject and readObject as the entry points working on the configuration field. Each write_
 * method has a read_ twin that must consume exactly the same fields in the same order, so a change
 * to one side needs the same change on the other. Most nested objects start with an int mask,
 * built by a getMask_ helper from which fields are non-null, whose bits say which optional parts
 * follow. Maps and arrays are stored as a count plus entries, and attribute values as recursive
 * type-tagged trees.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.AttributeValueImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationInfoImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.OperationConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.PropertyConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * The externalization of the {@link DeviceConfigurationImpl}.
 * 
 */
public class ExternalizableDeviceConfiguration implements Externalizable {
  // mask values of the flags written as int
  private static final int MASK_EMPTY = 0;

  /**
   * Bits of the device-level mask. Each group of masks below is only tested against the mask
   * written for its own level, so equal values such as MASK_CONFIGURATION_DATA and MASK_NAME do
   * not clash.
   */
  private static final int MASK_CONFIGURATION_DATA = 1;

  private static final int MASK_ITEM_CONFIGURATIONS = 2;

  /**
   * Bits of the DeviceConfigurationData mask, combined with OR; for example a name and attributes
   * but no tags give 0x01 | 0x04 = 0x05.
   */
  private static final int MASK_NAME = 0x01;

  private static final int MASK_TAGS = 0x02;

  private static final int MASK_ATTRIBUTES = 0x04;

  /**
   * Only bit of the ItemConfiguration mask.
   */
  private static final int MASK_ITEM_CONFIG_DATA = 0x01;

  /**
   * Bits of the ItemConfigurationData mask; the five values are distinct powers of two, so all can
   * be set together, giving 0x1F.
   */
  private static final int MASK_ITEM_NAME = 0x01;

  private static final int MASK_ITEM_TAGS = 0x02;

  private static final int MASK_ITEM_ATTRIBUTES = 0x04;

  private static final int MASK_PROPERTY_CONFIGURATIONS = 0x08;

  private static final int MASK_OPERATION_CONFIGURATIONS = 0x10;
  
  /**
   * Only bit of a property configuration mask; the property name is written regardless of it.
   */
  private static final int MASK_PROPERTY_VALUE = 0x01;
  
  /**
   * Only bit of an operation configuration mask; the operation name is written regardless of it.
   */
  private static final int MASK_OPERATION_PARAMETERS = 0x01;

  /**
   * Type bytes that lead each attribute value in write_Attribute_Value and read_Attribute_Value; a
   * byte outside 1 to 4 makes the reader throw an IOException.
   */
  private static final byte VALUE_STRING = 1;

  private static final byte VALUE_LIST = 2;

  private static final byte VALUE_MAP = 3;

  private static final byte VALUE_NULL = 4;

  /**
   * Configuration written by writeObject and replaced by readObject.
   */
  private DeviceConfigurationImpl configuration;

  public void setConfiguration(DeviceConfigurationImpl configuration) {
    this.configuration = configuration;
  }

  public DeviceConfigurationImpl getConfiguration() {
    return this.configuration;
  }

  // Externalizable implementation
  public void writeObject(OutputStream os) throws Exception {
    // The field must be set first; with a null configuration getMask_DeviceConfiguration throws a
    // NullPointerException before anything is written.
    write_DeviceConfiguration(configuration, os);
  }

  public void readObject(InputStream is) throws Exception {
    // Replaces the held configuration with a fresh object; the stream must be positioned at a mask
    // written by write_DeviceConfiguration.
    configuration = read_DeviceConfiguration(is);
  }

  // DeviceConfiguration
  private static int getMask_DeviceConfiguration(DeviceConfigurationImpl configuration) {
    // Example: configuration data set and item configurations null gives mask 1; both set gives 3.
    int mask = MASK_EMPTY;
    if (configuration.getConfigurationData() != null) {
      mask |= MASK_CONFIGURATION_DATA;
    }
    if (configuration.getItemConfigurations() != null) {
      mask |= MASK_ITEM_CONFIGURATIONS;
    }

    return mask;
  }

  private static void write_DeviceConfiguration(DeviceConfigurationImpl configuration, OutputStream os) throws Exception {
    int mask = getMask_DeviceConfiguration(configuration);
    PDataStream.writeInt(mask, os);
    // With neither data nor item configurations only the zero mask is stored, so configuration
    // info and retry settings are not written and the reader returns a DeviceConfigurationImpl
    // with none of them set.
    if (mask == MASK_EMPTY) {
      return;
    }

    // configuration info
    ConfigurationInfo configurationInfo = configuration.getConfigurationInfo();
    // Configuration info and retry settings are written whenever the mask is non-zero, so both
    // must be non-null here. The version is stored as its string form and parsed back with
    // Version.parseVersion.
    PDataStream.writeUTF(configurationInfo.getUID(), os);
    PDataStream.writeUTF(configurationInfo.getVersion().toString(), os);

    // configuration retry
    ConfigurationRetryImpl configurationRetry = configuration.getConfigurationRetry();
    // Retry order is count as int, interval as long, then the resume flag;
    // read_DeviceConfiguration reads them in the same order.
    PDataStream.writeInt(configurationRetry.getCount(), os);
    PDataStream.writeLong(configurationRetry.getInterval(), os);
    PDataStream.writeBoolean(configurationRetry.shouldResume(), os);

    // data & item configurations
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      write_DeviceConfigurationData(configuration.getConfigurationData(), os);
    }
    if ((mask & MASK_ITEM_CONFIGURATIONS) == MASK_ITEM_CONFIGURATIONS) {
      write_ItemConfigurations(configuration.getItemConfigurations(), os);
    }
  }

  private static DeviceConfigurationImpl read_DeviceConfiguration(InputStream is) throws Exception {
    DeviceConfigurationImpl configuration = new DeviceConfigurationImpl();

    // Reads mirror write_DeviceConfiguration: mask, UID, version, retry count, interval, resume
    // flag, then the optional data and item map.
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return configuration;
    }

    // configuration info
    ConfigurationInfoImpl configurationInfo = new ConfigurationInfoImpl(
      /* UID */PDataStream.readUTF(is).intern(), Version.parseVersion(PDataStream.readUTF(is).intern()));
    configuration.setConfigurationInfo(configurationInfo);

    // configuration retry
    ConfigurationRetryImpl configurationRetry = new ConfigurationRetryImpl();
    configurationRetry.setCount(PDataStream.readInt(is));
    configurationRetry.setInterval(PDataStream.readLong(is));
    configurationRetry.setShouldResume(PDataStream.readBoolean(is));
    configuration.setConfigurationRetry(configurationRetry);

    // data & item configurations
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      DeviceConfigurationDataImpl configurationData = read_DeviceConfigurationData(is);
      configuration.setConfigurationData(configurationData);
    }

    if ((mask & MASK_ITEM_CONFIGURATIONS) == MASK_ITEM_CONFIGURATIONS) {
      Map<String, ItemConfigurationImpl> itemConfigurations = read_ItemConfigurations(is);
      configuration.setItemConfigurations(itemConfigurations);
    }

    return configuration;
  }

  // DeviceConfigurationData
  private static int getMask_DeviceConfigurationData(DeviceConfigurationDataImpl configurationData) {
    int mask = MASK_EMPTY;
    if (configurationData.getName() != null) {
      mask |= MASK_NAME;
    }
    if (configurationData.getTags() != null) {
      mask |= MASK_TAGS;
    }
    if (configurationData.getAttributes() != null) {
      mask |= MASK_ATTRIBUTES;
    }

    return mask;
  }

  private static void write_DeviceConfigurationData(DeviceConfigurationDataImpl configurationData, OutputStream os) throws Exception {
    // Mask first, then name, tags and attributes in bit order, each present only when its bit is
    // set.
    int mask = getMask_DeviceConfigurationData(configurationData);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }

    if ((mask & MASK_NAME) == MASK_NAME) {
      PDataStream.writeUTF(configurationData.getName(), os);
    }
    if ((mask & MASK_TAGS) == MASK_TAGS) {
      // The device-level reader gets tags back with read_String_Set_NotEmpty_Unmodifiable, while
      // the item-level reader uses read_String_Set_NotEmpty.
      StorageUtility.write_String_Set_NotEmpty(configurationData.getTags(), os);
    }
    if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
      write_Attributes(configurationData.getAttributes(), os);
    }
  }

  private static DeviceConfigurationDataImpl read_DeviceConfigurationData(InputStream is) throws Exception {
    DeviceConfigurationDataImpl configurationData = new DeviceConfigurationDataImpl();

    // Example: mask 0x05 reads a UTF name and then an attribute map, with no tag set between them.
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return configurationData;
    }

    if ((mask & MASK_NAME) == MASK_NAME) {
      configurationData.setName(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_TAGS) == MASK_TAGS) {
      configurationData.setTags(StorageUtility.read_String_Set_NotEmpty_Unmodifiable(is));
    }
    if ((mask & MASK_ATTRIBUTES) == MASK_ATTRIBUTES) {
      configurationData.setAttributes(read_Attributes(is));
    }

    return configurationData;
  }

  // Map<String,ItemConfigurationImpl>
  private static void write_ItemConfigurations(Map<String, ItemConfigurationImpl> itemConfigurations, OutputStream os) throws Exception {
    // save the size and values without FQN
    int size = itemConfigurations.size();
    // Layout: the entry count, then for each entry its key as UTF, a boolean, and the item
    // configuration only when that boolean is true. A null value is kept as a key mapped to null.
    PDataStream.writeInt(size, os);
    for (Map.Entry<String, ItemConfigurationImpl> entry : itemConfigurations.entrySet()) {
      // key
      String itemUID = entry.getKey();
      PDataStream.writeUTF(itemUID, os);
      // value
      ItemConfigurationImpl itemConfiguration = entry.getValue();
      // boolean - not null = true
      if (itemConfiguration != null) {
        PDataStream.writeBoolean(true, os);
        write_ItemConfiguration(itemConfiguration, os);
      } else {
        PDataStream.writeBoolean(false, os);
      }
    }
  }

  private static Map<String, ItemConfigurationImpl> read_ItemConfigurations(InputStream is) throws Exception {
    // read the size and the items without their FQN
    int size = PDataStream.readInt(is);
    // A zero count returns CommonUtility.emptyMap() instead of allocating a HashMap.
    if (size == 0) {
      return CommonUtility.emptyMap();
    }

    // Capacity equal to the count with load factor 1 lets all entries fit without a resize; for 5
    // entries HashMap rounds the capacity up to 8, so the resize threshold is 8.
    Map<String, ItemConfigurationImpl> itemConfigurations = new HashMap<String, ItemConfigurationImpl>(size, 1f);
    for (int i = 0; i < size; i++) {
      // key
      String itemUID = PDataStream.readUTF(is).intern();
      // value
      ItemConfigurationImpl itemConfiguration = PDataStream.readBoolean(is) ? read_ItemConfiguration(is) : null;
      // A false flag leaves the value null, matching a null entry on the writing side.
      itemConfigurations.put(itemUID, itemConfiguration);
    }

    return itemConfigurations;
  }

  // ItemConfigurationImpl
  private static int getMask_ItemConfiguration(ItemConfigurationImpl itemConfiguration) {
    int mask = MASK_EMPTY;
    if (itemConfiguration.getItemConfigurationData() != null) {
      mask |= MASK_ITEM_CONFIG_DATA;
    }

    return mask;
  }

  private static void write_ItemConfiguration(ItemConfigurationImpl itemConfiguration, OutputStream os) throws Exception {
    // An item configuration without data is stored as the single int 0.
    int mask = getMask_ItemConfiguration(itemConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }

    if ((mask & MASK_ITEM_CONFIG_DATA) == MASK_ITEM_CONFIG_DATA) {
      write_ItemConfigurationData(itemConfiguration.getItemConfigurationData(), os);
    }
  }

  private static ItemConfigurationImpl read_ItemConfiguration(InputStream is) throws Exception {
    ItemConfigurationImpl itemConfiguration = new ItemConfigurationImpl();

    int mask = PDataStream.readInt(is);
    // No early return is needed for a zero mask, because the only optional part is then skipped
    // and nothing else follows.
    if ((mask & MASK_ITEM_CONFIG_DATA) == MASK_ITEM_CONFIG_DATA) {
      itemConfiguration.setItemConfigurationData(read_ItemConfigurationData(is));
    }

    return itemConfiguration;
  }

  // ItemConfigurationDataImpl
  private static int getMask_ItemConfigurationData(ItemConfigurationDataImpl itemConfigurationData) {
    int mask = MASK_EMPTY;
    if (itemConfigurationData.getName() != null) {
      mask |= MASK_ITEM_NAME;
    }
    if (itemConfigurationData.getTags() != null) {
      mask |= MASK_ITEM_TAGS;
    }
    if (itemConfigurationData.getAttributes() != null) {
      mask |= MASK_ITEM_ATTRIBUTES;
    }
    if (itemConfigurationData.getPropertyConfigurations() != null) {
      mask |= MASK_PROPERTY_CONFIGURATIONS;
    }
    if (itemConfigurationData.getOperationConfigurations() != null) {
      mask |= MASK_OPERATION_CONFIGURATIONS;
    }

    return mask;
  }

  private static void write_ItemConfigurationData(ItemConfigurationDataImpl itemConfigurationData, OutputStream os) throws Exception {
    int mask = getMask_ItemConfigurationData(itemConfigurationData);
    // Order after the mask: name, tags, attributes, property array, operation array, each gated by
    // its bit; read_ItemConfigurationData reads them in this same order.
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }

    if ((mask & MASK_ITEM_NAME) == MASK_ITEM_NAME) {
      PDataStream.writeUTF(itemConfigurationData.getName(), os);
    }
    if ((mask & MASK_ITEM_TAGS) == MASK_ITEM_TAGS) {
      StorageUtility.write_String_Set_NotEmpty(itemConfigurationData.getTags(), os);
    }
    if ((mask & MASK_ITEM_ATTRIBUTES) == MASK_ITEM_ATTRIBUTES) {
      write_Attributes(itemConfigurationData.getAttributes(), os);
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      PropertyConfigurationDataImpl[] propertyConfigurations = 
          itemConfigurationData.getPropertyConfigurations();
      // Each array is stored as its length followed by its elements; each element must be
      // non-null, since write_ItemPropertyConfiguration calls methods on it.
      int propertyLength = propertyConfigurations.length;
      PDataStream.writeInt(propertyLength, os);
      for (int i = 0; i < propertyLength; i++) {
        write_ItemPropertyConfiguration(propertyConfigurations[i], os);
      }
    }
    if ((mask & MASK_OPERATION_CONFIGURATIONS) == MASK_OPERATION_CONFIGURATIONS) {
      OperationConfigurationDataImpl[] operationConfigurations = 
          itemConfigurationData.getOperationConfigurations();
      int operationLength = operationConfigurations.length;
      PDataStream.writeInt(operationLength, os);
      for (int i = 0; i < operationLength; i++) {
        write_ItemOperationConfiguration(operationConfigurations[i], os);
      }
    }
  }

  private static ItemConfigurationDataImpl read_ItemConfigurationData(InputStream is) throws Exception {
    ItemConfigurationDataImpl itemConfigData = new ItemConfigurationDataImpl();

    // Unlike the device-level readers there is no early return on a zero mask; every bit test then
    // fails and an empty ItemConfigurationDataImpl is returned.
    int mask = PDataStream.readInt(is);
    if ((mask & MASK_ITEM_NAME) == MASK_ITEM_NAME) {
      itemConfigData.setName(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_ITEM_TAGS) == MASK_ITEM_TAGS) {
      itemConfigData.setTags(StorageUtility.read_String_Set_NotEmpty(is));
    }
    if ((mask & MASK_ITEM_ATTRIBUTES) == MASK_ITEM_ATTRIBUTES) {
      itemConfigData.setAttributes(read_Attributes(is));
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      int size = PDataStream.readInt(is);
      // The array has exactly the stored length, so an empty array on the writing side comes back
      // as an empty array, not null.
      PropertyConfigurationDataImpl[] itemPropertyConfigurations = new PropertyConfigurationDataImpl[size];
      for (int i = 0; i < size; i++) {
        itemPropertyConfigurations[i] = read_ItemPropertyConfiguration(is);
      }
      itemConfigData.setItemPropertyConfigurations(itemPropertyConfigurations);
    }
    if ((mask & MASK_OPERATION_CONFIGURATIONS) == MASK_OPERATION_CONFIGURATIONS) {
      int size = PDataStream.readInt(is);
      OperationConfigurationDataImpl[] itemOperationConfigurations = new OperationConfigurationDataImpl[size];
      for (int i = 0; i < size; i++) {
        itemOperationConfigurations[i] = read_ItemOperationConfiguration(is);
      }
      itemConfigData.setItemOperationConfigurations(itemOperationConfigurations);

    }

    return itemConfigData;
  }

  // PropertyConfigurationDataImpl
  private static int getMask_ItemPropertyConfiguration(PropertyConfigurationDataImpl itemPropertyConfiguration) {
    int mask = MASK_EMPTY;
    if (itemPropertyConfiguration.getPropertyValue() != null) {
      mask |= MASK_PROPERTY_VALUE;
    }

    return mask;
  }

  private static void write_ItemPropertyConfiguration(PropertyConfigurationDataImpl itemPropertyConfiguration, 
      OutputStream os) throws Exception {
    // Property layout: mask, name, then the value only if bit 0x01 is set.
    int mask = getMask_ItemPropertyConfiguration(itemPropertyConfiguration);
    PDataStream.writeInt(mask, os);
    // The name is written before the empty-mask check, so it is present even for a property
    // without a value, and the reader reads it unconditionally.
    PDataStream.writeUTF(itemPropertyConfiguration.getPropertyName(), os);
    if (mask == MASK_EMPTY) {
      return;
    }

    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      // Paired with StorageUtility.read_Value in read_ItemPropertyConfiguration, which must
      // receive the bytes this call produces.
      StorageUtility.write_Value(itemPropertyConfiguration.getPropertyValue(), os, null);
	}
  }

  private static PropertyConfigurationDataImpl read_ItemPropertyConfiguration(InputStream is) throws Exception {
    PropertyConfigurationDataImpl itemPropertyConfiguration = new PropertyConfigurationDataImpl();

    // Reads mask then name in the writer's order; mask 0 yields a property with a name and no
    // value.
    int mask = PDataStream.readInt(is);
    itemPropertyConfiguration.setPropertyName(PDataStream.readUTF(is).intern());
    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      itemPropertyConfiguration.setPropertyValue(StorageUtility.read_Value(is, null, null));
    }

    return itemPropertyConfiguration;
  }

  // OperationConfigurationDataImpl
  private static int getMask_ItemOperationConfiguration(OperationConfigurationDataImpl itemOperationConfiguration) {
    int mask = MASK_EMPTY;
    if (itemOperationConfiguration.getOperationParameters() != null) {
      mask |= MASK_OPERATION_PARAMETERS;
    }

    return mask;
  }

  private static void write_ItemOperationConfiguration(OperationConfigurationDataImpl itemOperationConfiguration, 
      OutputStream os) throws Exception {
    int mask = getMask_ItemOperationConfiguration(itemOperationConfiguration);
    PDataStream.writeInt(mask, os);
    // As with properties, the name follows the mask in every case, including a zero mask.
    PDataStream.writeUTF(itemOperationConfiguration.getOperationName(), os);
    if (mask == MASK_EMPTY) {
      return;
    }

    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
      List<Object> parameters = itemOperationConfiguration.getOperationParameters();
      // Parameters are stored as a count followed by each value through
      // StorageUtility.write_Value, in list order.
      int size = parameters.size();
      PDataStream.writeInt(size, os);
      for (int i = 0; i < size; i++) {
        StorageUtility.write_Value(parameters.get(i), os, null);
      }
    }
  }

  private static OperationConfigurationDataImpl read_ItemOperationConfiguration(InputStream is) throws Exception {
    OperationConfigurationDataImpl itemOperationConfiguration = new OperationConfigurationDataImpl();

    int mask = PDataStream.readInt(is);
    itemOperationConfiguration.setOperationName(PDataStream.readUTF(is).intern());
    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
      int size = PDataStream.readInt(is);
      // The list is sized to the stored count; an empty parameter list on the writing side comes
      // back as an empty ArrayList rather than null.
      ArrayList<Object> operationParameters = new ArrayList<Object>(size);
      for (int i = 0; i < size; i++) {
        operationParameters.add(StorageUtility.read_Value(is, null, null));
      }
      itemOperationConfiguration.setOperationParameters(operationParameters);
    }

    return itemOperationConfiguration;
  }

  // Map<String,AttributeValueImpl>
  private static void write_Attributes(Map<String,AttributeValueImpl> attributes, OutputStream os) throws Exception {
    // save the size and values without FQN
    PDataStream.writeInt(attributes.size(), os);
    // Layout per entry: UTF key, boolean, and when true the tagged value followed by the classes
    // list written by StorageUtility.write_StringList.
    for (Map.Entry<String, AttributeValueImpl> entry : attributes.entrySet()) {
      // key
      PDataStream.writeUTF(entry.getKey(), os);
      // value
      AttributeValueImpl attribute = entry.getValue();
      // boolean - not null = true
      if (attribute != null) {
        PDataStream.writeBoolean(true, os);
        write_Attribute_Value(attribute.getValue(), os);
        StorageUtility.write_StringList(attribute.getClasses(), os);
      } else {
        PDataStream.writeBoolean(false, os);
      }
    }
  }

  private static Map<String,AttributeValueImpl> read_Attributes(InputStream is) throws Exception {
    // read the size and the items without their FQN
    int size = PDataStream.readInt(is);
    if (size == 0) {
      return CommonUtility.emptyMap();
    }

    // Same presizing as read_ItemConfigurations: capacity equals the count with load factor 1.
    Map<String,AttributeValueImpl> attributes = new HashMap<String,AttributeValueImpl>(size, 1f);
    for (int i = 0; i < size; i++) {
      // key
      String key = PDataStream.readUTF(is).intern();
      // value
      AttributeValueImpl attribute = null;
      if (PDataStream.readBoolean(is)) {
        Object value = read_Attribute_Value(is);
        // The value is read before the classes list because write_Attributes writes them in that
        // order.
        ArrayList<String> classes = StorageUtility.read_StringList(is);
        attribute = new AttributeValueImpl(value, classes);
      }
      attributes.put(key, attribute);
    }

    return attributes;
  }

  private static void write_Attribute_Value(Object value, OutputStream os) throws Exception {
    // Each value starts with a type byte; lists and maps recurse. Example: the list ["a", null] is
    // written as byte 2, int 2, byte 1 with UTF "a", then byte 4.
    if (value == null) {
      PDataStream.writeByte(VALUE_NULL, os);
    } else
    if (value instanceof String) {
      PDataStream.writeByte(VALUE_STRING, os);
      PDataStream.writeUTF((String) value, os);
    } else
    if (value instanceof List) {
      PDataStream.writeByte(VALUE_LIST, os);
      List<?> list = (List<?>) value;
      final int size = list.size();
      PDataStream.writeInt(size, os);
      for (int i = 0; i < size; i++) {
        write_Attribute_Value(list.get(i), os);
      }
    } else
    if (value instanceof Map) {
      PDataStream.writeByte(VALUE_MAP, os);
      // The cast is unchecked, so a map whose keys are not Strings fails with a ClassCastException
      // when a key is passed to writeUTF.
      Map<String,?> map = (Map<String,?>) value;
      PDataStream.writeInt(map.size(), os);
      for (Map.Entry<String,?> entry : map.entrySet()) {
        PDataStream.writeUTF(entry.getKey(), os);
        write_Attribute_Value(entry.getValue(), os);
      }
    } else {
      // Only null, String, List and Map have their own type byte. Any other type is logged and
      // stored as null.
      DAApiLog.errorStorage("The attribute value '" + value + "' is not instance of String, List or Map: " + StorageUtility.toLogString(value), null);
      // Such a value reads back as null, so the attribute loses its value without an exception on
      // either side.
      PDataStream.writeByte(VALUE_NULL, os);
    }
  }

  private static Object read_Attribute_Value(InputStream is) throws Exception {
    // Reads the type byte written by write_Attribute_Value and rebuilds the value, recursing into
    // list elements and map values.
    byte type = PDataStream.readByte(is);
    switch (type)
    {
      case VALUE_STRING:
        return PDataStream.readUTF(is).intern();
      case VALUE_LIST:
        int listSize = PDataStream.readInt(is);
        if (listSize == 0) {
          // Empty lists and maps come back as CommonUtility instances instead of new collections.
          return CommonUtility.emptyList();
        }
        List<Object> list = new ArrayList<Object>(listSize);
        for (int i = 0; i < listSize; ++i) {
          list.add(read_Attribute_Value(is));
        }
        return list;
      case VALUE_MAP:
        int mapSize = PDataStream.readInt(is);
        if (mapSize == 0) {
          return CommonUtility.emptyMap();
        }
        Map<String,Object> map = new HashMap<String,Object>(mapSize, 1f);
        for (int i = 0; i < mapSize; ++i) {
          map.put(PDataStream.readUTF(is).intern(), read_Attribute_Value(is));
        }
        return map;
      case VALUE_NULL:
        return null;
    } // end switch
    // Reached for a type byte other than 1 to 4, meaning the stream does not line up with what the
    // writer produced.
    throw new IOException("Unsupported value type: " + type);
  }

}
