/*
 * Writes a tree of home device configurations to a stream and rebuilds it, with one bit mask per
 * node marking which fields are present. Each writer builds a mask from the node's non-null fields
 * (for polling intervals, values other than -1) and writes it as an int. It then writes only the
 * flagged fields in a fixed order, putting a length before each array and handing each element to
 * the writer one level down. The readers consume the same sequence in the same order, so a change
 * to a field's order or bit must be made in both the writer and its matching reader. writeObject
 * writes the held configuration, and readObject replaces it with the rebuilt one.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMUtility9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Externalizibility for the HomeDeviceConfiguration object.
 * 
 */
public class ExternalizableHomeDeviceConfiguration9 implements Externalizable {

    /* masks for HomeDeviceConfiguration */
    private static final int MASK_EMPTY                 = 0, 
                             MASK_CONFIG_NAME           = 1, 
                             MASK_CONFIGURATION_DATA    = 1 << 1, 
                             MASK_CHILD_CONFIGURATION   = 1 << 2,
                             MASK_CONFIGURATION_RETRY   = 1 << 3;
    
    /* masks for HomeDeviceConfigurationData */
    private static final int MASK_UID                   = 1, 
                             MASK_NAME                  = 1 << 1, 
                             MASK_VENDOR                = 1 << 2, 
                             MASK_VERSION               = 1 << 3,
                             MASK_TYPE                  = 1 << 4, 
                             MASK_PROPERTIES            = 1 << 5, 
                             MASK_DCO_CONFIGURATION     = 1 << 6;
    
    /* masks for DeviceClassObjectConfiguration */
    private static final int MASK_DEVICE_CLASS          = 1, 
                             MASK_DEVICE_CLASS_TYPE     = 1 << 1, 
                             MASK_DCO_POLLING_INTERVAL  = 1 << 2, 
                             MASK_PROPERTY_CONFIGURATIONS= 1 << 3,
                             MASK_OPERATION_CONFIGURATION= 1 << 4;
    
    /* masks for DeviceClassObjectPropertyConfiguration */
    private static final int MASK_PROPERTY_NAME         = 1, 
                             MASK_PROPERTY_VALUE        = 1 << 1, 
                             MASK_PROPERTY_POLLING_INTERVAL = 1 << 2;

    
    /* masks for DeviceClassObjectOperationConfiguration */
    private static final int MASK_OPERATION_NAME       = 1, 
                             MASK_OPERATION_PARAMETERS = 1 << 1;

    
    /**
     * Root of the tree that writeObject serializes and readObject overwrites; it must be set
     * before writeObject, since the mask builder calls its getters directly and a null here fails
     * with a NullPointerException.
     */
    protected HomeDeviceConfigurationImpl9 configuration;
    
    public void setConfiguration(HomeDeviceConfigurationImpl9 configuration) {
        this.configuration = configuration;
    }
    
    public HomeDeviceConfigurationImpl9 getConfiguration() {
        return configuration;
    }
    
    /**
     * Sets one bit per non-null member, so a configuration with only a name and a retry gives 1 |
     * 8 = 9. A non-null but empty array still sets its bit, and that field is then written as a
     * length of 0.
     */
    private static int getMask_HomeDeviceConfiguration(HomeDeviceConfiguration9 configuration) {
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
     * The seven bits here follow the order in which write_HomeDeviceConfigurationData emits the
     * fields, from UID at bit 0 to the DCO configurations at bit 6.
     */
    private static int getMask_HomeDeviceConfigurationData(HomeDeviceConfigurationData9 configurationData) {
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
     * Unlike the string and array fields, the polling interval is a primitive long, so -1 stands
     * for absent instead of null.
     */
    private static int getMask_DeviceClassObjectConfiguration(DeviceClassObjectConfiguration9 dcoConfiguration) {
        int mask = 0;
        if (dcoConfiguration.getDeviceClass() != null) {
            mask |= MASK_DEVICE_CLASS;
        }
        if (dcoConfiguration.getDeviceClassType() != null) {
            mask |= MASK_DEVICE_CLASS_TYPE;
        }
        // An interval of -1 sets no bit, so it is never written; on read the field keeps whatever
        // value a fresh DeviceClassObjectConfigurationImpl9 starts with.
        if (dcoConfiguration.getPollingInterval() != -1L) {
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
     * Same rule as the DCO mask: name and value are tested for null, and the polling interval is
     * present unless it equals -1.
     */
    private static int getMask_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration) {
        int mask = 0;
        if (dcoPropertyConfiguration.getPropertyName() != null) {
            mask |= MASK_PROPERTY_NAME;
        }
        if (dcoPropertyConfiguration.getPropertyValue() != null) {
            mask |= MASK_PROPERTY_VALUE;
        }
        if (dcoPropertyConfiguration.getPollingInterval() != -1L) {
            mask |= MASK_PROPERTY_POLLING_INTERVAL;
        }
        return mask;
    }  
    
    /**
     * Only two bits, so the mask for an operation ranges from 0 to 3.
     */
    private static int getMask_DeviceClassObjectOperationConfiguration(DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration) {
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
     * Writes the mask, then the name, the data array, the child array and the retry, in that
     * order. Child configurations recurse through this same method, so nesting depth is bounded
     * only by the tree itself.
     */
    private static void write_HomeDeviceConfiguration(HomeDeviceConfiguration9 configuration, OutputStream os) throws Exception {
        int mask = getMask_HomeDeviceConfiguration(configuration);
        PDataStream.writeInt(mask, os);
        // An all-empty node costs just the 4-byte mask, and the reader returns a new empty object
        // when it reads 0.
        if (mask == MASK_EMPTY) {
            return;
        }
        // The name is read even when null, because it is passed down to every data entry's
        // properties writer below.
        String configName = configuration.getConfigurationName();
        if ((mask & MASK_CONFIG_NAME) == MASK_CONFIG_NAME) {
            PDataStream.writeUTF(configName, os);
        }
        
        // The element count is written before the elements so the reader can size its array before
        // reading them.
        if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
            HomeDeviceConfigurationData9[] configurationData = configuration.getConfigurationData();
            PDataStream.writeInt(configurationData.length, os);
            for (int i = 0; i < configurationData.length; i++) {
                write_HomeDeviceConfigurationData(configurationData[i], os, configName);
            }
        }
        
        if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
            HomeDeviceConfiguration9[] childConfigurations = configuration.getChildConfigurations();
            PDataStream.writeInt(childConfigurations.length, os);
            for (int i = 0; i < childConfigurations.length; i++) {
                write_HomeDeviceConfiguration(childConfigurations[i], os);
            }
        }
        
        // The retry is written as three primitives, retries, interval and applyAll, with no mask
        // of its own, so all three must be read back in this order.
        if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
            ConfigurationRetry9 retry = configuration.getConfigurationRetry();
            PDataStream.writeInt(retry.getRetries(), os);
            PDataStream.writeLong(retry.getInterval(), os);
            PDataStream.writeBoolean(retry.isApplyAll(), os);
        }
    }
    
    /**
     * configName is used only when the properties map is written and is not stored in the stream
     * by this method.
     */
    private static void write_HomeDeviceConfigurationData(HomeDeviceConfigurationData9 configurationData, OutputStream os
                                                          , String configName) throws Exception {
        int mask = getMask_HomeDeviceConfigurationData(configurationData);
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
        // The properties map goes to StorageUtility9 together with the configuration name; the
        // reader side calls read_String_String without that name.
        if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
            StorageUtility9.write_String_String_NotNull(configurationData.getProperties()
                                                      , os
                                                      , 6, null, null, null, configName);
        }
        // Each DCO configuration gets its own mask, so an entry with no fields set still takes
        // four bytes in the array.
        if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
            DeviceClassObjectConfiguration9[] dcoConfigurations = configurationData.getDeviceClassObjectConfigurations();
            PDataStream.writeInt(dcoConfigurations.length, os);
            for (int i = 0; i < dcoConfigurations.length; i++) {
                write_DeviceClassObjectConfiguration(dcoConfigurations[i], os);
            }
        }
    }
    
    /**
     * Field order is device class, class type, polling interval, property configurations, then
     * operation configurations, matching read_DeviceClassObjectConfiguration.
     */
    private static void write_DeviceClassObjectConfiguration(DeviceClassObjectConfiguration9 dcoConfiguration, OutputStream os) throws Exception {
        int mask = getMask_DeviceClassObjectConfiguration(dcoConfiguration);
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
        // The raw long is written, while the reader passes it through HDMUtility9.getLong before
        // storing it.
        if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
            PDataStream.writeLong(dcoConfiguration.getPollingInterval(), os);
        }
        if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
            DeviceClassObjectPropertyConfiguration9[] dcoPropertyConfigurations = dcoConfiguration.getPropertyConfigurations();
            PDataStream.writeInt(dcoPropertyConfigurations.length, os);
            for (int i = 0; i < dcoPropertyConfigurations.length; i++) {
                write_DeviceClassObjectPropertyConfiguration(dcoPropertyConfigurations[i], os);
            }
        }
        if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
            DeviceClassObjectOperationConfiguration9[] dcoOperationConfigurations = dcoConfiguration.getOperationConfigurations();
            PDataStream.writeInt(dcoOperationConfigurations.length, os);
            for (int i = 0; i < dcoOperationConfigurations.length; i++) {
                write_DeviceClassObjectOperationConfiguration(dcoOperationConfigurations[i], os);
            }
        }
    }

    /**
     * Property values are not limited to strings, so they are written by
     * StorageUtility9.write_ConfigTreeValue rather than as UTF.
     */
    private static void write_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration
                                                                   , OutputStream os) throws Exception {
        int mask = getMask_DeviceClassObjectPropertyConfiguration(dcoPropertyConfiguration);
        PDataStream.writeInt(mask, os);
        if (mask == MASK_EMPTY) {
            return;
        }

        if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
            PDataStream.writeUTF(dcoPropertyConfiguration.getPropertyName(), os);
        }
        if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
            StorageUtility9.write_ConfigTreeValue(dcoPropertyConfiguration.getPropertyValue(), os);
        }
        if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
            PDataStream.writeLong(dcoPropertyConfiguration.getPollingInterval(), os);
        }
    }

    /**
     * Writes the operation name and then its parameter array, each parameter as a config tree
     * value.
     */
    private static void write_DeviceClassObjectOperationConfiguration(DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration
                                                                    , OutputStream os) throws Exception {
        int mask = getMask_DeviceClassObjectOperationConfiguration(dcoOperationConfiguration);
        PDataStream.writeInt(mask, os);
        if (mask == MASK_EMPTY) {
            return;
        }

        if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
            PDataStream.writeUTF(dcoOperationConfiguration.getOperationName(), os);
        }
        // A non-null parameter array of length 0 is written as the count 0, and the reader
        // restores it as an empty array rather than null.
        if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
            Object[] parameters = dcoOperationConfiguration.getOperationParameters();
            PDataStream.writeInt(parameters.length, os);
            for (int i = 0; i < parameters.length; i++) {
                StorageUtility9.write_ConfigTreeValue(parameters[i], os);
            }
        }
    }

    /**
     * Requires setConfiguration first; the stream receives the whole tree from the root down in a
     * single pass.
     */
    public void writeObject(OutputStream os) throws Exception {
        write_HomeDeviceConfiguration(configuration, os);
    }
    
    /**
     * Replaces any configuration set earlier, so getConfiguration afterwards returns the newly
     * built tree, not the previous object.
     */
    public void readObject(InputStream is) throws Exception {
        configuration = read_HomeDeviceConfiguration(is);
    }
    
    /**
     * Always returns a new HomeDeviceConfigurationImpl9, even for mask 0, so the reader never
     * yields null for a node that the writer emitted.
     */
    private static HomeDeviceConfigurationImpl9 read_HomeDeviceConfiguration(InputStream is) throws Exception {
        HomeDeviceConfigurationImpl9 configuration = new HomeDeviceConfigurationImpl9();
        int mask = PDataStream.readInt(is);
        if (mask == MASK_EMPTY) {
            return configuration;
        }

        // The name goes through init rather than a setter, and interning lets equal names read
        // from the stream share one String instance.
        if ((mask & MASK_CONFIG_NAME) == MASK_CONFIG_NAME) {
            configuration.init(PDataStream.readUTF(is).intern());
        }
        
        // The array is created at the size read from the stream and attached to the configuration
        // before its elements are read one by one.
        if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
            int size = PDataStream.readInt(is);
            HomeDeviceConfigurationDataImpl9[] configurationData = new HomeDeviceConfigurationDataImpl9[size];
            configuration.setConfigurationData(configurationData);
            for (int i = 0; i < size; i++) {
                configurationData[i] = read_HomeDeviceConfigurationData(is);
            }
        }
        // Child slots are prepared with createEmptyChildArrays and then filled by index, each
        // child rebuilt by a recursive call to this method.
        if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
            int size = PDataStream.readInt(is);
            configuration.createEmptyChildArrays(size);
            for (int i = 0; i < size; i++) {
                configuration.addChildConfiguration(read_HomeDeviceConfiguration(is), i);
            }
        }
        
        // The retry object comes from ConfigurationPools9 rather than a constructor, and its three
        // values are read in the same order that write_HomeDeviceConfiguration wrote them.
        if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
            ConfigurationRetryImpl9 retry = ConfigurationPools9.getConfigurationRetry();
            retry.setRetries(PDataStream.readInt(is));
            retry.setInterval(PDataStream.readLong(is));
            retry.setApplyAll(PDataStream.readBoolean(is));
            configuration.setConfigurationRetry(retry);
        }
        return configuration;
    }


    /**
     * Mirrors write_HomeDeviceConfigurationData bit for bit; every string field is interned as it
     * is read.
     */
    private static HomeDeviceConfigurationDataImpl9 read_HomeDeviceConfigurationData(InputStream is) throws Exception {
        HomeDeviceConfigurationDataImpl9 configurationData = new HomeDeviceConfigurationDataImpl9();
        int mask = PDataStream.readInt(is);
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
        // The properties map is read back without the configuration name that the writer passed
        // along.
        if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
            configurationData.setProperties(StorageUtility9.read_String_String(is));
        }
        if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
            int size = PDataStream.readInt(is);
            DeviceClassObjectConfigurationImpl9[] dcoConfigurations = new DeviceClassObjectConfigurationImpl9[size];
            configurationData.setDeviceClassObjectConfigurations(dcoConfigurations);
            for (int i = 0; i < size; i++) {
                dcoConfigurations[i] = read_DeviceClassObjectConfiguration(is);
            }
        }
        return configurationData;
    }

    /**
     * Rebuilds one DCO configuration, including its nested property and operation arrays, by
     * calling the two readers below.
     */
    private static DeviceClassObjectConfigurationImpl9 read_DeviceClassObjectConfiguration(InputStream is) throws Exception {
        DeviceClassObjectConfigurationImpl9 dcoConfiguration = new DeviceClassObjectConfigurationImpl9();
        int mask = PDataStream.readInt(is);
        if (mask == MASK_EMPTY) {
            return dcoConfiguration;
        }

        if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
            dcoConfiguration.setDeviceClass(PDataStream.readUTF(is).intern());
        }
        if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
            dcoConfiguration.setDeviceClassType(PDataStream.readUTF(is).intern());
        }
        // Present only when the writer saw an interval other than -1; the long read here passes
        // through HDMUtility9.getLong before being set.
        if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
            dcoConfiguration.setPollingInterval(HDMUtility9.getLong(PDataStream.readLong(is)));
        }
        if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
            int size = PDataStream.readInt(is);
            DeviceClassObjectPropertyConfigurationImpl9[] dcoPropertyConfigurations = new DeviceClassObjectPropertyConfigurationImpl9[size];
            dcoConfiguration.setPropertyConfigurations(dcoPropertyConfigurations);
            for (int i = 0; i < size; i++) {
                dcoPropertyConfigurations[i] = read_DeviceClassObjectPropertyConfiguration(is);
            }
        }
        if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
            int size = PDataStream.readInt(is);
            DeviceClassObjectOperationConfigurationImpl9[] dcoOperationConfigurations = new DeviceClassObjectOperationConfigurationImpl9[size];
            dcoConfiguration.setOperationConfigurations(dcoOperationConfigurations);
            for (int i = 0; i < size; i++) {
                dcoOperationConfigurations[i] = read_DeviceClassObjectOperationConfiguration(is);
            }
        }
        return dcoConfiguration;
    }
    
    /**
     * Unlike the DCO and data readers, this one obtains its object from ConfigurationPools9, so an
     * empty mask returns that obtained instance as it is.
     */
    private static DeviceClassObjectPropertyConfigurationImpl9 read_DeviceClassObjectPropertyConfiguration(InputStream is) throws Exception {
        DeviceClassObjectPropertyConfigurationImpl9 dcoPropertyConfiguration = ConfigurationPools9.getDeviceClassObjectPropertyConfiguration();
        int mask = PDataStream.readInt(is);
        if (mask == MASK_EMPTY) {
            return dcoPropertyConfiguration;
        }

        if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
            dcoPropertyConfiguration.setPropertyName(PDataStream.readUTF(is).intern());
        }
        if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
            dcoPropertyConfiguration.setPropertyValue(StorageUtility9.read_ConfigTreeValue(is));
        }
        if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
            dcoPropertyConfiguration.setPollingInterval(HDMUtility9.getLong(PDataStream.readLong(is)));
        }
        return dcoPropertyConfiguration;
    }
    
    /**
     * Also taken from ConfigurationPools9; the name is interned and the parameters are restored as
     * a plain Object array.
     */
    private static DeviceClassObjectOperationConfigurationImpl9 read_DeviceClassObjectOperationConfiguration(InputStream is) throws Exception {
        DeviceClassObjectOperationConfigurationImpl9 dcoOperationConfiguration = ConfigurationPools9.getDeviceClassObjectOperationConfiguration();
        int mask = PDataStream.readInt(is);
        if (mask == MASK_EMPTY) {
            return dcoOperationConfiguration;
        }

        if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
            dcoOperationConfiguration.setOperationName(PDataStream.readUTF(is).intern());
        }
        // The count read here sizes the array, and each element is read with
        // StorageUtility9.read_ConfigTreeValue, matching the writer's per-parameter calls.
        if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
            int size = PDataStream.readInt(is);
            Object[] parameters = new Object[size];
            dcoOperationConfiguration.setOperationParameters(parameters);
            for (int i = 0; i < size; i++) {
                parameters[i] = StorageUtility9.read_ConfigTreeValue(is);
            }
        }
        return dcoOperationConfiguration;
    }
}
