/*
 * Reads the wrapped descriptor's raw bytes and hands them to CharacteristicPresentationFormat to
 * parse, returning the typed format object.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.CharacteristicPresentationFormatDescriptor;
import com.zalnoren.mbs.services.btle.gatt.type.CharacteristicPresentationFormat;

public class CharacteristicPresentationFormatDescriptorImpl extends BaseDescriptor 
									implements CharacteristicPresentationFormatDescriptor{

	public CharacteristicPresentationFormatDescriptorImpl(GattDescriptor descriptor) {
		super(descriptor);
	}
	
	public CharacteristicPresentationFormat getCharacteristicPresentationFormat() throws GattException {
		// There is no null or length check here, so how empty or short values are handled depends
		// on the CharacteristicPresentationFormat constructor.
		byte[] value = getValue(true);
        CharacteristicPresentationFormat format = new CharacteristicPresentationFormat(value);
        return format;
	}
    
    /**
     * Gives toString a fixed label without the "Impl" suffix that the inherited name would carry.
     */
    protected String getClassName() {
        return "CharacteristicPresentationFormatDescriptor";
    }

}
