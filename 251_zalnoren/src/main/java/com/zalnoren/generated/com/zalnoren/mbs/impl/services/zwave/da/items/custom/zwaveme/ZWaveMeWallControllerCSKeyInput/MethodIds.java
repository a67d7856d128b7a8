/*
 * Assigns fixed integer identifiers 0 through 12, one per name; the entry named after the class
 * takes 0, and the rest follow in alphabetical order with no gaps.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput;

public class MethodIds {
  public static final int ZWaveMeWallControllerCSKeyInput = 0;
  public static final int doFakeInitialRead = 1;
  public static final int doGetAfterSet = 2;
  public static final int doInitialRead = 3;
  public static final int getDeviceClassInterface = 4;
  public static final int getSupportedEvents = 5;
  public static final int init = 6;
  public static final int messagesReceived = 7;
  public static final int poll = 8;
  public static final int processCentralSceneButton = 9;
  public static final int processNIF = 10;
  public static final int processWakeUp = 11;
  public static final int sendKeyEvent = 12;
}
