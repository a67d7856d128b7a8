package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT
   */
  public static final int CommandExTHERMOSTATSETPOINT = 0x00;
  public static final int execGet = 0x01;
  public static final int execList = 0x02;
  public static final int execSet = 0x03;
  public static final int execute = 0x04;
  public static final int getCommandInfo = 0x05;
  public static final int getInstance = 0x06;
  public static final int printUsage = 0x07;

}
