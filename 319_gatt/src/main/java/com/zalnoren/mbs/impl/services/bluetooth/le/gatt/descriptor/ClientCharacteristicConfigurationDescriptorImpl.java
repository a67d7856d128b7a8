/*
 * Reads and writes client characteristic configuration as a ClientCharacteristicConfiguration
 * object, converting to and from the raw descriptor bytes through the base-class read and write
 * calls.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor;

import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.gatt.type.ClientCharacteristicConfiguration;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class ClientCharacteristicConfigurationDescriptorImpl extends BaseDescriptor
                                    implements ClientCharacteristicConfigurationDescriptor {

	public ClientCharacteristicConfigurationDescriptorImpl(GattDescriptor descriptor) {
		super(descriptor);
	}

	public ClientCharacteristicConfiguration getClientCharacteristicConfigurationProperties() throws GattException {
		byte[] value = getValue(true);
        // A missing or zero-length value returns null instead of a configuration object, so
        // callers must check for null.
        if (value == null || value.length == 0) {
            return null;
        } 

        return new ClientCharacteristicConfiguration(value);
	}

	public void setClientCharacteristicConfigurationProperties(ClientCharacteristicConfiguration configProperties) throws GattException {
		int props = configProperties.getValue();
		// The accepted range, 0 to 0xffff, is what fits the unsigned 16-bit encoding used below;
		// for example, 65536 or -1 throws IllegalArgumentException before anything is written.
		if (props < 0 || props > 0xffff) {
            throw new IllegalArgumentException("Out of range! : " + props);
        }
        
        // 18: unsigned 16-bit value format
        byte[] value = BtUtils.characteristicSetIntValue(props, 18);
        // The two-argument form forwards to the wrapped descriptor's writeValue in BaseDescriptor.
        writeValue(value, true);
	}
    
    protected String getClassName() {
        return "ClientCharacteristicConfigurationDescriptor";
    }

}
