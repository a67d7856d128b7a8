/*
 * Oven with appliance state, start/stop and program control, and string identifiers for oven
 * kinds.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface Oven extends WhiteGoodAppliance, StartStopActuator, ProgrammableAppliance {

    /**
     * Unlike Hob's single-word types, these identifiers are lowercase words joined by underscores,
     * and the combination kinds each have their own value.
     */
    static final String TYPE_STANDARD_OVEN                      = "oven";
    static final String TYPE_MICROWAVE_OVEN                     = "microwave_oven";
    static final String TYPE_STEAM_OVEN                         = "steam_oven";
    static final String TYPE_GAS_OVEN                           = "gas_oven";
    static final String TYPE_STEAM_OVEN_COMBINATION             = "steam_oven_combination";
    static final String TYPE_STEAM_MICROWAVE_OVEN_COMBINATION   = "steam_microwave_oven_combination";
    static final String TYPE_MICROWAVE_OVEN_COMBINATION         = "microwave_oven_combination";

}
