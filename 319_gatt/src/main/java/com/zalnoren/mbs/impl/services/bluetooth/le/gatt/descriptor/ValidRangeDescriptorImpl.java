/*
 * Parses valid-range descriptor bytes into a ValidRange, using a value format that the caller must
 * supply beforehand through setCharacteristicValueFormat.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ValidRangeDescriptor;
import com.zalnoren.mbs.services.btle.gatt.type.ValidRange;

public class ValidRangeDescriptorImpl extends BaseDescriptor 
									implements ValidRangeDescriptor{

    /**
     * Stays -1 until the setter is called; getValidRangeValue passes whatever is stored straight
     * to ValidRange.
     */
    private int characteristicValueFormat = -1;
    
	public ValidRangeDescriptorImpl(GattDescriptor descriptor) {
		super(descriptor);
	}
    
    /**
     * Set format of Gatt characteristic value format.
     */
    public void setCharacteristicValueFormat(int format) {
        this.characteristicValueFormat = format;
    }
	
	public ValidRange getValidRangeValue() throws GattException {
		byte[] value = getValue(true);
        return new ValidRange(value, characteristicValueFormat);
	}
    
    protected String getClassName() {
        return "ValidRangeDescriptor";
    }

}
