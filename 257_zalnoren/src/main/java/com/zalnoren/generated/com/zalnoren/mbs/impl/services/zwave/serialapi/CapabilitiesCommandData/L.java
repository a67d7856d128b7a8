/*
 * Maps CapabilitiesCommandData to 0, then cmdIdToString, printFuctions and toString to 1, 2 and 3,
 * in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData;

public class L {
   public static final int CapabilitiesCommandData = 0;
   public static final int cmdIdToString = 1;
   public static final int printFuctions = 2;
   public static final int toString = 3;
}
