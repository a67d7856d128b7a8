/*
 * Declares a single constant, MemoryIdData, with the value 0.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData;

public class L {
   public static final int MemoryIdData = 0;
}
