package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;

/**
 * Status change that sets the SPI status of a device with online DCO.
 */
public class HomeDeviceSpiDCOOnlineChange extends HomeDeviceSpiStatusChange {

    public HomeDeviceSpiDCOOnlineChange(HomeDeviceSpiImpl deviceSpiImpl) {
        // No cache and no value are passed; the cache is resolved in isNotPrepared and the value
        // is chosen in setValue.
        super(deviceSpiImpl, null, null, false, true);
    }

    @Override
    protected boolean isCachePropertyUpdatedByAdapter() {
        // hasToGetAgain is never set for this change
        return false;
    }

    @Override
    public boolean isNotPrepared() {
        // Skipped unless the cache expects an online status next and the DCO is online.
        return super.isNotPrepared() || !deviceSpiCache.isNextSpiStatusOnline()
                || !HDMSpiDeviceManager.isDCOSpiOnline(deviceSpiImpl);
    }

    @Override
    public void setValue() {
        StatusInternal status = deviceSpiCache.getNextSpiStatusOnline();
        // Falls back to plain ONLINE when the cache holds no pending online status.
        value = status != null ? status : StatusInternal.ONLINE;
        super.setValue();
    }
}
