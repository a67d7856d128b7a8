/*
 * Numbers twenty-two int constants from 0 to 21: nineteen in the outer class, 0 to 18, and three
 * in the nested DefaultReportListener class, 19 to 21, which picks up where the outer chain stops.
 * Each value is one more than the one before, so none repeats within this L.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass;

public class L {
  public static final int TZWaveCommandClass = 0;

  public static final int checkCtrlState = TZWaveCommandClass + 1;

  public static final int checkExpectedReport = checkCtrlState + 1;

  public static final int createMesage = checkExpectedReport + 1;

  public static final int encapsulateMayBeMultiChannel = createMesage + 1;

  public static final int fillValue = encapsulateMayBeMultiChannel + 1;

  public static final int getController = fillValue + 1;

  public static final int getDevice = getController + 1;

  public static final int getInstance = getDevice + 1;

  public static final int getNodeInfo = getInstance + 1;

  public static final int getValue = getNodeInfo + 1;

  public static final int handleUnexpectedMessage = getValue + 1;

  public static final int handleUnexpectedMessageAndException = handleUnexpectedMessage + 1;

  public static final int isSecure = handleUnexpectedMessageAndException + 1;

  public static final int send = isSecure + 1;

  public static final int sendAndListen = send + 1;

  public static final int sendMayBeMultiChannel = sendAndListen + 1;

  public static final int sendMayBeMultiChannelAndListen = sendMayBeMultiChannel + 1;

  /**
   * Last outer value, 18; the nested class builds on it directly, so a field appended after this
   * one must also become the nested chain's base or two names will share a value.
   */
  public static final int toAssignReturnRoute = sendMayBeMultiChannelAndListen + 1;

  public class DefaultReportListener {
    public static final int DefaultReportListener = toAssignReturnRoute + 1;

    public static final int createTimer = DefaultReportListener + 1;

    public static final int responseToFollow = createTimer + 1;
  }
}
