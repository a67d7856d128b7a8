package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExSIMPLEAVCONTROL
   */
  public static final int CommandExSIMPLEAVCONTROL = 0x00;
  public static final int execSet = 0x01;
  public static final int execute = 0x02;
  public static final int getCommandInfo = 0x03;
  public static final int getInstance = 0x04;
  public static final int printArr = 0x05;
  public static final int printUsage = 0x06;

}
