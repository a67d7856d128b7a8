/*
 * Maps CommandExWAKEUP to 0 and seven further names, taken alphabetically from execGet to
 * printUsage, to 1 through 7, so every constant is distinct.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP;

public class L {
   public static final int CommandExWAKEUP = 0;
   public static final int execGet = 1;
   public static final int execSet = 2;
   public static final int execute = 3;
   public static final int getCCWakeUp = 4;
   public static final int getCommandInfo = 5;
   public static final int getInstance = 6;
   public static final int printUsage = 7;
}
