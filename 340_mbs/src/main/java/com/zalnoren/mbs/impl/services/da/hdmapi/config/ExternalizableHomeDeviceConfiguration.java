package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationIDImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationPools;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.DeviceClassObjectConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.DeviceClassObjectOperationConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.DeviceClassObjectPropertyConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.HomeDeviceConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.common.hdm.config.HomeDeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;
import com.zalnoren.mbs.services.hdm.config.ConfigurationRetry;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectOperationConfiguration;
import com.zalnoren.mbs.services.hdm.config.DeviceClassObjectPropertyConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfigurationData;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Helper class, which implements the functionality for storing and 
 * retrieving {@link HomeDeviceConfiguration configurations}. The approach 
 * is to get all <em>Device Area</em> 
 * {@link HomeDeviceConfiguration configuration} information types and 
 * write/read them to/from the specified streams.
 */
public class ExternalizableHomeDeviceConfiguration implements Externalizable {

  /*
   * ========================================================================
   * Bit-masks for optional fields of certain information type.
   * ========================================================================
   */
  
  /**
   * Bit-mask marking that all optional fields are null.
   */
  private static final int MASK_EMPTY = 0x00000000;

  /**
   * Bit-mask marking that only getConfigurationID() != null
   * for the corresponding HomeDeviceConfiguration instance.
   */
  private static final int MASK_CONFIGURATION_ID = 0x00000001;

  /**
   * Bit-mask marking that getConfigurationData() != null
   * for the corresponding HomeDeviceConfiguration instance.
   */
  private static final int MASK_CONFIGURATION_DATA = 0x00000002;

  /**
   * Bit-mask marking that getChildConfigurations() != null
   * for the corresponding HomeDeviceConfiguration instance.
   */
  private static final int MASK_CHILD_CONFIGURATION = 0x00000004;

  /**
   * Bit-mask marking that getConfigurationRetry() != null
   * for the corresponding HomeDeviceConfiguration instance.
   */
  private static final int MASK_CONFIGURATION_RETRY = 0x00000008;

  /**
   * Bit-mask marking that getUID() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_UID = 0x00000001;
  
  /**
   * Bit-mask marking that getName() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_NAME = 0x00000002;
  
  /**
   * Bit-mask marking that getVendor() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_VENDOR = 0x00000004;
  
  /**
   * Bit-mask marking that getVersion() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_VERSION = 0x00000008;
  
  /**
   * Bit-mask marking that getType() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_TYPE = 0x00000010;

  /**
   * Bit-mask marking that getProperties() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_PROPERTIES = 0x00000020;

  /**
   * Bit-mask marking that getDeviceClassObjectConfigurations() != null
   * for the corresponding HomeDeviceConfigurationData instance.
   */
  private static final int MASK_DCO_CONFIGURATION = 0x00000040;

  /**
   * Bit-mask marking that getDeviceClass() != null
   * for the corresponding DeviceClassObjectConfiguration instance.
   */
  private static final int MASK_DEVICE_CLASS = 0x00000001;

  /**
   * Bit-mask marking that getDeviceClassType() != null
   * for the corresponding DeviceClassObjectConfiguration instance.
   */
  private static final int MASK_DEVICE_CLASS_TYPE = 0x00000002;

  /**
   * Bit-mask marking that getPollingInterval() != -1
   * for the corresponding DeviceClassObjectConfiguration instance.
   */
  private static final int MASK_DCO_POLLING_INTERVAL = 0x00000004;

  /**
   * Bit-mask marking that getPropertyConfigurations() != null
   * for the corresponding DeviceClassObjectConfiguration instance.
   */
  private static final int MASK_PROPERTY_CONFIGURATIONS = 0x00000008;

  /**
   * Bit-mask marking that getOperationConfigurations() != null
   * for the corresponding DeviceClassObjectConfiguration instance.
   */
  private static final int MASK_OPERATION_CONFIGURATION = 0x00000010;

  /**
   * Bit-mask marking that getPropertyName() != null
   * for the corresponding DeviceClassObjectPropertyConfigurationImpl instance.
   */
  private static final int MASK_PROPERTY_NAME = 0x00000001;

  /**
   * Bit-mask marking that getPropertyValue() != null
   * for the corresponding DeviceClassObjectPropertyConfigurationImpl instance.
   */
  private static final int MASK_PROPERTY_VALUE = 0x00000002;

  /**
   * Bit-mask marking that getPollingInterval() != -1
   * for the corresponding DeviceClassObjectPropertyConfigurationImpl instance.
   */
  private static final int MASK_PROPERTY_POLLING_INTERVAL = 0x00000004;

  /**
   * Bit-mask marking that getOperationName() != null
   * for the corresponding DeviceClassObjectOperationConfiguration instance.
   */
  private static final int MASK_OPERATION_NAME = 0x00000001;

  /**
   * Bit-mask marking that getOperationParameters() != null
   * for the corresponding DeviceClassObjectOperationConfiguration instance.
   */
  private static final int MASK_OPERATION_PARAMETERS = 0x00000002;

  /**
   * The configuration corresponding to this wrapper instance.
   * It should be transformed to a byte stream (and vice-versa).
   */
  protected HomeDeviceConfiguration configuration;

  
  /**
   * Sets the configuration, which is to be transformed into byte stream.
   * The configuration is written using the {@link #writeObject(OutputStream) } method.
   * 
   * @param configuration this wrapper passes to the byte stream.
   */
  public void setConfiguration(HomeDeviceConfiguration configuration) {
    
    // The value is stored by reference. Later changes to the passed configuration show up in the
    // next writeObject call.
    this.configuration = configuration;
  }
  
  /**
   * Gets a bit mask representing the fields of the specified HomeDeviceConfiguration
   * that are not null. If one of the fields is null, this is represented as a zero bit
   * in the mask.
   * 
   * @param configuration for which the mask is generated
   * @return a bit mask representing the non-null fields of the specified HomeDeviceConfiguration
   */
  private static int getMask_HomeDeviceConfiguration( HomeDeviceConfiguration configuration ) {
    
    // Bit 0x01 is not set here; the writer sets it alone for a configuration that has only an ID.
    // Masks here only take values among 0x02, 0x04 and 0x08 and their combinations. For example,
    // data and retry give 0x0A.
    int mask = MASK_EMPTY;
    if ( configuration.getConfigurationData() != null ) {
      mask |= MASK_CONFIGURATION_DATA;
    }
    if ( configuration.getChildConfigurations() != null ) {
      mask |= MASK_CHILD_CONFIGURATION;
    }
    if ( configuration.getConfigurationRetry() != null ) {
      mask |= MASK_CONFIGURATION_RETRY;
    }
    
    return mask;
  }

  /**
   * Gets a bit mask representing the fields of the specified HomeDeviceConfigurationData
   * that are not null. If one of the fields is null, this is represented as a zero bit
   * in the mask.
   * 
   * @param configurationData for which the mask is generated
   * @return a bit mask representing the non-null fields of the specified HomeDeviceConfigurationData
   */
  private static int getMask_HomeDeviceConfigurationData( HomeDeviceConfigurationData configurationData ) {
    
    // These bit values reuse the same numbers as the other record types. A mask is only meaningful
    // together with the record type it was written for. For example, UID plus name plus DCO
    // configurations gives 0x01 | 0x02 | 0x40 = 0x43.
    int mask = MASK_EMPTY;
    if ( configurationData.getUID() != null ) {
      mask |= MASK_UID;
    }
    if ( configurationData.getName() != null ) {
      mask |= MASK_NAME;
    }
    if ( configurationData.getVendor() != null ) {
      mask |= MASK_VENDOR;
    }
    if ( configurationData.getVersion() != null ) {
      mask |= MASK_VERSION;
    }
    if ( configurationData.getType() != null ) {
      mask |= MASK_TYPE;
    }
    if ( configurationData.getProperties() != null) {
      mask |= MASK_PROPERTIES;
    }
    if ( configurationData.getDeviceClassObjectConfigurations() != null) {
      mask |= MASK_DCO_CONFIGURATION;
    }
    
    return mask;
  }

  /**
   * Gets a bit mask representing the fields of the specified DeviceClassObjectConfiguration
   * that are not null. If one of the fields is null, this is represented as a zero bit
   * in the mask.
   * 
   * @param dcoConfiguration for which the mask is generated
   * @return a bit mask representing the non-null fields of the specified DeviceClassObjectConfiguration
   */
  private static int getMask_DeviceClassObjectConfiguration( DeviceClassObjectConfiguration dcoConfiguration ) {
    
    int mask = MASK_EMPTY;
    if ( dcoConfiguration.getDeviceClass() != null ) {
      mask |= MASK_DEVICE_CLASS;
    }
    if ( dcoConfiguration.getDeviceClassType() != null ) {
      mask |= MASK_DEVICE_CLASS_TYPE;
    }
    // For the polling interval, -1 plays the role of null. An interval equal to -1 sets no bit and
    // is not written, so after reading the field keeps whatever value the pooled instance holds.
    if ( dcoConfiguration.getPollingInterval() != -1L ) {
      mask |= MASK_DCO_POLLING_INTERVAL;
    }
    if ( dcoConfiguration.getPropertyConfigurations() != null ) {
      mask |= MASK_PROPERTY_CONFIGURATIONS;
    }
    if ( dcoConfiguration.getOperationConfigurations() != null ) {
      mask |= MASK_OPERATION_CONFIGURATION;
    }
    
    return mask;
  }

  /**
   * Gets a bit mask representing the fields of the specified DeviceClassObjectPropertyConfiguration
   * that are not null. If one of the fields is null, this is represented as a zero bit
   * in the mask.
   * 
   * @param dcoPropertyConfiguration for which the mask is generated
   * @return a bit mask representing the non-null fields of the specified DeviceClassObjectPropertyConfiguration
   */
  private static int getMask_DeviceClassObjectPropertyConfiguration( DeviceClassObjectPropertyConfiguration dcoPropertyConfiguration ) {
    
    int mask = MASK_EMPTY;
    // A property configuration with no name, no value and a -1 interval yields mask 0. Only the
    // mask is then written.
    if ( dcoPropertyConfiguration.getPropertyName() != null ) {
      mask |= MASK_PROPERTY_NAME;
    }
    if ( dcoPropertyConfiguration.getPropertyValue() != null ) {
      mask |= MASK_PROPERTY_VALUE;
    }
    // As for the DCO record, a polling interval of -1 is treated as absent and nothing is written
    // for it.
    if ( dcoPropertyConfiguration.getPollingInterval() != -1L ) {
      mask |= MASK_PROPERTY_POLLING_INTERVAL;
    }
    
    return mask;
  }

  /**
   * Gets a bit mask representing the fields of the specified DeviceClassObjectOperationConfiguration
   * that are not null. If one of the fields is null, this is represented as a zero bit
   * in the mask.
   * 
   * @param dcoOperationConfiguration for which the mask is generated
   * @return a bit mask representing the non-null fields of the specified DeviceClassObjectOperationConfiguration
   */
  private static int getMask_DeviceClassObjectOperationConfiguration( DeviceClassObjectOperationConfiguration dcoOperationConfiguration ) {
    
    int mask = MASK_EMPTY;
    // With both name and parameters present, the mask is 0x01 | 0x02 = 0x03.
    if ( dcoOperationConfiguration.getOperationName() != null ) {
      mask |= MASK_OPERATION_NAME;
    }
    if ( dcoOperationConfiguration.getOperationParameters() != null ) {
      mask |= MASK_OPERATION_PARAMETERS;
    }
    
    return mask;
  }

  /**
   * Writes the {@link HomeDeviceConfiguration} using the {@link PDataStream}.
   * 
   * @param configuration to write.
   * @param os stream to write the configuration to it.
   * @throws Exception if any error occurs.
   */
  private static void write_HomeDeviceConfiguration(
      HomeDeviceConfiguration configuration, OutputStream os ) throws Exception {
    
    // Each record starts with an int mask, and the reader reads fields in the same order the bits
    // are tested here. Any change to field order or bit values on one side must be matched in the
    // read_ method, or later fields get read from the wrong bytes.
    int mask = getMask_HomeDeviceConfiguration(configuration);
    if (mask == MASK_EMPTY && configuration.getConfigurationID() != null) {
      mask = MASK_CONFIGURATION_ID;
    }
    PDataStream.writeInt(mask, os);
    // A configuration with no data, no children and no retry but with an ID sets only bit 0x01,
    // so its ID is still written. Without an ID only the mask is written, and
    // read_HomeDeviceConfiguration returns the pooled instance without calling init.
    if (mask == MASK_EMPTY) {
      //all null
      return;
    }
    
    // The ID name and version are written whenever at least one bit is set. They sit between the
    // mask and the optional blocks, so the reader takes them before testing any bit.
    ConfigurationID configID = configuration.getConfigurationID();
    PDataStream.writeUTF(configID.getName(), os);
    PDataStream.writeInt(configID.getVersion(), os);
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      
      HomeDeviceConfigurationData[] configurationData = configuration.getConfigurationData();
      PDataStream.writeInt(configurationData.length, os);
      for (int i = 0; i < configurationData.length; i++) {
        // The configuration name travels with each data record only as an argument to the
        // properties writer. It is not written by this method itself.
        write_HomeDeviceConfigurationData(configurationData[i], os, configID.getName());
      }
    }
    if ( (mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION ) {
      
      HomeDeviceConfiguration[] childConfigurations = configuration.getChildConfigurations();
      PDataStream.writeInt(childConfigurations.length, os);
      for (int i = 0; i < childConfigurations.length; i++) {
        // Children are written recursively, each with its own mask. Nesting depth follows the
        // depth of the configuration tree.
        write_HomeDeviceConfiguration(childConfigurations[i], os);
      }
    }
    if ( (mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY ) {
      
      ConfigurationRetry retry = configuration.getConfigurationRetry();
      // Retry is written as int retries, long interval, boolean applyAll.
      // read_HomeDeviceConfiguration reads these three in the same order.
      PDataStream.writeInt(retry.getRetries(), os);
      PDataStream.writeLong(retry.getInterval(), os);
      PDataStream.writeBoolean(retry.isApplyAll(), os);      
    }
  }

  /**
   * Writes the {@link HomeDeviceConfigurationData} using the {@link PDataStream}.
   * 
   * @param configurationData data to write.
   * @param os stream to write the configuration data to it.
   * @param configName name of the configuration the data belongs to.
   * @throws Exception if any error occurs.
   */
  private static void write_HomeDeviceConfigurationData(
      HomeDeviceConfigurationData configurationData, OutputStream os, String configName ) throws Exception {
    
    int mask = getMask_HomeDeviceConfigurationData(configurationData);
    PDataStream.writeInt(mask, os);
    if ( mask == MASK_EMPTY ) {
      //all null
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
      // Properties go through StorageUtility with the configuration name passed along. The
      // matching read is StorageUtility.read_String_String in read_HomeDeviceConfigurationData.
      StorageUtility.write_String_String_NotNull( 
          configurationData.getProperties(), os, 
          6, 
          null, 
          null, 
          null, configName);
    }
    if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
      
      DeviceClassObjectConfiguration[] dcoConfigurations = configurationData.getDeviceClassObjectConfigurations();
      PDataStream.writeInt(dcoConfigurations.length, os);
      for (int i = 0; i < dcoConfigurations.length; i++) {
        write_DeviceClassObjectConfiguration(dcoConfigurations[i], os);
      }
    }
  }

  /**
   * Writes the {@link DeviceClassObjectConfiguration} using the {@link PDataStream}.
   * 
   * @param dcoConfiguration configuration to write.
   * @param os stream to write the device class object configuration to it.
   * @throws Exception if any error occurs.
   */
  private static void write_DeviceClassObjectConfiguration(
      DeviceClassObjectConfiguration dcoConfiguration, OutputStream os ) throws Exception {

    int mask = getMask_DeviceClassObjectConfiguration(dcoConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      //all null
      return;
    }
    
    if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
      PDataStream.writeUTF(dcoConfiguration.getDeviceClass(), os);
    }
    if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
      PDataStream.writeUTF(dcoConfiguration.getDeviceClassType(), os);
    }
    if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
      PDataStream.writeLong(dcoConfiguration.getPollingInterval(), os);
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      
      DeviceClassObjectPropertyConfiguration[] dcoPropertyConfigurations = dcoConfiguration.getPropertyConfigurations();
      PDataStream.writeInt(dcoPropertyConfigurations.length, os);
      for (int i = 0; i < dcoPropertyConfigurations.length; i++) {
        write_DeviceClassObjectPropertyConfiguration(dcoPropertyConfigurations[i], os);
      }
    }
    if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
      
      DeviceClassObjectOperationConfiguration[] dcoOperationConfigurations = dcoConfiguration.getOperationConfigurations();
      PDataStream.writeInt(dcoOperationConfigurations.length, os);
      for (int i = 0; i < dcoOperationConfigurations.length; i++) {
        write_DeviceClassObjectOperationConfiguration(dcoOperationConfigurations[i], os);
      }
    }
  }

  /**
   * Writes the {@link DeviceClassObjectPropertyConfiguration} using the {@link PDataStream}.
   * 
   * @param dcoPropertyConfiguration configuration to write.
   * @param os stream to write the device class object property configuration to it.
   * @throws Exception if any error occurs.
   */
  private static void write_DeviceClassObjectPropertyConfiguration(
      DeviceClassObjectPropertyConfiguration dcoPropertyConfiguration, OutputStream os ) throws Exception {
    
    int mask = getMask_DeviceClassObjectPropertyConfiguration(dcoPropertyConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      //all null
      return;
    }

    if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
      PDataStream.writeUTF(dcoPropertyConfiguration.getPropertyName(), os);
    }
    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      // The property value is written with StorageUtility.write_Value, so its encoding is decided
      // there. The reader uses read_Value with null extra arguments to match.
      StorageUtility.write_Value(dcoPropertyConfiguration.getPropertyValue(), os, null);
    }
    if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
      PDataStream.writeLong(dcoPropertyConfiguration.getPollingInterval(), os);
    }
  }

  /**
   * Writes the {@link DeviceClassObjectOperationConfiguration} using the {@link PDataStream}.
   * 
   * @param dcoOperationConfiguration configuration to write.
   * @param os stream to write the device class object operation configuration to it.
   * @throws Exception if any error occurs.
   */
  private static void write_DeviceClassObjectOperationConfiguration(
        DeviceClassObjectOperationConfiguration dcoOperationConfiguration, OutputStream os ) throws Exception {
    
    int mask = getMask_DeviceClassObjectOperationConfiguration(dcoOperationConfiguration);
    PDataStream.writeInt(mask, os);
    if (mask == MASK_EMPTY) {
      //all null
      return;
    }
  
    if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
      PDataStream.writeUTF(dcoOperationConfiguration.getOperationName(), os);
    }
    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
      
      Object[] parameters = dcoOperationConfiguration.getOperationParameters();
      // The parameter count comes first, then each value via write_Value. The reader sizes its
      // Object array from this count.
      PDataStream.writeInt(parameters.length, os);
      for (int i = 0; i < parameters.length; i++) {
        StorageUtility.write_Value(parameters[i], os, null);
      }
    }
  }

  /**
   * Writes the configuration using the {@link PDataStream}.
   * 
   * @param os stream to write the configuration to it.
   * @throws Exception if any error occurs.
   */
  public void writeObject(OutputStream os) throws Exception {
      
      // A null configuration reaches getMask_HomeDeviceConfiguration and fails there with a
      // NullPointerException. setConfiguration must be called before writing.
      write_HomeDeviceConfiguration(configuration, os);
  }

  /**
   * Reads the configuration using the {@link PDataStream}.
   * 
   * @param is stream to read the configuration from it.
   * @throws Exception if any error occurs.
   */
  public void readObject(InputStream is) throws Exception {
    
    // Replaces the current configuration with a freshly read one. If reading throws, the field is
    // left unchanged.
    configuration = read_HomeDeviceConfiguration(is);
  }

  /**
   * Reads the {@link HomeDeviceConfiguration} using the {@link PDataStream}.
   * 
   * @param is stream to read the configuration instance from it.
   * @throws Exception if any error occurs.
   */
  private static HomeDeviceConfigurationImpl read_HomeDeviceConfiguration(InputStream is)
      throws Exception {
    
    // Instances come from ConfigurationPools rather than new. A record with an empty mask returns
    // such an instance with none of its setters called.
    HomeDeviceConfigurationImpl configuration = ConfigurationPools.getHomeDeviceConfiguration();
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      //all null
      return configuration;
    }
    
    // Both ID parts are read before init. Java evaluates arguments left to right, so the name is
    // read before the version, matching the write order.
    ConfigurationIDImpl configID = new ConfigurationIDImpl(
        PDataStream.readUTF(is).intern(), 
        PDataStream.readInt(is));
    configuration.init(configID);
    
    if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
      
      int size = PDataStream.readInt(is);
      // The size comes straight from the stream. A negative value throws
      // NegativeArraySizeException, and a large one allocates that many slots before any element
      // is read.
      HomeDeviceConfigurationDataImpl[] configurationData = new HomeDeviceConfigurationDataImpl[size];
      // The array is attached to the configuration before it is filled. If a nested read throws,
      // the configuration keeps an array whose remaining slots are null.
      configuration.setConfigurationData(configurationData);
      for (int i = 0; i < size; i++) {
        configurationData[i] = read_HomeDeviceConfigurationData(is);
      }
    }
    if ( (mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION ) {
      
      int size = PDataStream.readInt(is);
      // Child arrays are sized once up front. Each child is then stored at its index in stream
      // order.
      configuration.createEmptyChildArrays(size);
      for (int i = 0; i < size; i++) {
        configuration.addChildConfiguration(read_HomeDeviceConfiguration(is), i);
      }
    }
    if ( (mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY ) {
      
      // The retry object is also taken from the pool and attached only after all three of its
      // fields are set.
      ConfigurationRetryImpl retry = ConfigurationPools.getConfigurationRetry();
      retry.setRetries(PDataStream.readInt(is));
      retry.setInterval(PDataStream.readLong(is));
      retry.setApplyAll(PDataStream.readBoolean(is));
      configuration.setConfigurationRetry(retry);
    }
    
    return configuration;
  }

  /**
   * Reads the {@link HomeDeviceConfigurationData} using the {@link PDataStream}.
   * 
   * @param is stream to read the configuration data instance from it.
   * @throws Exception if any error occurs.
   */
  private static HomeDeviceConfigurationDataImpl read_HomeDeviceConfigurationData(InputStream is)
      throws Exception {
    
    HomeDeviceConfigurationDataImpl configurationData = ConfigurationPools.getHomeDeviceConfigurationData();
    int mask = PDataStream.readInt(is);
    if ( mask == MASK_EMPTY ) {
      //all null
      return configurationData;
    }
    
    if ((mask & MASK_UID) == MASK_UID) {
      // Strings read from the stream are interned, so equal names, vendors and types read from
      // many records share one instance.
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
      configurationData.setProperties(StorageUtility.read_String_String(is));
    }
    if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
      
      int size = PDataStream.readInt(is);
      DeviceClassObjectConfigurationImpl[] dcoConfigurations = new DeviceClassObjectConfigurationImpl[size];
      // As with configuration data, the array is attached first and filled in place. Slots stay
      // null if a later read fails.
      configurationData.setDeviceClassObjectConfigurations(dcoConfigurations);
      for (int i = 0; i < size; i++) {
        dcoConfigurations[i] = read_DeviceClassObjectConfiguration(is);
      }
    }

    return configurationData;
  }

  /**
   * Reads the {@link DeviceClassObjectConfiguration} using the {@link PDataStream}.
   * 
   * @param is stream to read the device class object configuration instance from it.
   * @throws Exception if any error occurs.
   */
  private static DeviceClassObjectConfigurationImpl read_DeviceClassObjectConfiguration(InputStream is)
      throws Exception {
    
    DeviceClassObjectConfigurationImpl dcoConfiguration = ConfigurationPools.getDeviceClassObjectConfiguration();
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      //all null
      return dcoConfiguration;
    }
    
    if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
      dcoConfiguration.setDeviceClass(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
      dcoConfiguration.setDeviceClassType(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
      // The long is passed through CommonUtility.getLong before being set. Only values other than
      // -1 ever reach this branch from the writer.
      dcoConfiguration.setPollingInterval(CommonUtility.getLong(PDataStream.readLong(is)));
    }
    if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
      
      int propertiesSize = PDataStream.readInt(is);
      DeviceClassObjectPropertyConfigurationImpl[] dcoPropertyConfigurations = new DeviceClassObjectPropertyConfigurationImpl[propertiesSize];
      // Properties are read before operations, matching the order in
      // write_DeviceClassObjectConfiguration.
      dcoConfiguration.setPropertyConfigurations(dcoPropertyConfigurations);
      for (int j = 0; j < propertiesSize; j++) {
        dcoPropertyConfigurations[j] = read_DeviceClassObjectPropertyConfiguration(is);
      }
    }
    if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
      
      int operationsSize = PDataStream.readInt(is);
      DeviceClassObjectOperationConfigurationImpl[] dcoOperationConfigurations = new DeviceClassObjectOperationConfigurationImpl[operationsSize];
      dcoConfiguration.setOperationConfigurations(dcoOperationConfigurations);
      for (int j = 0; j < operationsSize; j++) {
        dcoOperationConfigurations[j] = read_DeviceClassObjectOperationConfiguration(is);
      }
    }
    
    return dcoConfiguration;
  }

  /**
   * Reads the {@link DeviceClassObjectPropertyConfiguration} using the {@link PDataStream}.
   * 
   * @param is stream to read the device class object property configuration instance from it.
   * @throws Exception if any error occurs.
   */
  private static DeviceClassObjectPropertyConfigurationImpl read_DeviceClassObjectPropertyConfiguration(InputStream is)
      throws Exception {
    
    DeviceClassObjectPropertyConfigurationImpl dcoPropertyConfiguration = ConfigurationPools.getDeviceClassObjectPropertyConfiguration();
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      //all null
      return dcoPropertyConfiguration;
    }
    
    if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
      dcoPropertyConfiguration.setPropertyName(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
      // The value is decoded by StorageUtility.read_Value, the counterpart of write_Value on the
      // writer side.
      dcoPropertyConfiguration.setPropertyValue(StorageUtility.read_Value(is, null, null));
    }
    if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
      dcoPropertyConfiguration.setPollingInterval(CommonUtility.getLong(PDataStream.readLong(is)));
    }

    return dcoPropertyConfiguration;
  }

  /**
   * Reads the {@link DeviceClassObjectOperationConfiguration} using the {@link PDataStream}.
   * 
   * @param is stream to read the device class object operation configuration instance from it.
   * @throws Exception if any error occurs.
   */
  private static DeviceClassObjectOperationConfigurationImpl read_DeviceClassObjectOperationConfiguration(InputStream is)
      throws Exception {
    
    DeviceClassObjectOperationConfigurationImpl dcoOperationConfiguration = ConfigurationPools.getDeviceClassObjectOperationConfiguration();
    int mask = PDataStream.readInt(is);
    if (mask == MASK_EMPTY) {
      //all null
      return dcoOperationConfiguration;
    }
  
    if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
      dcoOperationConfiguration.setOperationName(PDataStream.readUTF(is).intern());
    }
    if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {

      int size = PDataStream.readInt(is);
      Object[] parameters = new Object[size];
      // The parameter array is attached before its elements are read, so an interrupted read
      // leaves trailing null entries.
      dcoOperationConfiguration.setOperationParameters(parameters);
      for (int i = 0; i < size; i++) {
        parameters[i] = StorageUtility.read_Value(is, null, null);
      }
    }
    
    return dcoOperationConfiguration;
  }

}
