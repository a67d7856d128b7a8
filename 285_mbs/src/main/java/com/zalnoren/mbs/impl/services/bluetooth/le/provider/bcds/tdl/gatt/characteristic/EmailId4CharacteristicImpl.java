/*
 * Reads and writes a text chunk of no more than 20 chars on a wrapped characteristic. A chunk
 * under 20 chars is written with a NUL after it, and a read keeps only the text before the first
 * NUL.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EmailId4Characteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class EmailId4CharacteristicImpl extends BaseCharacteristic implements EmailId4Characteristic
{
    public EmailId4CharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Email Id 4 Characteristic");
    }

    @Override
    public String getEmailChunk() throws GattException
    {
        // The READ property bit must be set, or UnsupportedOperationException is thrown; the bytes
        // are then decoded with the default charset.
        byte[] data = this.getValue(true);
        String chunk = new String(data);

        // "xy", a NUL and "zz" yields "xy"; when the value contains no NUL, the entire string is
        // kept.
        if (chunk.indexOf((char) 0) == -1)
        {
            return chunk;
        }

        return chunk.substring(0, chunk.indexOf((char) 0));
    }

    @Override
    public void setEmailChunk(String emailChunk) throws GattException
    {
        // The limit counts chars rather than encoded bytes, and no charset check is done here.
        if (emailChunk.length() > 20)
        {
            throw new IllegalArgumentException("TDL email address chunks are limited to 20 characters only.");
        }

        if (emailChunk.length() == 20)
        {
            // in this case no null termination is required
            this.writeValue(emailChunk.getBytes(), true);
        }
        else
        {
            // otherwise termination is required
            this.writeValue((emailChunk + (char) 0).getBytes(), true);
        }
    }
}
