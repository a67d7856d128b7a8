package com.zalnoren.mbs.services.hdm.spi;

import java.util.Map;

/**
 * A protocol adapter whose operations take arguments (bits, described by
 * {@link com.zalnoren.mbs.services.hdm.OperationInfo}) and whose device removal can be cancelled.
 */
public interface HomeProtocolAdapterExt extends HomeProtocolAdapter {

    HomeDeviceSpi addHomeDevice(Map<String, ?> properties, int operationArguments);

    void removeHomeDevice(HomeDeviceSpi device, int operationArguments);

    void searchHomeDevices(Map<String, String> searchProperties, int operationArguments);

    /**
     * Cancels a removal begun by removeHomeDevice that has not finished yet.
     */
    void cancelRemoveHomeDevice(HomeDeviceSpi device);
}
