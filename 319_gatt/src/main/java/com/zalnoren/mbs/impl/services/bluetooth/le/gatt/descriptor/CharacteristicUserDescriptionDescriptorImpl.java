/*
 * Reads the wrapped descriptor's bytes and decodes them as UTF-8 text through Utils to return the
 * characteristic's user description.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.CharacteristicUserDescriptionDescriptor;

public class CharacteristicUserDescriptionDescriptorImpl extends BaseDescriptor 
									implements CharacteristicUserDescriptionDescriptor {

	public CharacteristicUserDescriptionDescriptorImpl(GattDescriptor descriptor) {
		super(descriptor);
	}
	
	public String getUserDescription() throws GattException {
		// The value goes to the decoder with no null or empty check, so that case depends on
		// Utils.bytesToUTF8String.
		byte[] value = getValue(true);
        return Utils.bytesToUTF8String(value);
	}
    
    protected String getClassName() {
        return "CharacteristicUserDescriptionDescriptor";
    }
    
}
