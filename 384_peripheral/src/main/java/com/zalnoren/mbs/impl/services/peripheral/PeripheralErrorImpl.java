/*
 * Peripheral error type that adds nothing to DriverErrorImpl beyond implementing the
 * PeripheralError interface.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.PeripheralError;

public class PeripheralErrorImpl extends DriverErrorImpl implements PeripheralError
{
    public PeripheralErrorImpl(int code)
    {
        super(code);
    }

    public PeripheralErrorImpl(int code, String message)
    {
        super(code, message);
    }
}
