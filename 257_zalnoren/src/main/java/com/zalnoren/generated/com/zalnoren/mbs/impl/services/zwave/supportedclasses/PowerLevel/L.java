/*
 * Maps PowerLevel to 0, then six names in alphabetical order, from allowInsecure through run and
 * testNodeSet to updateConfig, to 1 through 6.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.PowerLevel;

public class L {
   public static final int PowerLevel = 0;
   public static final int allowInsecure = 1;
   public static final int getCommandClassId = 2;
   public static final int handleMessage = 3;
   public static final int run = 4;
   public static final int testNodeSet = 5;
   public static final int updateConfig = 6;
}
