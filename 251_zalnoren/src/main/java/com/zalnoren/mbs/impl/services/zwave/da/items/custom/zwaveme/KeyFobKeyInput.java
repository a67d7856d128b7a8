package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Key codes and names for the fob's buttons. KeyFobEmulationPT0100P0001 reports buttons 1 and 4
 * with these constants, but buttons 2 and 3 through proxy fields that can swap them.
 */
@Item
@Name( "Z-Wave ZWave ME Fob Keypad" )
@Version( "1.0.0" )
@Description( "Provides support for the ZWave ME Fob Keypad." )
public interface KeyFobKeyInput extends KeyInput {

    /**
     * Key code for Button 1
     */
    int BUTTON_1 = 1;

    /**
     * Default name for Button 1
     */
    String BUTTON_1_NAME = "button 1";

    /**
     * Key code for Button 2
     */
    int BUTTON_2 = 2;

    /**
     * Default name for Button 2
     */
    String BUTTON_2_NAME = "button 2";

    /**
     * Key code for Button 3
     */
    int BUTTON_3 = 3;

    /**
     * Default name for Button 3
     */
    String BUTTON_3_NAME = "button 3";

    /**
     * Key code for Button 4
     */
    int BUTTON_4 = 4;

    /**
     * Default name for Button 4
     */
    String BUTTON_4_NAME = "button 4";

    /**
     * Security key code for Button 3
     */
    int BUTTON_3_SECURITY = 5;
    
    /**
     * Security key code for Button 4
     */
    int BUTTON_4_SECURITY = 6;

}
