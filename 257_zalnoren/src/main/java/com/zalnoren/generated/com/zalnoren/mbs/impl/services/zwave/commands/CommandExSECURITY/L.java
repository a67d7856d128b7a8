package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExSECURITY
   */
  public static final int CommandExSECURITY = 0x00;
  public static final int execute = 0x01;
  public static final int getCommandInfo = 0x02;
  public static final int getInstance = 0x03;
  public static final int printHelp = 0x04;

}
