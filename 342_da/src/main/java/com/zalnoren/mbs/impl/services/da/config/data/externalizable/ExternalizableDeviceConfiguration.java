/*
 * Serializes a device configuration, with its identity, priority, retry policy, filter, device
 * data and item configurations, and rebuilds a DeviceConfiguration through the
 * DeviceConfigurationImpl builder. writeObject emits a mask byte and then the identity in every
 * case. It then writes only the optional parts whose mask bit is set, in the order priority,
 * retry, filter, items, config. readObject walks the same order, so the two methods must change
 * together, and parts left out on write come back as the defaults set by the no-arg constructor.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationRetryImpl;
import com.zalnoren.mbs.impl.services.da.config.data.model.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.config.data.util.FilterUtil;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.config.DeviceConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Filter;

public class ExternalizableDeviceConfiguration implements ConvertableExternalizable<DeviceConfiguration> {
	/**
	 * Bit flags for the mask byte. For example, priority 5, a non-default retry, no filter, no
	 * device data and two items give 0x01 | 0x02 | 0x10 = 0x13.
	 */
	private static final byte MASK_EMPTY = (byte) 0x00;
	private static final byte MASK_PRIORITY = (byte) 0x01;
	private static final byte MASK_RETRY = (byte) 0x02;
	private static final byte MASK_FILTER = (byte) 0x04;
	private static final byte MASK_CONFIG = (byte) 0x08;
	private static final byte MASK_ITEMS = (byte) 0x10;
	
	private ExternalizableConfigurationInfo id;
	private int priority;
	private ExternalizableRetry retry;
	private Filter filter;
	private ExternalizableDeviceData config;
	private List<ExternalizableItemConfiguration> items;
	
	/**
	 * These defaults mirror what getMask leaves out, priority 0 and the shared default retry, so a
	 * stream without those bits still converts to the same values.
	 */
	public ExternalizableDeviceConfiguration() { 
		retry = ExternalizableDefaultRetry.getDefaultRetry();
		priority = 0;
	}
	
	public ExternalizableDeviceConfiguration(DeviceConfiguration configuration) {
		id = new ExternalizableConfigurationInfo(configuration.getInfo());
		priority = configuration.getPriority();
		retry = new ExternalizableRetry(configuration.getRetry());
		filter = configuration.getFilter();
		// Device data is optional; when it is null, config stays null and MASK_CONFIG is not set.
		DeviceConfigurationData deviceConfig = configuration.getData();
		if (deviceConfig != null) {
			config = new ExternalizableDeviceData(configuration.getData());
		}
		items = fillItemConfigs(configuration.getItemConfigurations());
	}
	
	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		
		id.writeObject(oStream);
		
		if ((mask & MASK_PRIORITY) == MASK_PRIORITY) {
			PDataStream.writeInt(priority, oStream);
		}
		if ((mask & MASK_RETRY) == MASK_RETRY) {
			retry.writeObject(oStream);
		}
		if ((mask & MASK_FILTER) == MASK_FILTER) {
			// The filter is stored as its string form and parsed back with FilterUtil on read.
			PDataStream.writeUTF(filter.toString(), oStream);
		}
		if ((mask & MASK_ITEMS) == MASK_ITEMS) {
			ExternalizableUtil.writeExternalizableCollection(items, oStream);
		}
		if ((mask & MASK_CONFIG) == MASK_CONFIG) {
			config.writeObject(oStream);
		}
	}
	
	@Override
	public void readObject(InputStream iStream) throws Exception {
		int mask = PDataStream.readByte(iStream);

		id = new ExternalizableConfigurationInfo();
		id.readObject(iStream);
		
		if ((mask & MASK_PRIORITY) == MASK_PRIORITY) {
			priority = PDataStream.readInt(iStream);
		}
		if ((mask & MASK_RETRY) == MASK_RETRY) {
			retry = new ExternalizableRetry();
			retry.readObject(iStream);
		}
		if ((mask & MASK_FILTER) == MASK_FILTER) {
			String filterValue = PDataStream.readUTF(iStream).intern();
			filter = FilterUtil.createFilter(filterValue);
		}
		if ((mask & MASK_ITEMS) == MASK_ITEMS) {
			items = ExternalizableUtil.readExternalizableCollection(new ArrayList<ExternalizableItemConfiguration>(5),
					ExternalizableItemConfigurationFactory.getInstance(), iStream);
		}
		if ((mask & MASK_CONFIG) == MASK_CONFIG) {
			config = new ExternalizableDeviceData();
			config.readObject(iStream);
		}
	}

	@Override
	public DeviceConfiguration convert() {
		// Device data is converted only when present; otherwise the builder receives null.
		DeviceConfigurationData convertedConfig = config != null ? config.convert() : null;
		List<ItemConfiguration> convertedItems = ExternalizableUtil.convertCollection(new ArrayList<ItemConfiguration>(), items);
		return DeviceConfigurationImpl.getBuilder()
									.info(id.convert())
									.retry(retry.convert())
									.filter(filter)
									.priority(priority)
									.config(convertedConfig)
									.items(convertedItems)
									.build();
	}

	private byte getMask() {
		byte retval = MASK_EMPTY;
		
		if (priority != 0) {
			retval |= MASK_PRIORITY;
		}
		
		// Retry is written only when its values differ from the ConfigurationRetryImpl default
		// instance; a default one is skipped and comes back on read as the shared
		// ExternalizableDefaultRetry.
		if (!retry.hasSameValue(ConfigurationRetryImpl.getDefaultInstance())) {
			retval |= MASK_RETRY;
		}
		
		if (filter != null) {
			retval |= MASK_FILTER;
		}
		
		if (config != null) {
			retval |= MASK_CONFIG;
		}
		
		// An empty item list is treated like null and not written, so after a round trip items is
		// null rather than empty.
		if (items != null && !items.isEmpty()) {
			retval |= MASK_ITEMS;
		}
		
		return retval;
	}
	
	/**
	 * Wraps each ItemConfiguration in its externalizable form and keeps the list order; the list
	 * must be non-null because size() is called on it.
	 */
	private static List<ExternalizableItemConfiguration> fillItemConfigs(List<ItemConfiguration> items) {
		int size = items.size();
		ArrayList<ExternalizableItemConfiguration> retval = new ArrayList<ExternalizableItemConfiguration>(size);
		for (int i = 0; i < size; i++) {
			retval.add(new ExternalizableItemConfiguration(items.get(i)));
		}
		return retval;
	}
}
