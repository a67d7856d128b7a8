package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemConfigurationImpl;
import com.zalnoren.mbs.services.da.config.ItemConfiguration;
import com.zalnoren.mbs.services.da.config.ItemConfigurationData;
import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class holds the externalizable form of an item configuration.
 */
public class ExternalizableItemConfiguration implements
		ConvertableExternalizable<ItemConfiguration> {

	/**
	 * Indicates that no fields of the item configuration will be stored.
	 */
	private static final byte MASK_EMPTY = 0x0; // 0

	/**
	 * Indicates that the filter field of the item configuration will be stored.
	 */
	private static final byte MASK_FILTER = 0x01; // 1

	/**
	 * Indicates that the config field of the item configuration will be stored.
	 */
	private static final byte MASK_CONFIG = 0x02; // 2

	/**
	 * Specifies optional filter refer to ExternalizableItemFilter for more.
	 * [n bytes]
	 */
	private ExternalizableItemFilter filter;

	/**
	 * Specifies the configuration data part of the item. [n bytes]
	 */
	private ExternalizableItemConfig config;

	/**
	 * Creates an externalizable form of the given item configuration.
	 * 
	 * @param itemConfiguration
	 *            - the configuration that will be used for creating this
	 *            object.
	 */
	public ExternalizableItemConfiguration(ItemConfiguration itemConfiguration) {
		// Only a filter or data part that is not null gets an externalizable wrapper, and each one
		// sets its own bit in getMask.
		if (itemConfiguration.getFilter() != null)
			this.filter = new ExternalizableItemFilter(itemConfiguration
					.getFilter());
		if (itemConfiguration.getData() != null)
			this.config = new ExternalizableItemConfig(itemConfiguration
					.getData());
	}

	public ExternalizableItemConfiguration() {
	}

	/**
	 * Stores the stored fields of the item configuration, based on the hint
	 * (mask). The fields to be stored depend on the state of the hint. [n bytes]
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		// Each nested object writes its own mask and fields right after this byte. The filter must
		// come before the config to match readObject.
		if ((mask & MASK_FILTER) == MASK_FILTER)
			this.filter.writeObject(oStream);
		if ((mask & MASK_CONFIG) == MASK_CONFIG)
			this.config.writeObject(oStream);
	}

	/**
	 * Reads the fields of the item configuration with state indicated by the
	 * hint (mask). The fields to be read depend on the state of the hint. [n
	 * bytes]
	 */
	public void readObject(InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		// New nested instances are created only for sections that are present, and each one reads
		// the rest of its own data from the stream.
		if ((mask & MASK_FILTER) == MASK_FILTER) {
			this.filter = new ExternalizableItemFilter();
			this.filter.readObject(iStream);
		}
		if ((mask & MASK_CONFIG) == MASK_CONFIG) {
			this.config = new ExternalizableItemConfig();
			this.config.readObject(iStream);
		}
	}

	/**
	 * Creates ItemConfiguration from the stored fields.
	 * 
	 */
	public ItemConfiguration convert() {
		ItemConfigurationFilter retFilter = null;
		ItemConfigurationData retConfig = null;
		if (this.filter != null)
			retFilter = this.filter.convert();
		if (this.config != null)
			retConfig = this.config.convert();

		// A section that was missing stays null in the result, because no empty default is put in
		// its place.
		return new ItemConfigurationImpl(retFilter, retConfig);
	}

	/**
	 * Creates a hint which specifies the fields in the item configuration which
	 * will be stored when writeObject(OutputStream) is called.
	 * 
	 * @return the hint with bits set in specific fields.
	 */
	private byte getMask() {
		byte retval = MASK_EMPTY;
		if (this.filter != null)
			retval |= MASK_FILTER;
		if (this.config != null)
			retval |= MASK_CONFIG;
		return retval;
	}
}
