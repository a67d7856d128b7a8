/*
 * Wraps a GATT service as the Tx Power service by mapping characteristic UUID 2A07 to an
 * implementation class name, then fetching that characteristic once in the constructor for the
 * getter to return.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.TxPowerLevelCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.TxPowerLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.TxPower;

public class TxPowerImpl extends BaseService implements TxPower {
    public TxPowerImpl(GattService service) {
        super(service);
        // The cast throws ClassCastException if the lookup yields another type.
        txPowerLevel = (TxPowerLevelCharacteristic) getCharacteristic("2A07");
    }

    public TxPowerLevelCharacteristic getTxPowerLevelCharacteristic() {
        return txPowerLevel;
    }

    @Override
    protected void registerCustomCharacteristics() {
        gattCharacteristicImpl.put("2A07", TxPowerLevelCharacteristicImpl.class.getName());
    }

    @Override
    protected String getClassName() {
        return "TxPower";
    }

    /**
     * This initializer runs after super() and before the constructor body, so it cannot overwrite
     * the fetched value.
     */
    private TxPowerLevelCharacteristic txPowerLevel = null;

}
