package com.zalnoren.mbs.impl.services.da.internal.devices;

public interface SpiTaskAdmin
{
    // removes the current task
    void removeCurrentTask();
}
