package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS
   */
  public static final int CommandExSTATUS = 0x00;
  public static final int execute = 0x01;
  public static final int getCommandInfo = 0x02;
  public static final int getInstance = 0x03;

}
