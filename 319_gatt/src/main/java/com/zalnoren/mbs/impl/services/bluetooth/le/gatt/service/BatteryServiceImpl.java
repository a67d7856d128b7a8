/*
 * Registers BatteryLevelCharacteristicImpl for UUID 2A19, then in the constructor collects every
 * 2A19 characteristic of the wrapped service as typed battery-level wrappers.
 * getBatteryLevelCharacteristic returns the first of them and getBatteryLevelCharacteristics
 * returns them all.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.BatteryLevelCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BatteryLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.BatteryService;

public class BatteryServiceImpl extends BaseService implements BatteryService {

    protected void registerCustomCharacteristics() {
        gattCharacteristicImpl.put("2A19", BatteryLevelCharacteristicImpl.class.getName());
    }

	/**
	 * Null when the wrapped service returned no array; it can also be an empty array.
	 */
	private BatteryLevelCharacteristic[] batteryLevels = null;
    
    public BatteryServiceImpl(GattService service) {
		super(service);
        GattCharacteristic[] bch = getCharacteristicsUuid("2A19");
        if(bch != null) {
            batteryLevels = new BatteryLevelCharacteristic[bch.length];
            for(int i=0; i<batteryLevels.length; i++) {
                // The cast depends on the reflective wrapping having succeeded; an unwrapped raw
                // element throws ClassCastException here unless it implements the interface.
                batteryLevels[i] = (BatteryLevelCharacteristic)bch[i];        
            }
        }
    }

    /**
     * @return the first battery characteristic
     */
    public BatteryLevelCharacteristic getBatteryLevelCharacteristic() {
        // A null array and an empty array both give null.
        return batteryLevels != null && batteryLevels.length >= 1 ? batteryLevels[0] : null;
    }

    /**
     * @return array of all battery characteristics
     */
    public BatteryLevelCharacteristic[] getBatteryLevelCharacteristics() {
        return batteryLevels;
    }
   
    protected String getClassName() {
        return "BatteryService";
    }


}
