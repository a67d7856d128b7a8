/*
 * Washer-dryer: every operation of a washing machine and of a tumble dryer.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

@Deprecated
public interface WasherDryer extends WashingMachine, TumbleDryer {

}
