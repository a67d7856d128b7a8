/*
 * Maps CommandExTIMEPARAMETERS to 0, then execute, getCommandInfo, getInstance and printUsage, in
 * alphabetical order, to 1 through 4.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS;

public class L {
   public static final int CommandExTIMEPARAMETERS = 0;
   public static final int execute = 1;
   public static final int getCommandInfo = 2;
   public static final int getInstance = 3;
   public static final int printUsage = 4;
}
