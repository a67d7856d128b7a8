/*
 * Maps ManufacturerSpecific to 0, then allowInsecure, getCommandClassId, getInstance,
 * handleMessage and updateConfig, alphabetically, to 1 through 5.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.ManufacturerSpecific;

public class L {
   public static final int ManufacturerSpecific = 0;
   public static final int allowInsecure = 1;
   public static final int getCommandClassId = 2;
   public static final int getInstance = 3;
   public static final int handleMessage = 4;
   public static final int updateConfig = 5;
}
