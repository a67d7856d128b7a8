/*
 * Maps Version to 0, then allowInsecure, getCommandClassId, handleMessage and updateConfig,
 * alphabetically, to 1 through 4.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.Version;

public class L {
   public static final int Version = 0;
   public static final int allowInsecure = 1;
   public static final int getCommandClassId = 2;
   public static final int handleMessage = 3;
   public static final int updateConfig = 4;
}
