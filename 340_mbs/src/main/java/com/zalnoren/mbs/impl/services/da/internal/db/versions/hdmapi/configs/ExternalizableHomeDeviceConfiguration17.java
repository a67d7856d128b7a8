/*
 * Writes a home device configuration tree to a binary stream and reads it back, level by level:
 * the configuration, its configuration data entries, their device class object entries, and those
 * entries' property and operation settings. At each level a getMask_ method sets one bit per field
 * that is present. The write_ method writes that int mask and then only the flagged fields, and
 * the matching read_ method reads the mask and the same fields in the same order. Callers either
 * call setConfiguration and then writeObject, or call readObject and then getConfiguration; both
 * paths share the one configuration field. Property values and operation parameters go through
 * StorageUtility17 with this instance's custom type handler, and reading them also uses the device
 * class loader given at construction.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.CustomTypeHandlerImpl17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMUtility9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Externalizable representation of {@link HomeDeviceConfiguration15}.
 */
public class ExternalizableHomeDeviceConfiguration17 implements Externalizable {
	
	/**
	 * Zero mask, shared by every level. For an entity with nothing to write, the writer stores
	 * only this int, and the reader then returns a fresh object without reading further.
	 */
	private static final int MASK_EMPTY = 0x00000000;
	/**
	 * Bits of the top-level configuration mask. The ID bit is set only when no other bit is, so a
	 * configuration holding just an ID still gets a nonzero mask and has its ID written.
	 */
	private static final int MASK_CONFIGURATION_ID = 0x00000001;
	private static final int MASK_CONFIGURATION_DATA = 0x00000002;
	private static final int MASK_CHILD_CONFIGURATION = 0x00000004;
	private static final int MASK_CONFIGURATION_RETRY = 0x00000008;
	
	/**
	 * Bits of the configuration data mask. They reuse the values of the group above because each
	 * level writes its own int. Example: with UID, name and properties present, the mask is
	 * 0x01|0x02|0x20 = 0x23.
	 */
	private static final int MASK_UID = 0x00000001;
	private static final int MASK_NAME = 0x00000002;
	private static final int MASK_VENDOR = 0x00000004;
	private static final int MASK_VERSION = 0x00000008;
	private static final int MASK_TYPE = 0x00000010;
	private static final int MASK_PROPERTIES = 0x00000020;
	private static final int MASK_DCO_CONFIGURATION = 0x00000040;
	
	/**
	 * Bits of the device class object mask. The polling interval bit is set for any interval other
	 * than -1.
	 */
	private static final int MASK_DEVICE_CLASS = 0x00000001;
	private static final int MASK_DEVICE_CLASS_TYPE = 0x00000002;
	private static final int MASK_DCO_POLLING_INTERVAL = 0x00000004;
	private static final int MASK_PROPERTY_CONFIGURATIONS = 0x00000008;
	private static final int MASK_OPERATION_CONFIGURATION = 0x00000010;
	
	/**
	 * Bits of the property configuration mask. As above, the polling interval bit means the
	 * interval is not -1.
	 */
	private static final int MASK_PROPERTY_NAME = 0x00000001;
	private static final int MASK_PROPERTY_VALUE = 0x00000002;
	private static final int MASK_PROPERTY_POLLING_INTERVAL = 0x00000004;
	
	/**
	 * Bits of the operation configuration mask, so an operation mask ranges from 0 to 3.
	 */
	private static final int MASK_OPERATION_NAME = 0x00000001;
	private static final int MASK_OPERATION_PARAMETERS = 0x00000002;
	
	/**
	 * The configuration.
	 */
	private  HomeDeviceConfigurationImpl15 configuration;
	
	/**
	 * Used only when reading, where it is handed to StorageUtility17.read_Value for property
	 * values and operation parameters.
	 */
	private DeviceClassLoader deviceClassLoader;
	
	/**
	 * One handler per instance, passed to both write_Value and read_Value, so custom-typed values
	 * use the same handler in each direction.
	 */
	private CustomTypeHandlerImpl17 customTypeHandler;
	
	/**
	 * Creates a new object.
	 */
	public ExternalizableHomeDeviceConfiguration17(DeviceClassLoader deviceClassLoader) {
		// Kept for readObject; writeObject does not use the class loader.
		this.deviceClassLoader = deviceClassLoader;
		this.customTypeHandler = new CustomTypeHandlerImpl17();
	}
	
	/**
	 * Sets the configuration to be saved.
	 * 
	 * @param configuration the configuration
	 */
	public void setConfiguration(HomeDeviceConfigurationImpl15 configuration) {
		// Must be called before writeObject, because the writer calls methods on this object at
		// once and so cannot handle null.
		this.configuration = configuration;
	}
	
	/**
	 * Gets the configuration that was read.
	 * 
	 * @return the configuration
	 */
	public HomeDeviceConfigurationImpl15 getConfiguration() {
		// Returns the tree built by the last readObject, or the value passed to setConfiguration
		// if no read has happened since.
		return this.configuration;
	}
	
	/**
	 * Builds the presence mask for a configuration. A configuration with no data, no children and
	 * no retry yields MASK_EMPTY; the writer then sets MASK_CONFIGURATION_ID if it has an ID.
	 */
	private static int getMask_HomeDeviceConfiguration(HomeDeviceConfiguration15 configuration) {
		int mask = MASK_EMPTY;
		// A null array leaves its bit clear. An empty but non-null array still sets the bit and is
		// written as a zero count, so the reader restores an empty array rather than null.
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
	 * One bit per non-null field. The writer emits the flagged fields in ascending bit order, and
	 * the reader must consume them in that same order.
	 */
	private static int getMask_HomeDeviceConfigurationData(HomeDeviceConfigurationData9 configurationData) {
		int mask = MASK_EMPTY;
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
	
	private static int getMask_DeviceClassObjectConfiguration(DeviceClassObjectConfiguration9 dcoConfiguration) {
		int mask = MASK_EMPTY;
		if (dcoConfiguration.getDeviceClass() != null) {
			mask |= MASK_DEVICE_CLASS;
		}
		if (dcoConfiguration.getDeviceClassType() != null) {
			mask |= MASK_DEVICE_CLASS_TYPE;
		}
		// -1 marks an unset interval, so it is left out of the stream rather than written as a
		// value.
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
	
	private static int getMask_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration) {
		int mask = MASK_EMPTY;
		if (dcoPropertyConfiguration.getPropertyName() != null) {
			mask |= MASK_PROPERTY_NAME;
		}
		if (dcoPropertyConfiguration.getPropertyValue() != null) {
			mask |= MASK_PROPERTY_VALUE;
		}
		// Same -1 rule as for device class object intervals: an unset interval adds no bytes.
		if (dcoPropertyConfiguration.getPollingInterval() != -1L) {
			mask |= MASK_PROPERTY_POLLING_INTERVAL;
		}
		return mask;
	}
	
	private static int getMask_DeviceClassObjectOperationConfiguration(DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration) {
		int mask = MASK_EMPTY;
		if (dcoOperationConfiguration.getOperationName() != null) {
			mask |= MASK_OPERATION_NAME;
		}
		if (dcoOperationConfiguration.getOperationParameters() != null) {
			mask |= MASK_OPERATION_PARAMETERS;
		}
		return mask;
	}

	/**
	 * Writes one configuration and then, depth first, its children, so the stream holds the whole
	 * tree in pre-order.
	 */
	private void write_HomeDeviceConfiguration(HomeDeviceConfiguration15 configuration, OutputStream os) throws Exception {
		int mask = getMask_HomeDeviceConfiguration(configuration);
		// The ID only matters when data, children and retry are all absent. It then decides
		// between mask 1 and mask 0, and a configuration with none of these and no ID writes just
		// the zero mask.
		if (mask == MASK_EMPTY && configuration.getConfigurationID() != null) {
			mask = MASK_CONFIGURATION_ID;
		}
		PDataStream.writeInt(mask, os);
		// Empty configurations end here with the mask alone; nothing else is written for them.
		if (mask == MASK_EMPTY) {
			return;
		}

		// Any nonzero mask is followed by the ID name and version, whether or not
		// MASK_CONFIGURATION_ID is the bit set. The reader relies on this and reads the ID for
		// every nonzero mask. Example: data plus retry gives mask 0x0A, followed by name, version,
		// the data array and then the retry fields.
		ConfigID15 configID = configuration.getConfigurationID();
		
		PDataStream.writeUTF(configID.getName(), os);
		PDataStream.writeInt(configID.getVersion(), os);

		if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
			HomeDeviceConfigurationData9[] configurationData = configuration.getConfigurationData();
			// Each array is written as its length followed by its elements. The reader uses this
			// count to size the array it allocates before reading the elements.
			PDataStream.writeInt(configurationData.length, os);
			for (int i = 0; i < configurationData.length; i++) {
				// The parent configuration's name travels down to the properties writer of each
				// data entry.
				write_HomeDeviceConfigurationData(configurationData[i], os, configID.getName());
			}
		}
		
		if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
			HomeDeviceConfiguration15[] childConfigurations = configuration.getChildConfigurations();
			PDataStream.writeInt(childConfigurations.length, os);
			for (int i = 0; i < childConfigurations.length; i++) {
				// Each child writes its own mask and, if nonzero, its own ID, exactly as the root
				// does.
				write_HomeDeviceConfiguration(childConfigurations[i], os);
			}
		}
	
		if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
			ConfigurationRetry9 retry = configuration.getConfigurationRetry();
			
			// Retry is three fixed fields in this order: int retries, long interval, boolean
			// applyAll. read_HomeDeviceConfiguration reads them back in the same order.
			PDataStream.writeInt(retry.getRetries(), os);
			PDataStream.writeLong(retry.getInterval(), os);
			PDataStream.writeBoolean(retry.isApplyAll(), os);
		}
	}
	
	private void write_HomeDeviceConfigurationData(HomeDeviceConfigurationData9 configurationData, OutputStream os, String configName) throws Exception {
		int mask = getMask_HomeDeviceConfigurationData(configurationData);
		PDataStream.writeInt(mask, os);
		// An entry with every field null is written as the zero mask alone and is read back as a
		// fresh, empty data object.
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
			// The properties map is written by StorageUtility17 together with the configuration
			// name. Its reader counterpart is read_String_String, which takes only the stream.
			StorageUtility17.write_String_String_NotNull(
				configurationData.getProperties(), os, 6, 
				null, null, null, configName);
		}
		if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
			DeviceClassObjectConfiguration9[] dcoConfigurations = configurationData.getDeviceClassObjectConfigurations();
			PDataStream.writeInt(dcoConfigurations.length, os);
			for (int i = 0; i < dcoConfigurations.length; i++) {
				write_DeviceClassObjectConfiguration(dcoConfigurations[i], os);
			}
		}
	}
	
	private void write_DeviceClassObjectConfiguration(DeviceClassObjectConfiguration9 dcoConfiguration, OutputStream os) throws Exception {
		int mask = getMask_DeviceClassObjectConfiguration(dcoConfiguration);
		PDataStream.writeInt(mask, os);
		// A device class object with no class, no type, an interval of -1 and no arrays writes
		// only its zero mask.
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
			PDataStream.writeLong(dcoConfiguration.getPollingInterval(), os);
		}

		// Property entries come before operation entries. Both arrays are length-prefixed, and the
		// reader follows the same order.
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
	
	private void write_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration, OutputStream os) throws Exception {
		int mask = getMask_DeviceClassObjectPropertyConfiguration(dcoPropertyConfiguration);
		PDataStream.writeInt(mask, os);
		if (mask == MASK_EMPTY) {
			return;
		}
		
		if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
			PDataStream.writeUTF(dcoPropertyConfiguration.getPropertyName(), os);
		}
		if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
			// The value is written through StorageUtility17 with the custom type handler; reading
			// it back needs both that handler and the device class loader.
			StorageUtility17.write_Value(dcoPropertyConfiguration.getPropertyValue(), os, customTypeHandler);
		}
		if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
			PDataStream.writeLong(dcoPropertyConfiguration.getPollingInterval(), os);
		}
	}

	private void write_DeviceClassObjectOperationConfiguration(DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration, OutputStream os) throws Exception {
		int mask = getMask_DeviceClassObjectOperationConfiguration(dcoOperationConfiguration);
		PDataStream.writeInt(mask, os);
		if (mask == MASK_EMPTY) {
			return;
		}
		
		if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
			PDataStream.writeUTF(dcoOperationConfiguration.getOperationName(), os);
		}
		
		if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
			Object[] parameters = dcoOperationConfiguration.getOperationParameters();
			// The parameter count comes first, then one encoded value per slot. A null parameters
			// array writes nothing here because its mask bit stays clear.
			PDataStream.writeInt(parameters.length, os);
			for (int i = 0; i < parameters.length; i++) {
				StorageUtility17.write_Value(parameters[i], os, customTypeHandler);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeObject(OutputStream os) throws Exception {
		// Starts the recursive write from the root configuration set by setConfiguration.
		write_HomeDeviceConfiguration(this.configuration, os);
	}

	/**
	 * {@inheritDoc}
	 */
	public void readObject(InputStream is) throws Exception {
		// Replaces the configuration field with a newly built tree, so any configuration set
		// earlier is no longer held by this object.
		this.configuration = read_HomeDeviceConfiguration(is);
	}

	/**
	 * Mirror of write_HomeDeviceConfiguration. An empty mask returns a configuration with no ID.
	 */
	private HomeDeviceConfigurationImpl15 read_HomeDeviceConfiguration(InputStream is) throws Exception {
		HomeDeviceConfigurationImpl15 configuration = new HomeDeviceConfigurationImpl15();
		int mask = PDataStream.readInt(is);
		if (mask == MASK_EMPTY) {
			return configuration;
		}
		
		// Java evaluates constructor arguments left to right, so the name is read before the
		// version, matching the write order. Interning lets equal strings read from many entries
		// share one instance.
		ConfigIDImpl15 configID = new ConfigIDImpl15(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
		// init runs only for a nonzero mask, so an empty-mask configuration keeps a null ID, which
		// a later write turns back into mask 0.
		configuration.init(configID);
			
		if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
			int size = PDataStream.readInt(is);
			HomeDeviceConfigurationData9[] configurationData = new HomeDeviceConfigurationData9[size];
			// The array is attached before it is filled. Because the configuration holds this same
			// array reference, the elements read afterwards appear in it.
			configuration.setConfigurationData(configurationData);
			for (int i = 0; i < size; i++) {
				configurationData[i] = read_HomeDeviceConfigurationData(is);
			}
		}
		
		if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
			int size = PDataStream.readInt(is);
			// createEmptyChildArrays sizes the array to the written count, and
			// addChildConfiguration then fills slot i with the child read recursively.
			configuration.createEmptyChildArrays(size);
			for (int i = 0; i < size; i++) {
				configuration.addChildConfiguration(read_HomeDeviceConfiguration(is), i);
			}
		}
		
		if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
			// The retry object is obtained from ConfigurationPools9 rather than created with new;
			// HomeDeviceConfigurationImpl15.release hands it back through
			// ConfigurationPools9.release.
			ConfigurationRetryImpl9 retry = ConfigurationPools9.getConfigurationRetry();
			retry.setRetries(PDataStream.readInt(is));
			retry.setInterval(PDataStream.readLong(is));
			retry.setApplyAll(PDataStream.readBoolean(is));
			configuration.setConfigurationRetry(retry);
		}
		
		return configuration;
	}
	
	/**
	 * Reads one data entry. A field whose bit is clear is never set, so it keeps the default of
	 * the freshly created object.
	 */
	private HomeDeviceConfigurationDataImpl9 read_HomeDeviceConfigurationData(InputStream is) throws Exception {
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
		if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// The properties map is read back by StorageUtility17 without the configuration name
			// that the writer passed in.
			configurationData.setProperties(StorageUtility17.read_String_String(is));
		}
		if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
			int size = PDataStream.readInt(is);
			DeviceClassObjectConfigurationImpl9[] dcoConfigurations =
					new DeviceClassObjectConfigurationImpl9[size];
			configurationData.setDeviceClassObjectConfigurations(dcoConfigurations);
			for (int i = 0; i < size; i++) {
				dcoConfigurations[i] = read_DeviceClassObjectConfiguration(is);
			}
		}
		
		return configurationData;
	}
	
	private DeviceClassObjectConfigurationImpl9 read_DeviceClassObjectConfiguration(InputStream is) throws Exception {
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
		if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
			// The raw long passes through HDMUtility9.getLong before it is stored.
			dcoConfiguration.setPollingInterval(
				HDMUtility9.getLong(PDataStream.readLong(is)));
		}
		
		if ((mask & MASK_PROPERTY_CONFIGURATIONS) == MASK_PROPERTY_CONFIGURATIONS) {
			int size = PDataStream.readInt(is);
			DeviceClassObjectPropertyConfigurationImpl9[] dcoPropertyConfigurations =
					new DeviceClassObjectPropertyConfigurationImpl9[size];
			dcoConfiguration.setPropertyConfigurations(dcoPropertyConfigurations);
			for (int i = 0; i < size; i++) {
				dcoPropertyConfigurations[i] = read_DeviceClassObjectPropertyConfiguration(is);
			}
		}
		
		if ((mask & MASK_OPERATION_CONFIGURATION) == MASK_OPERATION_CONFIGURATION) {
			int size = PDataStream.readInt(is);
			DeviceClassObjectOperationConfigurationImpl9[] dcoOperationConfigurations = 
					new DeviceClassObjectOperationConfigurationImpl9[size];
			dcoConfiguration.setOperationConfigurations(dcoOperationConfigurations);
			for (int i = 0; i < size; i++) {
				dcoOperationConfigurations[i] = read_DeviceClassObjectOperationConfiguration(is);
			}
		}
		
		return dcoConfiguration;
	}
	
	private DeviceClassObjectPropertyConfigurationImpl9 read_DeviceClassObjectPropertyConfiguration(InputStream is) throws Exception {
		// Property and operation entries are taken from ConfigurationPools9, whereas data and
		// device class object entries are created with new.
		DeviceClassObjectPropertyConfigurationImpl9 dcoPropertyConfiguration = 
				ConfigurationPools9.getDeviceClassObjectPropertyConfiguration();
		int mask = PDataStream.readInt(is);
		if (mask == MASK_EMPTY) {
			return dcoPropertyConfiguration;
		}
		
		if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
			dcoPropertyConfiguration.setPropertyName(PDataStream.readUTF(is).intern());
		}
		if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
			// Rebuilding a value uses the device class loader given at construction together with
			// the shared custom type handler.
			dcoPropertyConfiguration.setPropertyValue(
				StorageUtility17.read_Value(is, deviceClassLoader, customTypeHandler));
		}
		if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
			dcoPropertyConfiguration.setPollingInterval(
				HDMUtility9.getLong(PDataStream.readLong(is)));
		}
		
		return dcoPropertyConfiguration;
	}
	
	private DeviceClassObjectOperationConfigurationImpl9 read_DeviceClassObjectOperationConfiguration(InputStream is) throws Exception {
		DeviceClassObjectOperationConfigurationImpl9 dcoOperationConfiguration = 
				ConfigurationPools9.getDeviceClassObjectOperationConfiguration();
		// Same empty-mask rule as the other levels: the pooled object is returned without reading
		// a name or parameters.
		int mask = PDataStream.readInt(is);
		if (mask == MASK_EMPTY) {
			return dcoOperationConfiguration;
		}
		
		if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
			dcoOperationConfiguration.setOperationName(PDataStream.readUTF(is).intern());
		}
		
		if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
			int size = PDataStream.readInt(is);
			Object[] parameters = new Object[size];
			dcoOperationConfiguration.setOperationParameters(parameters);
			for (int i = 0; i < size; i++) {
				// Each parameter is read with the same handler and class loader as property
				// values, one per counted slot.
				parameters[i] = StorageUtility17.read_Value(is, deviceClassLoader, customTypeHandler);
			}
		}
		
		return dcoOperationConfiguration;
	}
}
