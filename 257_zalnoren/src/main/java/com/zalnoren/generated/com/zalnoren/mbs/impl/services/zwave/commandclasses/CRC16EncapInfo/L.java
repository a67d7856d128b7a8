/*
 * Numbers eleven names from CRC16EncapInfo at 0 to toString at 10 in alphabetical order, so crc16
 * is 1, crc16ccitt is 2 and fillCache lands at 5 rather than at 1 as in most of the other L
 * classes.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;

public class L {
  /**
   * weaved constants
   */
  public static final int CRC16EncapInfo = 0;
  public static final int crc16 = CRC16EncapInfo + 1;
  public static final int crc16ccitt = crc16 + 1;
  public static final int decapsulate = crc16ccitt + 1;
  public static final int encapsulateAndSend = decapsulate + 1;
  public static final int fillCache = encapsulateAndSend + 1;
  public static final int getCommandClass = fillCache + 1;
  public static final int resetFailCounter = getCommandClass + 1;
  public static final int restore = resetFailCounter + 1;
  public static final int store = restore + 1;
  public static final int toString = store + 1;
}
