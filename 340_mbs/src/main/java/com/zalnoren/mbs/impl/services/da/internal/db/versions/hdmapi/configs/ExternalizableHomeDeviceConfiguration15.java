/*
 * Writes a HomeDeviceConfigurationImpl15 tree to a stream and rebuilds it, using PDataStream for
 * primitives and StorageUtility14 for property maps and value objects. Each object level is
 * written as an int bit mask of its non-null parts, followed by those parts in a fixed order. The
 * writer and reader must therefore test the bits and read the fields in exactly the same sequence.
 * writeObject walks configurations, data entries, device class object configurations and their
 * property and operation entries recursively. readObject rebuilds the same shape, takes some
 * objects from ConfigurationPools9, and resolves stored values with the loader given to the
 * constructor.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMUtility9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

//	IMPL 15
public class ExternalizableHomeDeviceConfiguration15 implements Externalizable {

	// masks for HomeDeviceConfiguration
	private static final int MASK_EMPTY = 0x00;
	
	/**
	 * Bit 0x01 is set only for a configuration with an ID and nothing else; masks are written as
	 * ints, so values already stored must keep these bit assignments.
	 */
	private static final int MASK_CONFIGURATION_ID = 0x01;
	
	/**
	 * Each remaining bit of the configuration mask flags one optional part, and
	 * getMask_HomeDeviceConfiguration sets them from null checks.
	 */
	private static final int MASK_CONFIGURATION_DATA = 0x02;
	
	private static final int MASK_CHILD_CONFIGURATION = 0x04;
	
	private static final int MASK_CONFIGURATION_RETRY = 0x08;
	
	// masks for HomeDeviceConfigurationData
	private static final int MASK_UID = 0x01;
	
	/**
	 * These bits belong to a data entry's own mask, so they can reuse values from the
	 * configuration mask. The seven flags run in the same order in which the fields are written.
	 */
	private static final int MASK_NAME = 0x02;
	
	private static final int MASK_VENDOR = 0x04;
	
	private static final int MASK_VERSION = 0x08;
	
	private static final int MASK_TYPE = 0x10;
	
	private static final int MASK_PROPERTIES = 0x20;
	
	private static final int MASK_DCO_CONFIGURATION = 0x40;
	
	// masks for DeviceClassObjectConfiguration
	private static final int MASK_DEVICE_CLASS = 0x01;
	
	private static final int MASK_DEVICE_CLASS_TYPE = 0x02;
	
	private static final int MASK_DCO_POLLING_INTERVAL = 0x04;
	
	private static final int MASK_PROPERTY_CONFIGURATIONS = 0x08;
	
	private static final int MASK_OPERATION_CONFIGURATION = 0x10;
	
	// mask for DeviceClassObjectPropertyConfiguration
	private static final int MASK_PROPERTY_NAME = 0x01;
	
	private static final int MASK_PROPERTY_VALUE = 0x02;
	
	private static final int MASK_PROPERTY_POLLING_INTERVAL = 0x04;
	
	// mask for DeviceClassObjectOperationConfiguration
	private static final int MASK_OPERATION_NAME = 0x01;
	
	private static final int MASK_OPERATION_PARAMETERS = 0x02;
	
	/**
	 * Must be set through setConfiguration before writeObject. readObject replaces it with a newly
	 * built tree.
	 */
	private HomeDeviceConfigurationImpl15 configuration;
	
	/**
	 * Used only on the read side, to resolve stored property values and operation parameters.
	 */
	private DeviceClassLoader deviceClassLoader;
	
	public ExternalizableHomeDeviceConfiguration15(DeviceClassLoader deviceClassLoader) {
		this.deviceClassLoader = deviceClassLoader;
	}
	
	public void setConfiguration(HomeDeviceConfigurationImpl15 configuration) {
		this.configuration = configuration;
	}
	
	public HomeDeviceConfigurationImpl15 getConfiguration() {
		return configuration;
	}
	
	/**
	 * Never sets MASK_CONFIGURATION_ID; the writer adds that bit itself when no other bit is set.
	 * For example, a configuration with data and retry settings gives 0x02 | 0x08 = 0x0A.
	 */
	private static int getMask_HomeDeviceConfiguration(HomeDeviceConfiguration15 configuration) {
		int mask = MASK_EMPTY;
		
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
		
		// Absent only at -1, so a fresh DeviceClassObjectConfigurationImpl9, whose interval starts
		// at 0, still sets this bit.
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
	
	private static int getMask_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration) {
		int mask = MASK_EMPTY;

		if (dcoPropertyConfiguration.getPropertyName() != null) {
			mask |= MASK_PROPERTY_NAME;
		}
		
		if (dcoPropertyConfiguration.getPropertyValue() != null) {
			mask |= MASK_PROPERTY_VALUE;
		}
		
		// getPollingInterval returns -1 when the stored Number is null, so this test matches a
		// missing interval.
		if (dcoPropertyConfiguration.getPollingInterval() != -1) {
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

	private static void write_HomeDeviceConfiguration(HomeDeviceConfiguration15 configuration, OutputStream os) throws Exception {
		int mask = getMask_HomeDeviceConfiguration(configuration);
		// A configuration with only an ID would otherwise give mask 0 and lose the ID; 0x01 makes
		// the mask non-zero so the reader takes the ID branch.
		if (mask == MASK_EMPTY && configuration.getConfigurationID() != null) {
			mask = MASK_CONFIGURATION_ID;
		}
		
		PDataStream.writeInt(mask, os);
		
		// With no parts and no config ID present nothing else is written, and the reader returns
		// an unconfigured object for this case.
		if (mask == MASK_EMPTY) {
			return;
		}
		
		// Every non-empty mask is followed by the ID name and version. getConfigurationID must
		// therefore be non-null whenever data, children or retry settings are present, or the next
		// line throws NullPointerException.
		ConfigID15 configID = configuration.getConfigurationID();
		
		PDataStream.writeUTF(configID.getName(), os);
		
		PDataStream.writeInt(configID.getVersion(), os);
		
		// Each array part is an int length followed by one masked entry per element. A null array
		// is flagged absent, while an empty array writes length 0 and no entries.
		if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
			HomeDeviceConfigurationData9[] configurationData = configuration.getConfigurationData();
			
			PDataStream.writeInt(configurationData.length, os);
			
			for (int i = 0; i < configurationData.length; i++) {
				// The configuration name travels down to each data entry only so it can be handed
				// to the property map writer.
				write_HomeDeviceConfigurationData(configurationData[i], os, configID.getName());
			}
		}
		
		if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
			HomeDeviceConfiguration15[] childConfigurations = configuration.getChildConfigurations();
			
			PDataStream.writeInt(childConfigurations.length, os);
			
			for (int i = 0; i < childConfigurations.length; i++) {
				// Children use this same format recursively, each with its own mask and ID, so
				// nesting depth is bounded only by the stack.
				write_HomeDeviceConfiguration(childConfigurations[i], os);
			}
		}
		
		if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {	
			ConfigurationRetry9 retry = configuration.getConfigurationRetry();
			
			// Retry settings have no inner mask: an int, a long and a boolean in this order, which
			// the reader takes back in the same order. The default values would write 2, 60000 and
			// false.
			PDataStream.writeInt(retry.getRetries(), os);
			
			PDataStream.writeLong(retry.getInterval(), os);
			
			PDataStream.writeBoolean(retry.isApplyAll(), os);
		}
	}
	
	private static void write_HomeDeviceConfigurationData(HomeDeviceConfigurationData9 configurationData, OutputStream os, String configName) throws Exception {
		int mask = getMask_HomeDeviceConfigurationData(configurationData);
		
		PDataStream.writeInt(mask, os);
		
		if (mask == MASK_EMPTY) {
			return;
		}
		
		// Fields follow in bit order: UID, name, vendor, version, type, properties, then device
		// class object configurations. For example, a UID, a name and device class object
		// configurations give mask 0x01 | 0x02 | 0x40 = 0x43, followed by two strings, a count and
		// the entries.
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
			// The map goes through StorageUtility14 along with the configuration name. The reader
			// uses read_String_String, which takes only the stream.
			StorageUtility14.write_String_String_NotNull(configurationData.getProperties(), os, 6, 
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

		// Written only when the interval is not -1, so -1 cannot be stored through this path.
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
	
	private static void write_DeviceClassObjectPropertyConfiguration(DeviceClassObjectPropertyConfiguration9 dcoPropertyConfiguration, OutputStream os) throws Exception {
		int mask = getMask_DeviceClassObjectPropertyConfiguration(dcoPropertyConfiguration);
		
		PDataStream.writeInt(mask, os);
		
		if (mask == MASK_EMPTY) {
			return;
		}
		
		if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
			PDataStream.writeUTF(dcoPropertyConfiguration.getPropertyName(), os);
		}
		
		if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
			// The value format belongs to write_ConfigTreeValue, and read_ConfigTreeValue matches
			// it on the read side using the device class loader.
			StorageUtility14.write_ConfigTreeValue(dcoPropertyConfiguration.getPropertyValue(), os);
		}

		if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
			PDataStream.writeLong(dcoPropertyConfiguration.getPollingInterval(), os);
		}
	}
	
	private static void write_DeviceClassObjectOperationConfiguration(DeviceClassObjectOperationConfiguration9 dcoOperationConfiguration, OutputStream os) throws Exception {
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
			
			// Parameters have no per-element mask: after the count, each one goes straight to
			// write_ConfigTreeValue, so null elements are handled, or not, by that helper.
			PDataStream.writeInt(parameters.length, os);
			
			for (int i = 0; i < parameters.length; i++) {
				StorageUtility14.write_ConfigTreeValue(parameters[i], os);
			}
		}
	}
	
	/**
	 * configuration must be set first; if it is null, NullPointerException is thrown as soon as
	 * its parts are inspected.
	 */
	public void writeObject(OutputStream os) throws Exception {
		write_HomeDeviceConfiguration(configuration, os);
	}

	public void readObject(InputStream is) throws Exception {
		// Replaces any earlier configuration with the tree built from the stream. The previous
		// tree is not released here.
		configuration = read_HomeDeviceConfiguration(is);
	}
	
	private HomeDeviceConfigurationImpl15 read_HomeDeviceConfiguration(InputStream is) throws Exception {
		// Created with new even when the mask is 0. In that case init is never called and no ID is
		// set, which matches a writer that wrote only the mask.
		HomeDeviceConfigurationImpl15 configuration = new HomeDeviceConfigurationImpl15();
		
		int mask = PDataStream.readInt(is);
		
		if (mask == MASK_EMPTY)	{
			return configuration;
		}
		
		// Both ID values are read inside the constructor call, and Java evaluates arguments left
		// to right, so the name is read before the version, as written. Interning makes equal
		// names share one String.
		ConfigIDImpl15 configID = new ConfigIDImpl15(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
		
		configuration.init(configID);
		
		if ((mask & MASK_CONFIGURATION_DATA) == MASK_CONFIGURATION_DATA) {
			int size = PDataStream.readInt(is);
			
			HomeDeviceConfigurationData9[] configurationData = new HomeDeviceConfigurationData9[size];
			
			// The array is attached before it is filled. If a read throws partway through, the
			// configuration keeps an array with null slots from that index on.
			configuration.setConfigurationData(configurationData);
			
			for (int i = 0; i < size; i++) {
				configurationData[i] = read_HomeDeviceConfigurationData(is);
			}
		}
		
		if ((mask & MASK_CHILD_CONFIGURATION) == MASK_CHILD_CONFIGURATION) {
			int size = PDataStream.readInt(is);
			
			// The child arrays are sized from the stored count first, and each child read is then
			// placed at its own index.
			configuration.createEmptyChildArrays(size);
			
			for (int i = 0; i < size; i++) {
				configuration.addChildConfiguration(read_HomeDeviceConfiguration(is), i);
			}
		}
		
		if ((mask & MASK_CONFIGURATION_RETRY) == MASK_CONFIGURATION_RETRY) {
			// Retry objects come from ConfigurationPools9, while the configuration, data entries
			// and device class object configurations are created with new.
			ConfigurationRetryImpl9 retry = ConfigurationPools9.getConfigurationRetry();
			
			retry.setRetries(PDataStream.readInt(is));
			
			retry.setInterval(PDataStream.readLong(is));
			
			retry.setApplyAll(PDataStream.readBoolean(is));
			
			configuration.setConfigurationRetry(retry);
		}
		
		return configuration;
	}
	
	private HomeDeviceConfigurationDataImpl9 read_HomeDeviceConfigurationData(InputStream is) throws Exception {
		HomeDeviceConfigurationDataImpl9 configurationData = new HomeDeviceConfigurationDataImpl9();
		
		int mask = PDataStream.readInt(is);
		
		// Mask 0 yields an entry with every field null, the same shape the writer skips.
		if (mask == MASK_EMPTY)	{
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
			// Read back as a map without the configuration name that the writer passed along.
			configurationData.setProperties(StorageUtility14.read_String_String(is));
		}
		
		if ((mask & MASK_DCO_CONFIGURATION) == MASK_DCO_CONFIGURATION) {
			int size = PDataStream.readInt(is);
			
			DeviceClassObjectConfigurationImpl9[] dcoConfigurations = new DeviceClassObjectConfigurationImpl9[size];
			
			// As with the configuration data, the array is attached first and filled in place.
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
		
		if (mask == MASK_EMPTY)	{
			return dcoConfiguration;
		}

		if ((mask & MASK_DEVICE_CLASS) == MASK_DEVICE_CLASS) {
			dcoConfiguration.setDeviceClass(PDataStream.readUTF(is).intern());
		}
		
		if ((mask & MASK_DEVICE_CLASS_TYPE) == MASK_DEVICE_CLASS_TYPE) {
			dcoConfiguration.setDeviceClassType(PDataStream.readUTF(is).intern());
		}
		
		if ((mask & MASK_DCO_POLLING_INTERVAL) == MASK_DCO_POLLING_INTERVAL) {
			// The stored long is converted through HDMUtility9.getLong before being set. When the
			// bit is absent the field keeps its default of 0.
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
	
	private DeviceClassObjectPropertyConfigurationImpl9 read_DeviceClassObjectPropertyConfiguration(InputStream is) throws Exception {
		// Property and operation entries come from ConfigurationPools9, which is also where their
		// release methods send them.
		DeviceClassObjectPropertyConfigurationImpl9 dcoPropertyConfiguration = ConfigurationPools9.getDeviceClassObjectPropertyConfiguration();
		
		int mask = PDataStream.readInt(is);
		
		if (mask == MASK_EMPTY)	{
			return dcoPropertyConfiguration;
		}

		if ((mask & MASK_PROPERTY_NAME) == MASK_PROPERTY_NAME) {
			dcoPropertyConfiguration.setPropertyName(PDataStream.readUTF(is).intern());
		}
		
		if ((mask & MASK_PROPERTY_VALUE) == MASK_PROPERTY_VALUE) {
			// The device class loader is passed in here because stored values may need it to be
			// rebuilt.
			dcoPropertyConfiguration.setPropertyValue(StorageUtility14.read_ConfigTreeValue(is, deviceClassLoader));
		}

		if ((mask & MASK_PROPERTY_POLLING_INTERVAL) == MASK_PROPERTY_POLLING_INTERVAL) {
			// Converted through HDMUtility9.getLong. When the bit is absent the field stays null,
			// so the getter returns -1.
			dcoPropertyConfiguration.setPollingInterval(HDMUtility9.getLong(PDataStream.readLong(is)));
		}
		
		return dcoPropertyConfiguration;
	}

	private DeviceClassObjectOperationConfigurationImpl9 read_DeviceClassObjectOperationConfiguration(InputStream is) throws Exception {
		DeviceClassObjectOperationConfigurationImpl9 dcoOperationConfiguration = ConfigurationPools9.getDeviceClassObjectOperationConfiguration();
		
		int mask = PDataStream.readInt(is);
		
		if (mask == MASK_EMPTY)	{
			return dcoOperationConfiguration;
		}

		if ((mask & MASK_OPERATION_NAME) == MASK_OPERATION_NAME) {
			dcoOperationConfiguration.setOperationName(PDataStream.readUTF(is).intern());
		}
		
		if ((mask & MASK_OPERATION_PARAMETERS) == MASK_OPERATION_PARAMETERS) {
			int size = PDataStream.readInt(is);
			
			// A stored count of 0 gives an empty parameter array, which is different from the null
			// array left when the bit is absent.
			Object[] parameters = new Object[size];
			
			dcoOperationConfiguration.setOperationParameters(parameters);
			
			for (int i = 0; i < size; i++) {
				parameters[i] = StorageUtility14.read_ConfigTreeValue(is, deviceClassLoader);
			}
		}
			
		return dcoOperationConfiguration;
	}

}
