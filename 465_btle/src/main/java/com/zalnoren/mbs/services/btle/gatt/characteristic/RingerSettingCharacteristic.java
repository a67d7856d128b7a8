package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

/**
 * The GATT characteristic Ringer Setting (see the type RingerSetting for its value).
 */
public interface RingerSettingCharacteristic extends GattCharacteristic {
}
