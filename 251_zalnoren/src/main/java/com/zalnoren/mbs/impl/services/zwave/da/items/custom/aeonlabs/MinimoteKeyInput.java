package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The key inputs of the 4 scene buttons of the Aeon Labs Minimote.
 */
@Item
@Name("Z-Wave 4 Scene Buttons of Aeon Minimote (Z-Wave Remote Controller)")
@Version("1.0.0")
@Description("Provides support for the 4 Scene Buttons of Aeon Minimote (Z-Wave Remote Controller).")
public interface MinimoteKeyInput extends KeyInput{
    /**
     * Codes of the available keys
     */
    public static final int BUTTON_1_CODE = 0x01;
    /**
     * These codes go out in every KeyInputEvent, so changing one would change what listeners see
     * for that button.
     */
    public static final int BUTTON_2_CODE = 0x02;
    public static final int BUTTON_3_CODE = 0x03;
    public static final int BUTTON_4_CODE = 0x04;

    /**
     * Names of the available keys.
     */
    public static final String BUTTON_1_NAME = "1";
    /**
     * The names go out in the events together with the codes, so each name has to stay paired with
     * its matching code.
     */
    public static final String BUTTON_2_NAME = "2";
    public static final String BUTTON_3_NAME = "3";
    public static final String BUTTON_4_NAME = "4";
}
