package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ScanIntervalWindowCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ScanRefreshCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanIntervalWindowCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ScanRefreshCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.ScanParameters;

/**
 * Provides implementation for the Scan Parameters service.
 */
public class ScanParametersImpl extends BaseService implements ScanParameters {

    /**
     * Creates exemplar for the service.
     * 
     * @param service the provided service.
     * @see BaseService#BaseService(GattService)
     */
    public ScanParametersImpl(GattService service) {
        super(service);

        // Assign here, after super() returns: the "= null" field initializers run right after
        // super(), so anything stored during super() would be overwritten. The cast fails with
        // ClassCastException if the result has another type; a null result passes the cast and
        // stays null.
        scanIntervalWindow = (ScanIntervalWindowCharacteristic) getCharacteristic("2A4F");
        scanRefresh = (ScanRefreshCharacteristic) getCharacteristic("2A31");
    }

    /**
     * Returns the Scan Interval Window characteristic.
     * @return the Scan Interval Window characteristic.
     */
    public ScanIntervalWindowCharacteristic getScanIntervalWindowCharacteristic() {
        return scanIntervalWindow;
    }

    /**
     * Returns the Scan Refresh characteristic.
     * @return the Scan Refresh characteristic.
     */
    public ScanRefreshCharacteristic getScanRefreshCharacteristic() {
        return scanRefresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void registerCustomCharacteristics() {
        // Keys are the 16-bit Bluetooth SIG UUIDs (2A4F Scan Interval Window, 2A31 Scan Refresh)
        // and must match the strings the constructor passes to getCharacteristic.
        gattCharacteristicImpl.put("2A4F", ScanIntervalWindowCharacteristicImpl.class.getName());
        gattCharacteristicImpl.put("2A31", ScanRefreshCharacteristicImpl.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getClassName() {
        return "ScanParameters";
    }

    /**
     * May stay null if the characteristic is not found, so the getters can return null.
     */
    private ScanIntervalWindowCharacteristic scanIntervalWindow = null;
    private ScanRefreshCharacteristic scanRefresh = null;

}
