package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.PropertyDataImpl;
import com.zalnoren.mbs.services.da.config.PropertyConfigurationData;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Responsible for holding an externalizable antecedent to the
 * PropertyConfigurationData interface.
 * 
 */
public class ExternalizableItemProperty implements
		ConvertableExternalizable<PropertyConfigurationData> {

	/**
	 * Indicates that the value field of the item property will not be
	 * stored.
	 */
	private static final byte MASK_EMPTY = 0x00; // 0

	/**
	 * Indicates that the value field of the item property will be stored.
	 */
	private static final byte MASK_VALUE = 0x01; // 1

	/**
	 * The name of the configuration property. [n bytes]
	 */
	private String name;

	/**
	 * The value of the property attribute.
	 */
	private ExternalizableValue value;

	/**
	 * Creates an instance of external Property from an instance of
	 * PropertyConfigurationData.
	 * 
	 * @param propertyConfigurationData
	 *            - the given property data for creating the external copy
	 */
	public ExternalizableItemProperty(
			PropertyConfigurationData propertyConfigurationData) {
		this.name = propertyConfigurationData.getName();
		// A wrapper is created even if getValue returns null, so the value field is never null on
		// this path and the mask bit is always set.
		this.value = new ExternalizableValue(propertyConfigurationData
				.getValue());
	}

	public ExternalizableItemProperty() {
	}

	/**
	 * Stores all stored fields. [n bytes]
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		// The name is written with no mask bit to guard it, so readObject always reads it back.
		PDataStream.writeUTF(this.name, oStream);
		if ((mask & MASK_VALUE) == MASK_VALUE)
			this.value.writeObject(oStream);
	}

	/**
	 * Reads all the fields of the instance indicated by the mask. [n bytes]
	 */
	public void readObject(InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		this.name = PDataStream.readUTF(iStream).intern();
		// With the bit clear, value stays null and convert passes a null Value on to
		// PropertyDataImpl.
		if ((mask & MASK_VALUE) == MASK_VALUE) {
			this.value = new ExternalizableValue();
			this.value.readObject(iStream);
		}
	}

	/**
	 * Returns a PropertyConfigurationData from the stored information.
	 * 
	 */
	public PropertyConfigurationData convert() {
		Value tempValue = null;
		if (value != null)
			tempValue = value.convert();
		return new PropertyDataImpl(name, tempValue);
	}

	/**
	 * Return the current hint. The hint is the selector which field should be
	 * stored or not.
	 * 
	 * @return a byte stating which fields are to be stored.
	 */
	private byte getMask() {
		byte retval = MASK_EMPTY;
		if (this.value != null)
			retval |= MASK_VALUE;
		return retval;
	}
}
