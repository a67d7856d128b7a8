package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The key inputs of the Aeon Labs WallMote Quad Keypad (Z-Wave Wall Controller).
 */
@Item
@Name("Z-Wave Aeon Labs WallMote Quad Keypad (Z-Wave Wall Controller)")
@Version("1.0.0")
@Description("Provides support for the Aeon Labs WallMote Quad Keypad (Z-Wave Wall Controller).")
public interface WallMoteQuadKeyInput extends KeyInput {

	/**
     * Codes of the available keys
     */
    static final int BUTTON_1_CODE = 0x01;
    /**
     * These codes match the Minimote's 1 to 4, but this interface keeps its own set, so the two
     * can be changed separately.
     */
    static final int BUTTON_2_CODE = 0x02;
    static final int BUTTON_3_CODE = 0x03;
    static final int BUTTON_4_CODE = 0x04;

    /**
     * Names of the available keys.
     */
    static final String BUTTON_1_NAME = "Button 1";
    /**
     * These names are not the same as the Minimote's bare digits, so code that checks the key name
     * must handle both.
     */
    static final String BUTTON_2_NAME = "Button 2";
    static final String BUTTON_3_NAME = "Button 3";
    static final String BUTTON_4_NAME = "Button 4";
}
