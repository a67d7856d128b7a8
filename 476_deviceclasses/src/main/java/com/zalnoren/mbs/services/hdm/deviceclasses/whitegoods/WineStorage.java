/*
 * Wine storage: fridge operations plus lighting control combined.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface WineStorage extends Fridge, LightingActuator
{

}
