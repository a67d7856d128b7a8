/*
 * Writes a tree of home device configurations to a byte stream and rebuilds an equal tree from
 * one. Each record level starts with an int bitmask saying which of its fields are present,
 * meaning non-null or, for polling intervals, not -1. The present fields follow in ascending bit
 * order, and arrays are written as a length followed by their elements. The writer and reader at
 * each level must keep the same field order, because the stream carries no field tags. The
 * configuration field is the only instance state: writeObject serializes it and readObject
 * replaces it.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMUtility9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the project's Externalizable contract by delegating to a pair of recursive static
 * write and read methods, one pair per nested configuration type.
 */
public class ExternalizableHomeDeviceConfiguration14 implements
    Externalizable {

  // externalized HomeDeviceConfiguration members
  private static final int  MASK_EMPTY = 0;
  /**
   * Bits for the top-level record, combined with OR; MASK_EMPTY (0) means no field follows the
   * mask.
   */
  private static final int  MASK_CONFIG_NAME = 1;
  private static final int  MASK_CONFIGURATION_DATA = 2;
  private static final int  MASK_CHILD_CONFIGURATION = 4;
  private static final int  MASK_CONFIGURATION_RETRY = 8;

  // externalized HomeDeviceConfigurationData members
  private static final int  MASK_UID = 1;
  /**
   * These bit values reuse 1, 2, 4, … from the group above, which is fine because each mask is
   * only tested by the writer or reader for its own record type.
   */
  private static final int  MASK_NAME = 2;
  private static final int  MASK_VENDOR = 4;
  private static final int  MASK_VERSION = 8;
  private static final int  MASK_TYPE = 16;
  private static final int  MASK_PROPERTIES = 32;
  private static final int  MASK_DCO_CONFIGURATION = 64;

  // externalized DeviceClassObjectConfiguration members
  private static final int  MASK_DEVICE_CLASS = 1;
  /**
   * The device-class-object bits also restart at 1; polling interval is the only bit here driven
   * by a -1 sentinel rather than by null.
   */
  private static final int  MASK_DEVICE_CLASS_TYPE = 2;
  private static final int  MASK_DCO_POLLING_INTERVAL = 4;
  private static final int  MASK_PROPERTY_CONFIGURATIONS = 8;
  private static final int  MASK_OPERATION_CONFIGURATION = 16;

  // externalized DeviceClassObjectPropertyConfiguration members
  private static final int  MASK_PROPERTY_NAME = 1;
  /**
   * Property-level bits; as at the DCO level, the polling interval bit is set only when the
   * interval is not -1.
   */
  private static final int  MASK_PROPERTY_VALUE = 2;
  private static final int  MASK_PROPERTY_POLLING_INTERVAL = 4;

  // externalized DeviceClassObjectOperationConfiguration
  // members
  private static final int  MASK_OPERATION_NAME = 1;
  /**
   * Operation-level bits; parameters are written as a count followed by one config tree value per
   * element.
   */
  private static final int  MASK_OPERATION_PARAMETERS = 2;

  /**
   * Root of the tree to serialize. It must be set before writeObject, because a null here makes
   * the mask computation throw NullPointerException. readObject overwrites it with a newly built
   * instance.
   */
  protected HomeDeviceConfigurationImpl9 configuration;

  public void setConfiguration (final HomeDeviceConfigurationImpl9 conf) {
    this.configuration = conf;
  }

  public HomeDeviceConfigurationImpl9 getConfiguration () {
    return configuration;
  }

  /**
   * Sets one bit per non-null member. For example, a configuration with only a name and a retry
   * gives 1 | 8 = 9, so the writer emits 9, the UTF name, then the retry triple.
   */
  private static int getMask_HomeDeviceConfiguration (
      final HomeDeviceConfiguration9 configuration) {
    int mask = 0;
    if (configuration.getConfigurationName() != null) {
      mask |= MASK_CONFIG_NAME;
    }
    if (configuration.getConfigurationData() != null) {
      mask |= MASK_CONFIGURATION_DATA;
    }
    if (configuration.getChildConfigurations() != null) {
      mask |= MASK_CHILD_CONFIGURATION;
    }
    if (configuration.getConfigurationRetry() != null) {
      mask |= MASK_CONFIGURATION_RETRY;
    }
    return mask;
  }

  /**
   * Same null-to-bit mapping for the data record. For example, UID, name and properties present
   * give 1 | 2 | 32 = 35.
   */
  private static int getMask_HomeDeviceConfigurationData (
      final HomeDeviceConfigurationData9 configurationData) {
    int mask = 0;
    if (configurationData.getUID() != null) {
      mask |= MASK_UID;
    }
    if (configurationData.getName() != null) {
      mask |= MASK_NAME;
    }
    if (configurationData.getVendor() != null) {
      mask |= MASK_VENDOR;
    }
    if (configurationData.getVersion() != null) {
      mask |= MASK_VERSION;
    }
    if (configurationData.getType() != null) {
      mask |= MASK_TYPE;
    }
    if (configurationData.getProperties() != null) {
      mask |= MASK_PROPERTIES;
    }
    if (configurationData.getDeviceClassObjectConfigurations() != null) {
      mask |= MASK_DCO_CONFIGURATION;
    }
    return mask;
  }

  /**
   * A polling interval of -1 counts as absent. For example, a device class plus an interval of
   * 5000 and no arrays gives 1 | 4 = 5, so only a UTF string and a long follow the mask.
   */
  private static int getMask_DeviceClassObjectConfiguration (
      final DeviceClassObjectConfiguration9 dcoConfiguration) {
    int mask = 0;
    if (dcoConfiguration.getDeviceClass() != null) {
      mask |= MASK_DEVICE_CLASS;
    }
    if (dcoConfiguration.getDeviceClassType() != null) {
      mask |= MASK_DEVICE_CLASS_TYPE;
    }
    if (dcoConfiguration.getPollingInterval() != -1) {
      mask |= MASK_DCO_POLLING_INTERVAL;
    }
    if (dcoConfiguration.getPropertyConfigurations() != null) {
      mask |= MASK_PROPERTY_CONFIGURATIONS;
    }
    if (dcoConfiguration.getOperationConfigurations() != null) {
      mask |= MASK_OPERATION_CONFIGURATION;
    }
    return mask;
  }

  /**
   * Three possible bits, so the property mask ranges from 0 to 7; an interval of -1 leaves bit 4
   * clear.
   */
  private static int getMask_DeviceClassObjectPropertyConfiguration (
      final DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration) {
    int mask = 0;
    if (dcoPropertyConfiguration.getPropertyName() != null) {
      mask |= MASK_PROPERTY_NAME;
    }
    if (dcoPropertyConfiguration.getPropertyValue() != null) {
      mask |= MASK_PROPERTY_VALUE;
    }
    if (dcoPropertyConfiguration.getPollingInterval() != -1) {
      mask |= MASK_PROPERTY_POLLING_INTERVAL;
    }
    return mask;
  }

  /**
   * Two possible bits; an operation with only a name yields mask 1.
   */
  private static int getMask_DeviceClassObjectOperationConfiguration (
      final DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration) {
    int mask = 0;
    if (dcoOperationConfiguration.getOperationName() != null) {
      mask |= MASK_OPERATION_NAME;
    }
    if (dcoOperationConfiguration.getOperationParameters() != null) {
      mask |= MASK_OPERATION_PARAMETERS;
    }
    return mask;
  }

  /**
   * Recursive writer for one configuration and everything below it. The mask is written first so
   * the reader knows which fields follow. A mask of 0 writes just that int, and the reader then
   * returns an empty instance.
   */
  private static void write_HomeDeviceConfiguration (
      final HomeDeviceConfiguration9 configuration, final OutputStream os)
      throws Exception {
    final int mask = getMask_HomeDeviceConfiguration(configuration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }
    // The name is read before the mask test because it is also handed to every data record's
    // properties writer below, even when it is null.
    final String configName = configuration.getConfigurationName();
    if ((mask & MASK_CONFIG_NAME) == MASK_CONFIG_NAME) {
      PDataStream.writeUTF(configName, os);
    }
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      final HomeDeviceConfigurationData9[] configurationData = configuration
          .getConfigurationData();
      PDataStream.writeInt(configurationData.length, os);
      for (int i = 0; i < configurationData.length; ++i) {
        // Passes the enclosing configuration's name down; child configurations pass their own name
        // instead, since they re-enter this method.
        write_HomeDeviceConfigurationData(configurationData[i], os, configName);
      }
    }
    if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
      final HomeDeviceConfiguration9[] childConfigurations = configuration
          .getChildConfigurations();
      PDataStream.writeInt(childConfigurations.length, os);
      for (int i = 0; i < childConfigurations.length; ++i) {
        // Children recurse into this same method, so a child's full subtree is written before the
        // parent's retry fields.
        write_HomeDeviceConfiguration(childConfigurations[i], os);
      }
    }
    if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
      final ConfigurationRetry9 retry = configuration.getConfigurationRetry();
      // Retry is three fixed-width values in the order int, long, boolean;
      // read_HomeDeviceConfiguration reads them back in exactly this order.
      PDataStream.writeInt(retry.getRetries(), os);
      PDataStream.writeLong(retry.getInterval(), os);
      PDataStream.writeBoolean(retry.isApplyAll(), os);
    }
  }

  /**
   * Writes one data record. configName is used only by the properties step and has no effect on
   * the other fields.
   */
  private static void write_HomeDeviceConfigurationData (
      final HomeDeviceConfigurationData9 configurationData,
      final OutputStream os,
      final String configName) throws Exception {
    final int mask = getMask_HomeDeviceConfigurationData(configurationData);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }
    if ((mask & MASK_UID) == MASK_UID) {
      PDataStream.writeUTF(configurationData.getUID(), os);
    }
    if ((mask & MASK_NAME) == MASK_NAME) {
      PDataStream.writeUTF(configurationData.getName(), os);
    }
    if ((mask & MASK_VENDOR) == MASK_VENDOR) {
      PDataStream.writeUTF(configurationData.getVendor(), os);
    }
    if ((mask & MASK_VERSION) == MASK_VERSION) {
      PDataStream.writeUTF(configurationData.getVersion(), os);
    }
    if ((mask & MASK_TYPE) == MASK_TYPE) {
      PDataStream.writeUTF(configurationData.getType(), os);
    }
    if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
      // The map is delegated to StorageUtility14, whose matching reader is read_String_String; the
      // extra arguments shape that helper's output and must stay in step with it.
      StorageUtility14.write_String_String_NotNull(configurationData
          .getProperties(), os, 6, null, null, null, configName);
    }
    if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
      final DeviceClassObjectConfiguration9[] dcoConfigurations = configurationData
          .getDeviceClassObjectConfigurations();
      PDataStream.writeInt(dcoConfigurations.length, os);
      for (int i = 0; i < dcoConfigurations.length; ++i) {
        write_DeviceClassObjectConfiguration(dcoConfigurations[i], os);
      }
    }
  }

  /**
   * Writes one device-class-object record: strings, then the interval, then the property array,
   * then the operation array, in bit order.
   */
  private static void write_DeviceClassObjectConfiguration (
      final DeviceClassObjectConfiguration9 dcoConfiguration,
      final OutputStream os) throws Exception {
    final int mask = getMask_DeviceClassObjectConfiguration(dcoConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }
    if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
      PDataStream.writeUTF(dcoConfiguration.getDeviceClass(), os);
    }
    if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
      PDataStream.writeUTF(dcoConfiguration.getDeviceClassType(), os);
    }
    if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
      // The interval goes out as a long; the reader passes it through HDMUtility9.getLong before
      // storing it.
      PDataStream.writeLong(dcoConfiguration.getPollingInterval(), os);
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      final DeviceClassObjectPropertyConfiguration9[] dcoPropertyConfigurations = dcoConfiguration
          .getPropertyConfigurations();
      // An empty array still sets its bit and writes a length of 0, which the reader turns into a
      // zero-length array rather than null.
      PDataStream.writeInt(dcoPropertyConfigurations.length, os);
      for (int i = 0; i < dcoPropertyConfigurations.length; ++i) {
        write_DeviceClassObjectPropertyConfiguration(
            dcoPropertyConfigurations[i], os);
      }
    }
    if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
      final DeviceClassObjectOperationConfiguration9[] dcoOperationConfigurations = dcoConfiguration
          .getOperationConfigurations();
      PDataStream.writeInt(dcoOperationConfigurations.length, os);
      for (int i = 0; i < dcoOperationConfigurations.length; ++i) {
        write_DeviceClassObjectOperationConfiguration(
            dcoOperationConfigurations[i], os);
      }
    }
  }

  /**
   * Writes one property record. The value is an arbitrary config tree object, so its encoding is
   * left to StorageUtility14.
   */
  private static void write_DeviceClassObjectPropertyConfiguration (
      final DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration,
      final OutputStream os) throws Exception {
    final int mask = getMask_DeviceClassObjectPropertyConfiguration(dcoPropertyConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }
    if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
      PDataStream.writeUTF(dcoPropertyConfiguration.getPropertyName(), os);
    }
    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      // Paired with read_ConfigTreeValue(is, null) in the property reader.
      StorageUtility14.write_ConfigTreeValue(dcoPropertyConfiguration
          .getPropertyValue(), os);
    }
    if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
      PDataStream.writeLong(dcoPropertyConfiguration.getPollingInterval(), os);
    }
  }

  /**
   * Writes one operation record: an optional name, then an optional parameter list.
   */
  private static void write_DeviceClassObjectOperationConfiguration (
      final DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration,
      final OutputStream os) throws Exception {
    final int mask = getMask_DeviceClassObjectOperationConfiguration(dcoOperationConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      return;
    }
    if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
      PDataStream.writeUTF(dcoOperationConfiguration.getOperationName(), os);
    }
    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
      final Object[] parameters = dcoOperationConfiguration
          .getOperationParameters();
      // The count comes first so the reader can allocate the array before decoding the elements.
      PDataStream.writeInt(parameters.length, os);
      for (int i = 0; i < parameters.length; ++i) {
        StorageUtility14.write_ConfigTreeValue(parameters[i], os);
      }
    }
  }

  /**
   * Serializes whatever is currently in the configuration field; see the field's precondition.
   */
  public void writeObject (final OutputStream os) throws Exception {
    write_HomeDeviceConfiguration(configuration, os);
  }

  /**
   * Replaces the field even if it held a value, and does so only after the whole tree has been
   * read, so a failing read leaves the previous value in place.
   */
  public void readObject (final InputStream is) throws Exception {
    configuration = read_HomeDeviceConfiguration(is);
  }

  /**
   * Always builds a fresh instance, so a mask of 0 yields an empty configuration rather than null.
   * Strings are interned, so equal values read from the stream share one instance.
   */
  private static HomeDeviceConfigurationImpl9 read_HomeDeviceConfiguration (
      final InputStream is) throws Exception {
    final HomeDeviceConfigurationImpl9 configuration = new HomeDeviceConfigurationImpl9();
    final int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return configuration;
    }
    if ((mask & MASK_CONFIG_NAME) == MASK_CONFIG_NAME) {
      // The name is stored through init, unlike the other fields, which use setters.
      configuration.init(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      final int size = PDataStream.readInt(is);
      final HomeDeviceConfigurationDataImpl9[] configurationData = new HomeDeviceConfigurationDataImpl9[size];
      // The array is attached before it is filled, so its slots are populated in place; if a
      // nested read throws, the slots after the failure stay null.
      configuration.setConfigurationData(configurationData);
      for (int i = 0; i < size; ++i) {
        configurationData[i] = read_HomeDeviceConfigurationData(is);
      }
    }
    if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
      final int size = PDataStream.readInt(is);
      // Child storage is sized first, then each child is placed by index i as it is read, which
      // keeps the stream order.
      configuration.createEmptyChildArrays(size);
      for (int i = 0; i < size; ++i) {
        configuration.addChildConfiguration(
            read_HomeDeviceConfiguration(is), i);
      }
    }
    if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
      // The retry object is taken from ConfigurationPools9 instead of being constructed here; the
      // three values overwrite whatever it held.
      final ConfigurationRetryImpl9 retry = ConfigurationPools9
          .getConfigurationRetry();
      retry.setRetries(PDataStream.readInt(is));
      retry.setInterval(PDataStream.readLong(is));
      retry.setApplyAll(PDataStream.readBoolean(is));
      configuration.setConfigurationRetry(retry);
    }
    return configuration;
  }

  /**
   * Mirror of write_HomeDeviceConfigurationData: the same field order and the same empty-mask
   * early return.
   */
  private static HomeDeviceConfigurationDataImpl9 read_HomeDeviceConfigurationData (
      final InputStream is) throws Exception {
    final HomeDeviceConfigurationDataImpl9 configurationData = new HomeDeviceConfigurationDataImpl9();
    final int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return configurationData;
    }
    if ((mask & MASK_UID) == MASK_UID) {
      configurationData.setUID(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_NAME) == MASK_NAME) {
      configurationData.setName(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_VENDOR) == MASK_VENDOR) {
      configurationData.setVendor(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_VERSION) == MASK_VERSION) {
      configurationData.setVersion(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_TYPE) == MASK_TYPE) {
      configurationData.setType(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
      // Reads the map written by StorageUtility14.write_String_String_NotNull; the configuration
      // name used on the write side is not needed here.
      configurationData.setProperties(StorageUtility14.read_String_String(is));
    }
    if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
      final int size = PDataStream.readInt(is);
      final DeviceClassObjectConfigurationImpl9[] dcoConfigurations = new DeviceClassObjectConfigurationImpl9[size];
      configurationData.setDeviceClassObjectConfigurations(dcoConfigurations);
      for (int i = 0; i < size; ++i) {
        dcoConfigurations[i] = read_DeviceClassObjectConfiguration(is);
      }
    }
    return configurationData;
  }

  /**
   * Reads one device-class-object record in the writer's order. Fields whose bit is clear keep the
   * new object's defaults.
   */
  private static DeviceClassObjectConfigurationImpl9 read_DeviceClassObjectConfiguration (
      final InputStream is) throws Exception {
    final DeviceClassObjectConfigurationImpl9 dcoConfiguration = new DeviceClassObjectConfigurationImpl9();
    final int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return dcoConfiguration;
    }
    if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
      dcoConfiguration.setDeviceClass(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
      dcoConfiguration.setDeviceClassType(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
      // The raw long is passed through HDMUtility9.getLong before it is stored.
      dcoConfiguration.setPollingInterval(HDMUtility9.getLong(PDataStream
          .readLong(is)));
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      final int size = PDataStream.readInt(is);
      // A negative size read from a corrupted stream makes this allocation throw
      // NegativeArraySizeException.
      final DeviceClassObjectPropertyConfigurationImpl9[] dcoPropertyConfigurations = new DeviceClassObjectPropertyConfigurationImpl9[size];
      dcoConfiguration.setPropertyConfigurations(dcoPropertyConfigurations);
      for (int i = 0; i < size; ++i) {
        dcoPropertyConfigurations[i] = read_DeviceClassObjectPropertyConfiguration(is);
      }
    }
    if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
      final int size = PDataStream.readInt(is);
      final DeviceClassObjectOperationConfigurationImpl9[] dcoOperationConfigurations = new DeviceClassObjectOperationConfigurationImpl9[size];
      dcoConfiguration.setOperationConfigurations(dcoOperationConfigurations);
      for (int i = 0; i < size; ++i) {
        dcoOperationConfigurations[i] = read_DeviceClassObjectOperationConfiguration(is);
      }
    }
    return dcoConfiguration;
  }

  /**
   * Unlike the outer levels, property records come from ConfigurationPools9, so fields whose bit
   * is clear keep whatever the pooled object already holds.
   */
  private static DeviceClassObjectPropertyConfigurationImpl9 read_DeviceClassObjectPropertyConfiguration (
      final InputStream is) throws Exception {
    final DeviceClassObjectPropertyConfigurationImpl9 dcoPropertyConfiguration = ConfigurationPools9
        .getDeviceClassObjectPropertyConfiguration();
    final int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return dcoPropertyConfiguration;
    }
    if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
      dcoPropertyConfiguration.setPropertyName(PDataStream.readUTF(is)
          .intern());
    }
    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      // The null second argument matches how every config tree value in this class is read.
      dcoPropertyConfiguration.setPropertyValue(
          StorageUtility14.read_ConfigTreeValue(is, null));
    }
    if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
      dcoPropertyConfiguration.setPollingInterval(HDMUtility9
          .getLong(PDataStream.readLong(is)));
    }
    return dcoPropertyConfiguration;
  }

  /**
   * Operation records are also taken from ConfigurationPools9; with a mask of 0 the pooled object
   * is returned unchanged.
   */
  private static DeviceClassObjectOperationConfigurationImpl9 read_DeviceClassObjectOperationConfiguration (
      final InputStream is) throws Exception {
    final DeviceClassObjectOperationConfigurationImpl9 dcoOperationConfiguration = ConfigurationPools9
        .getDeviceClassObjectOperationConfiguration();
    final int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      return dcoOperationConfiguration;
    }
    if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
      dcoOperationConfiguration.setOperationName(PDataStream.readUTF(is)
          .intern());
    }
    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
      final int size = PDataStream.readInt(is);
      // The array is attached before decoding, like the other arrays, and each slot is filled by
      // read_ConfigTreeValue in stream order.
      final Object[] parameters = new Object[size];
      dcoOperationConfiguration.setOperationParameters(parameters);
      for (int i = 0; i < size; ++i) {
        parameters[i] = StorageUtility14.read_ConfigTreeValue(is, null);
      }
    }
    return dcoOperationConfiguration;
  }
}
