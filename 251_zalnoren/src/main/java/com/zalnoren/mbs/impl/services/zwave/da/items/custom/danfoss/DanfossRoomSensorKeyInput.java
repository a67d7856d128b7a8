/*
 * Declares the key input item type for the room sensor keypad, adding to KeyInput the code and
 * name of its one button.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Provides functionality that represents an input of the key from a device.
 */
@Item
@Name("Z-Wave Danfoss Room Sensor Keypad")
@Version("1.0.0")
@Description("Provides support for the Danfoss Room Sensor Keypad.")
public interface DanfossRoomSensorKeyInput extends KeyInput {

    /**
     * Compared with the scene id of incoming central scene notifications.
     */
    int BUTTON_1_CODE = 1;
    /**
     * Name carried in every key event for this button.
     */
    String BUTTON_1_NAME = "1";
}
