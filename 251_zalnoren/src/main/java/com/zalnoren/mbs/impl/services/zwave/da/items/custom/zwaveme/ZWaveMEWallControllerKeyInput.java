package com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Key codes 1 and 2 with the names "Up" and "Down" for the two wall controller buttons.
 * ZWaveMEWallControllerDCO reports through Detector instead of using these.
 */
@Item
@Name( "Z-Wave ZWave ME (Duwi) Wall Controller" )
@Version( "1.0.0" )
@Description( "Provides support for the ZWave ME (Duwi) Wall Controller." )
public interface ZWaveMEWallControllerKeyInput extends KeyInput {

    /**
     * Key code for the 'Up' button
     */
    int BUTTON_1_CODE = 1;
    
    /**
     * Key code for the 'Down' button
     */
    int BUTTON_2_CODE = 2;


    /**
     * Name for button Up
     */
    String BUTTON_1_NAME = "Up";

    /**
     * Name for button Down
     */
    String BUTTON_2_NAME = "Down";
    
}
