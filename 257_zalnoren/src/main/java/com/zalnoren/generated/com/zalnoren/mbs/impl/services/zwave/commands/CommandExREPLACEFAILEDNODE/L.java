package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE;

/**
 * @generated
 */
public class L {

  /**
   * Methods in com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE
   */
  public static final int CommandExREPLACEFAILEDNODE = 0x00;
  public static final int execute = 0x01;
  public static final int getCommandInfo = 0x02;
  public static final int getInstance = 0x03;
  public class RunnableReplaceFailedNode {
    public static final int RunnableReplaceFailedNode = 0x04;
    public static final int run = 0x05;
  }

}
