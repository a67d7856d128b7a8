package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL
   */
  public static final int CommandExMULTICHANNEL = 0x00;
  public static final int execCapture = 0x01;
  public static final int execEncap = 0x02;
  public static final int execFind = 0x03;
  public static final int execute = 0x04;
  public static final int getCommandInfo = 0x05;
  public static final int getInstance = 0x06;
  public static final int printArr = 0x07;
  public static final int printUsage = 0x08;

}
