package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO
   */
  public static final int CommandExNEIGHBOURINFO = 0x00;
  public static final int execute = 0x01;
  public static final int getCommandInfo = 0x02;
  public static final int getInstance = 0x03;
  public static final int isCorrectParams = 0x04;
  public static final int parseNodeId = 0x05;
  public static final int printNeighbours = 0x06;

}
