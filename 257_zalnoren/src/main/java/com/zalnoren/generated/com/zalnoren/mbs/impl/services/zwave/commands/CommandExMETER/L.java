package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER
   */
  public static final int CommandExMETER = 0x00;
  public static final int execute = 0x01;
  public static final int getCommandInfo = 0x02;
  public static final int getInstance = 0x03;
  public static final int printUsage = 0x04;

}
