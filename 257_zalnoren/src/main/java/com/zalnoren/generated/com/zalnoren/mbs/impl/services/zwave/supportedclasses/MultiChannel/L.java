/*
 * Maps MultiChannel to 0, then allowInsecure, getCommandClassId, getVersion, handleMessage and
 * updateConfig, alphabetically, to 1 through 5.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.MultiChannel;

public class L {
   public static final int MultiChannel = 0;
   public static final int allowInsecure = 1;
   public static final int getCommandClassId = 2;
   public static final int getVersion = 3;
   public static final int handleMessage = 4;
   public static final int updateConfig = 5;
}
